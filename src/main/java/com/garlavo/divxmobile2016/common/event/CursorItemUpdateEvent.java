/*
 * Event carrying one cursor position, stored without range checks.
 */
package com.garlavo.divxmobile2016.common.event;

public class CursorItemUpdateEvent {

    private int mCursorPosition;

    public CursorItemUpdateEvent(int cursorPosition) {
        mCursorPosition = cursorPosition;
    }

    public int getCursorItemPosition() {
        return mCursorPosition;
    }
}
