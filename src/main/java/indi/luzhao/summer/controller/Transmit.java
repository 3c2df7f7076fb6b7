/*
 * Builds the results a handler returns. Most methods return a string made of a type tag, then
 * fields joined by '|', with key:value pairs joined by ':'; the map variants instead tag the
 * caller's map with URL and MsgType entries. JSON text comes from getJsons, which reads each
 * object's public getters through getJson and recurses through getMapJson and getListJson, with
 * makeHead writing each key. myExampleList runs the other way, turning flat quoted JSON objects
 * into new instances through setters. Every method is static and no state is kept between calls.
 */
package indi.luzhao.summer.controller;

import indi.luzhao.summer.annotate.markclass.Serialize;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 用于返回处理结果类
 */
public class Transmit {

    /**
     * 發送一種消息
     * @param msgList 需要发送的多个消息
     * @return 异步响应
     */
    public static String sendJSON(Object... msgList) {
        // For example, sendJSON(a, b) gives Json|[{...},{...}], and a call with no arguments gives
        // Json|[].
        return "Json|" + getJsons(msgList);
    }

    /**
     * 發送一種消息
     * @param msg 需要发送的消息
     * @return 异步响应
     */
    public static String sendMsg(String msg) {
        return "Text|" + msg;
    }

    /**
     * 数据进行重定向
     * @param url url
     * @return String
     */
    public static String sendRequest(String url) {
        return "Request_Forward|" + url;
    }

    /**
     * 将多个实体类转成json均发送到一个url
     * @param url   映射url
     * @param msgList msgList
     * @return  字符串
     */
    public static String sendRequestJson(String url, Object... msgList) {
        // Layout is tag|url|json array, with the url inserted exactly as given.
        return "Request_Forward_JSON|" + url + "|" + getJsons(msgList);
    }

    /**
     * 将集合实体类转成json发送到一个url
     * @param url  映射url
     * @param clazz  转json的类
     * @param msgList  msgList
     * @return  字符串
     */
    public static String sendRequestListJson(String url, Class clazz, Object... msgList) {
        // clazz.getName() gives the binary class name, such as java.lang.String, and a null clazz
        // throws NullPointerException here.
        return "Request_Forward_JsonList|" + url + "|" + clazz.getName() + "|" + getJsons(msgList);
    }

    /**
     * 发送消息
     * @param url 映射url
     * @param msg  msg
     * @return  字符串
     */
    public static String sendRequestMsg(String url, String msg) {
        return "Request_Forward_Text|" + url + "|" + msg;
    }

    public static String sendResponse(String url) {
        return "Send_Redirect|" + url;
    }

    public static Map<String, Object> sendSessionMap(Map<String, Object> map) {
        // Delegates with a null url, so the map still receives a URL entry, whose value is null.
        return sendSessionMap(null, map);
    }

    public static Map<String, Object> sendSessionMap(String url, Map<String, Object> map) {
        // Writes into the caller's map and returns that same instance; any existing URL or MsgType
        // entries are overwritten, and an unmodifiable map throws UnsupportedOperationException.
        map.put("URL", url);
        map.put("MsgType", "SendSession");
        return map;
    }

    public static Map<String, Object> sendApplicationMap(Map<String, Object> map) {
        return sendApplicationMap(null, map);
    }

    public static Map<String, Object> sendApplicationMap(String url, Map<String, Object> map) {
        // Same in-place tagging as the session form, differing only in the MsgType value.
        map.put("URL", url);
        map.put("MsgType", "Application");
        return map;
    }

    public static Map<String, Object> sendCookieMap(Map<String, Object> map) {
        return sendCookieMap(null, map);
    }

    public static Map<String, Object> sendCookieMap(String url, Map<String, Object> map) {
        // Same in-place tagging again, with MsgType set to Cookie.
        map.put("URL", url);
        map.put("MsgType", "Cookie");
        return map;
    }

