/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.standin.StandInTv;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AirPlay: plays and shows media, no volume and no play-state subscription.
 */
public class AirPlayService extends DeviceService {

    /**
     * True while an AirPlay service holds its connection to an Apple TV.
     */
    public static final AtomicBoolean sIsAppleTvSocket = new AtomicBoolean(false);

    AirPlayService(StandInTv tv, ServiceDescription description) {
        super("AirPlay", tv, description, PLAYBACK);
    }

    @Override
    protected void setConnected(boolean connected) {
        super.setConnected(connected);
        sIsAppleTvSocket.set(connected);
    }
}
