/*
 * Holds one Otto event bus for the whole process, returned by getInstance.
 */
package com.garlavo.divxmobile2016.common.event;

import com.squareup.otto.Bus;

public final class BusProvider {

    public static final Bus sBus = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return sBus;
    }
}
