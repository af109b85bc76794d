package com.garlavo.divxmobile2016.common;

/**
 * Callback handler for passing the result of executing a command.
 */
public interface CallbackResult<T extends Result> {
    /**
     * Bounding T by Result lets the handler read getStatus() from whatever it receives.
     */
    void callback(T result);
}
