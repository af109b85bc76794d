package com.garlavo.divxmobile2016.common.event;

import com.squareup.otto.Bus;

public final class EventBus {

    private EventBus() { }

    /**
     * A single Otto Bus shared by the whole app. A default Bus only accepts calls on the main
     * thread.
     */
    public static final Bus sBus = new Bus();

    public static Bus getInstance() {
        return sBus;
    }
}
