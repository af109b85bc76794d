/*
 * Immutable bus message carrying one show flag, fixed at construction.
 */
package com.garlavo.divxmobile2016.common.event;

public class ShowFabEvent {

    private final boolean mShow;

    public ShowFabEvent(boolean show) {
        mShow = show;
    }

    public boolean show() {
        return mShow;
    }
}
