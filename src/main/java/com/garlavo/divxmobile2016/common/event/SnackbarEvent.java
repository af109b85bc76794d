/*
 * Event holding one message string, stored as given.
 */
package com.garlavo.divxmobile2016.common.event;

public class SnackbarEvent {

    private final String mMessage;

    public SnackbarEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
