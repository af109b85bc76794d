package com.garlavo.divxmobile2016.common;

/**
 * Implemented by class that provide result of executing a Command.
 */
public interface Result {
    /**
     * Status of a finished Command, read by CallbackResult handlers.
     */
    Status getStatus();
}
