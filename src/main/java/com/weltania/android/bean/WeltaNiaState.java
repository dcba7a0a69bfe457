/*
 * Immutable result value. The constructor is private, so a state is only ever made by the three
 * factories, one per Code.
 */
package com.weltania.android.bean;

/**
 * Result of an SDK call, handed to the channel and to every BREventListener.
 */
public class WeltaNiaState {

    public enum Code {
        success, error, cancel
    }

    private final Code code;
    /**
     * Stored with the code, but this class has no getter for it.
     */
    private final String msg;

    private WeltaNiaState(Code code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static WeltaNiaState success(String msg) {
        return new WeltaNiaState(Code.success, msg);
    }

    public static WeltaNiaState error(String msg) {
        return new WeltaNiaState(Code.error, msg);
    }

    public static WeltaNiaState cancel(String msg) {
        return new WeltaNiaState(Code.cancel, msg);
    }

    public Code getCode() {
        return code;
    }

    /**
     * True only for success; error and cancel both count as not successful.
     */
    public boolean isSuccess() {
        return code == Code.success;
    }
}
