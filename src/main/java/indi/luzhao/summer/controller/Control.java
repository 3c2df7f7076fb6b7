/*
 * Holds a url string together with a target object, a reflective Method and a list of parameter
 * names, all fixed by the constructor since no setters exist. The no-argument constructor leaves
 * every field null, and the getters return the stored references as they are.
 */
package indi.luzhao.summer.controller;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A representation of a control
 *
 * url Access path
 */
public class Control {

    private String url;

    private Object object;

    private Method method;

    private List<String> parms;

    public Control() {
    }

    public Control(String url, Object object, Method method, List<String> parms) {
        this.url = url;
        this.object = object;
        this.method = method;
        this.parms = parms;
    }

    public String getUrl() {
        return url;
    }

    public Object getObject() {
        return object;
    }

    public Method getMethod() {
        return method;
    }

    public List<String> getParms() {
        return parms;
    }

}