    public static String sendSession(String key, String value) {
        // The two-argument form gives tag|key:value, and the three-argument overload adds the url
        // as an extra '|' field, giving tag|url|key:value.
        return "Request_Forward_Session|" + key + ":" + value;
    }

    public static String sendSession(String url, String key, String value) {
        return "Request_Forward_Session|" + url + "|" + key + ":" + value;
    }

    public static String sendApplication(String key, String value) {
        return "Request_Forward_Application|" + key + ":" + value;
    }

    public static String sendApplication(String url, String key, String value) {
        return "Request_Forward_Application|" + url + "|" + key + ":" + value;
    }

    public static String sendCookie(String url, String key, String value) {
        return "Request_Forward_Cookie|" + url + "|" + key + ":" + value;
    }

    public static String sendCookie(String key, String value) {
        return "Request_Forward_Cookie|" + key + ":" + value;
    }

    /**
     * 上传文件
     * @param partname  表单名称
     * @param filename  文件类名称
     * @return  字符
     */
    public static String sendUpLoad(String partname, String filename) {
        // The timestamp from systemPath sits between the tag and the pair, giving
        // UpLoad|yyyy-MM-dd-HH-mm-ss|partname:filename.
        return "UpLoad|" + systemPath() + "|" + partname + ":" + filename;
    }

    /**
     * 获取系统路径资源名称
     * @return String
     */
    public static String systemPath() {
        Date date = new Date();
        // The space before :HH in the pattern is what the steps below search for to join the date
        // and time parts; the time is formatted in the JVM default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd :HH:mm:ss");
        String format = dateFormat.format(date);
        // The ':'s become '-', giving yyyy-MM-dd -HH-mm-ss; the next two lines drop the space,
        // leaving yyyy-MM-dd-HH-mm-ss.
        format = format.replaceAll(":", "-");
        String strdate = format.substring(0, format.indexOf(" "));
        strdate = strdate + format.substring(format.indexOf(" ") + 1);
        return strdate;
    }

    /**
     * 下载文件
     * @param filename 文件名称
     * @return String
     */
    public static String sendDownLoad(String filename) {
        return "DownLoad|" + filename;
    }

