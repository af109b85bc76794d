/*
 * Event holding a toast message and its display length.
 */
package com.garlavo.divxmobile2016.common.event;

import android.widget.Toast;

public class ToastEvent {
    private final String mMessage;
    private final int mLength;

    public ToastEvent(String message) {
        // Defaults the length to Toast.LENGTH_LONG.
        this(message, Toast.LENGTH_LONG);
    }

    /**
     * The length is stored unchecked, so values other than Toast's constants pass through.
     */
    public ToastEvent(String message, int length) {
        mMessage = message;
        mLength = length;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getLength() {
        return mLength;
    }
}
