/*
 * Event carrying a single enabled flag, fixed at construction.
 */
package com.garlavo.divxmobile2016.common.event;

public class EnableActionBarSelectEvent {

    private boolean mEnabled;

    public EnableActionBarSelectEvent(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
