/*
 * Unchecked exception carrying a message and an integer code; building it with a message prints
 * that message to standard error, while the no-argument form leaves the message null and the code
 * zero.
 */
package indi.luzhao.summer.abnormal;

/**
 * Custom exceptions
 */
public class MyRunException extends RuntimeException {
    private String msg;
    private int code;

    public MyRunException(){}

    public MyRunException(String msg) {
        super(msg);
        this.msg = msg;
        System.err.println(msg);
    }

    public MyRunException(String msg, int code) {
        this(msg);
        this.code = code;
    }

    @Override
    public String getMessage() {
        return msg;
    }

    public int getCode() {
        return code;
    }

}