    /**
     * Joins each object's getJson text into a JSON array, with flag adding commas only between
     * elements; a null element throws NullPointerException inside getJson.
     */
    public static String getJsons(Object... objectList) {
        StringBuilder sb = new StringBuilder("[");
        boolean flag = false;
        for (Object object : objectList) {
            if (flag) sb.append(",");
            flag = true;
            sb.append(Transmit.getJson(object));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Builds one JSON object from the public zero-argument getters that getMethods returns,
     * inherited ones included; getMethods has no guaranteed order, so key order is not fixed.
     */
    private static String getJson(Object obj) {
        StringBuilder sb = new StringBuilder("{");
        Method[] methods = obj.getClass().getMethods();
        boolean flag = false;
        for (Method method : methods) {
            // Any public method starting with "get" and taking no parameters counts; getUserName
            // gives key userName.
            if (!method.getName().matches("get.*") || method.getName().equals("getClass") || method.getParameterCount() > 0) continue;
            String name = method.getName().substring(3);
            name = name.substring(0, 1).toLowerCase() + name.substring(1);
            try {
                Object invoke = method.invoke(obj);
                // A getter that returns null adds no key at all, and flag is left unchanged, so no
                // stray comma is written.
                if (null != invoke) {
                    // The checks run in order, so a Serialize-annotated class that also implements
                    // Map or List is written as a nested object.
                    if (invoke.getClass().isAnnotationPresent(Serialize.class)) {
                        flag = Transmit.makeHead(sb, flag, name);
                        sb.append(getJson(invoke));
                    } else if (invoke instanceof Map) {
                        flag = Transmit.makeHead(sb, flag, name);
                        // A map is written as an array of single-entry objects; for example, {a=1,
                        // b=2} becomes [{"a":"1"},{"b":"2"}].
                        Transmit.getMapJson(sb, name, (Map) invoke);
                    } else if (invoke instanceof List) {
                        flag = Transmit.makeHead(sb, flag, name);
                        Transmit.getListJson(sb, name, (List) invoke);
                    } else {
                        flag = Transmit.makeHead(sb, flag, name);
                        // Other values are quoted via toString, so numbers and booleans come out
                        // as strings; inner quotes and backslashes are escaped.
                        sb.append("\"").append(escape(invoke)).append("\"");
                    }
                }
            } catch (Exception e) {
                // Reflection failures, including exceptions thrown by a getter, surface as an
                // unchecked RuntimeException wrapping the cause.
                throw new RuntimeException(e);
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Writes a comma when an earlier key exists, then the quoted key and a colon, and always
     * returns true so the caller's flag records that a key has been written.
     */
    private static boolean makeHead(StringBuilder sb, boolean flag, String name) {
        if (flag) sb.append(",");
        sb.append("\"").append(name).append("\"").append(":");
        return true;
    }

    /**
     * Elements are written as nested objects when their class carries Serialize, as arrays of
     * single-entry objects when they are maps, and as quoted escaped text otherwise, so a nested
     * List comes out as its quoted toString; a null element throws NullPointerException at
     * getClass.
     */
    private static void getListJson(StringBuilder sb, String name, List<Object> list) {
        boolean t = false;
        sb.append("[");
        for (Object element : list) {
            if (t) sb.append(",");
            t = true;
            if (element.getClass().isAnnotationPresent(Serialize.class)) {
                sb.append(getJson(element));
            } else if (element instanceof Map) {
                getMapJson(sb, name, (Map) element);
            } else sb.append("\"").append(escape(element)).append("\"");
        }
        sb.append("]");
    }

    /**
     * Each entry becomes its own object inside the array, in the map's iteration order, with its
     * key escaped as text. Serialize values and List values nest as structures, and anything else,
     * including an inner Map, is quoted; a null value throws NullPointerException.
     */
    private static void getMapJson(StringBuilder sb, String name, Map<Object, Object> map) {
        boolean t = false;
        sb.append("[");
        for (Map.Entry<Object, Object> se : map.entrySet()) {
            if (t) sb.append(",");
            t = true;
            if (se.getValue().getClass().isAnnotationPresent(Serialize.class)) {
                sb.append("{").append("\"").append(escape(se.getKey())).append("\"").append(":").append(getJson(se.getValue())).append("}");
            } else if (se.getValue() instanceof List) {
                sb.append("{").append("\"").append(escape(se.getKey())).append("\"").append(":");
                getListJson(sb, name, (List) se.getValue());
                sb.append("}");
            } else {
                sb.append("{").append("\"").append(escape(se.getKey())).append("\"").append(":").append("\"").append(escape(se.getValue())).append("\"").append("}");
            }
        }
        sb.append("]");
    }

    /**
     * Escapes backslashes and double quotes, so that the text stays one JSON string.
     */
    private static String escape(Object text) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\ becomes a\"b\\. A null input yields the text null, and
        // control characters such as newlines are left unchanged.
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Fills instances of clazz from flat "key":"value" JSON objects through their setters
     */
    public static List<Object> myExampleList(String json, Class clazz) {
        // obj is the instance currently being filled; it is added to list when its closing brace
        // is reached and is then replaced by a new instance.
        Object obj = null;
        List<Object> list = new LinkedList<>();
        // Scans the bytes of the default charset; the braces, quotes, commas and backslashes it
        // looks for are ASCII, and each text slice is decoded back with that same charset.
        byte[] bytes = json.getBytes();
        // findIndex is 0 outside a quoted string and holds the opening quote's index inside one; a
        // quote is never at index 0, because scanning starts after a '{'.
        int findIndex = 0;
        String keystr = null;
        String valuestr = null;
        try {
            // clazz needs a public no-argument constructor even for empty input, because one
            // instance is built before scanning begins.
            obj = clazz.getConstructor().newInstance();
            for (int i = 0; i < bytes.length; i++) {
                // Only '{' starts an object, and the inner loop treats any later '{' as ordinary
                // text. Every value must be quoted, because unquoted text such as 5 never fills
                // valuestr, which then stays null and the setter step fails.
                if (bytes[i] == '{') {
                    for (int j = i + 1; j < bytes.length; j++) {
                        // '}' and ',' inside a quoted string are part of its text.
                        if (findIndex == 0 && bytes[j] == '}') {
                            // Only fields declared on clazz itself are found, so an inherited
                            // field throws NoSuchFieldException; the setter must be public and
                            // take exactly the field's type. An empty {} reaches this point with
                            // keystr null and fails.
                            Field field = obj.getClass().getDeclaredField(keystr);
                            String head = keystr.substring(0, 1).toUpperCase();
                            keystr = head + keystr.substring(1);
                            Method method = obj.getClass().getMethod("set" + keystr, field.getType());
                            // String fields take the text as is; others go through the static
                            // valueOf(String) of their type, boxed for primitives, e.g. an Integer
                            // or int field given "5" gets Integer.valueOf("5").
                            if (field.getType().getName().equals(valuestr.getClass().getName()))
                                method.invoke(obj, valuestr);
                            else
                                method.invoke(obj, MethodType.methodType(field.getType()).wrap().returnType().getMethod("valueOf", valuestr.getClass()).invoke(field.getType(), valuestr));
                            // The instance is complete only at its closing brace, and earlier
                            // pairs were already set when each ',' was reached.
                            list.add(obj);
                            obj = clazz.getConstructor().newInstance();
                            keystr = null;
                            valuestr = null;
                            // i moves past the '}' and the loop increment skips one more byte: in
                            // [{...},{...}], i lands on the ',' and then moves to the next '{'.
                            i = j + 1;
                            break;
                        }
                        // Quoted strings alternate: the first fills keystr, the next valuestr. An
                        // escaped character inside one is skipped, and unescaped in the text.
                        if (findIndex != 0 && bytes[j] == '\\') {
                            j++;
                        } else if (bytes[j] == '"') {
                            if (findIndex != 0) {
                                String text = new String(bytes, findIndex + 1, j - findIndex - 1).replace("\\\"", "\"").replace("\\\\", "\\");
                                // After each reset, the first quoted text is the key and the next
                                // is the value; a third quoted text before a ',' or '}' overwrites
                                // valuestr.
                                if (null == keystr) keystr = text;
                                else valuestr = text;
                                findIndex = 0;
                            } else {
                                findIndex = j;
                            }
                        } else if (findIndex == 0 && bytes[j] == ',') {
                            // A ',' outside quotes ends one key/value pair: the same setter lookup
                            // and conversion as at '}' are applied, both strings are cleared, and
                            // the instance stays open for its next pair.
                            Field field = obj.getClass().getDeclaredField(keystr);
                            String head = keystr.substring(0, 1).toUpperCase();
                            keystr = head + keystr.substring(1);
                            Method method = obj.getClass().getMethod("set" + keystr, field.getType());
                            if (field.getType().getName().equals(valuestr.getClass().getName()))
                                method.invoke(obj, valuestr);
                            else
                                method.invoke(obj, MethodType.methodType(field.getType()).wrap().returnType().getMethod("valueOf", valuestr.getClass()).invoke(field.getType(), valuestr));
                            keystr = null;
                            valuestr = null;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Failures such as a missing setter, or Integer.valueOf on non-numeric text, are
            // rethrown unchecked, and the list built so far is not returned.
            throw new RuntimeException(e);
        }
        // Input with no '{' yields an empty list.
        return list;
    }

}
