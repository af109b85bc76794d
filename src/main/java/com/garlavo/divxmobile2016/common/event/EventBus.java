package com.garlavo.divxmobile2016.common.event;

import com.squareup.otto.Bus;

public final class EventBus {

    private EventBus() { }

    /**
     * The app's single Otto Bus, the same one BusProvider hands out. A default Bus only accepts
     * calls on the main thread.
     */
    public static final Bus sBus = BusProvider.sBus;

    public static Bus getInstance() {
        return sBus;
    }
}
