/*
 * An immutable pair of result code and message, set once and read through getters. toString gives,
 * for example, "Status{0, ok}" for logging.
 */
package com.garlavo.divxmobile2016.common;

/**
 * Outcome of an operation: a code (the ResultCode values, 0 meaning success) and a message.
 */
public class Status {

    private final int mCode;
    private final String mMessage;

    public Status(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "Status{" + mCode + ", " + mMessage + "}";
    }
}
