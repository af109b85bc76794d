/*
 * Shared integer result codes, with ERROR as -1.
 */
package com.garlavo.divxmobile2016.common;

public interface ResultCode {

    public static final int ERROR = -1;
    public static final int OK = 0;
    /**
     * Shares 0 with OK, so the two codes cannot be told apart.
     */
    public static final int COMPLETE = 0;
    public static final int CANCEL = 1;
    public static final int NOT_FOUND = 2;
    public static final int NOT_AVAILABLE = 3;
}
