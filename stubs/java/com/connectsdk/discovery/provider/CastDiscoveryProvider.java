/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.discovery.provider;

import android.content.Context;
import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.standin.StandInDevices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the Cast ("Chromecast") devices among the stand-in TVs while started.
 */
public class CastDiscoveryProvider {
    private static final String TAG = CastDiscoveryProvider.class.getSimpleName();

    private List<ConnectableDevice> mDevices = new ArrayList<>();

    /**
     * The context is ignored in this stub, while the real provider builds its media-router
     * discovery from it.
     */
    public CastDiscoveryProvider(Context context) {
    }

    public void start() {
        try {
            mDevices = StandInDevices.discover(Collections.singleton("Chromecast"));
            Log.d(TAG, "found " + mDevices.size() + " cast devices");
        } catch (IOException e) {
            Log.w(TAG, "cast discovery failed: " + e.getMessage());
        }
    }

    public void stop() {
        mDevices = new ArrayList<>();
    }
}
