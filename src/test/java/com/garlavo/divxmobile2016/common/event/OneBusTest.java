/*
 * Registers this instance as an Otto subscriber on EventBus, posts one progress event through each
 * bus, and counts what arrives to show that both posts reach the same subscriber.
 */
package com.garlavo.divxmobile2016.common.event;

import static org.junit.Assert.assertEquals;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Screens post on BusProvider and on EventBus; MainActivity listens on EventBus only. */
@RunWith(RobolectricTestRunner.class)
public class OneBusTest {

    private final List<Object> mReceived = new ArrayList<>();

    @Subscribe
    public void showProgress(ShowProgressIndicatorEvent event) {
        mReceived.add(event);
    }

    @Test
    public void eventPostedOnBusProviderReachesEventBusSubscriber() {
        EventBus.getInstance().register(this);
        try {
            BusProvider.getInstance().post(new ShowProgressIndicatorEvent());
            EventBus.getInstance().post(new ShowProgressIndicatorEvent());
        } finally {
            // Unregistered in finally so a failed post does not leave this instance subscribed to
            // the bus that getInstance shares.
            EventBus.getInstance().unregister(this);
        }
        // One would mean only the EventBus post arrived.
        assertEquals(2, mReceived.size());
    }
}
