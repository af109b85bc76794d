/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.discovery;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.standin.StandInDevices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide discovery: start() finds the stand-in TVs of the registered device types and
 * reports each to the listeners; a listener added later hears of the devices already found.
 */
public class DiscoveryManager {
    private static final String TAG = DiscoveryManager.class.getSimpleName();

    public enum PairingLevel {
        OFF, ON
    }

    private static DiscoveryManager sInstance;

    private final Set<String> mDeviceTypes = new LinkedHashSet<>();
    private final Map<String, ConnectableDevice> mDevices = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> mListeners = new CopyOnWriteArrayList<>();
    private PairingLevel mPairingLevel = PairingLevel.OFF;
    private boolean mStarted;

    private DiscoveryManager() {
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) sInstance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        // This stub throws IllegalStateException when init has not run, while the real
        // DiscoveryManager throws an Error with the same message.
        if (sInstance == null) throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.stop();
            sInstance = null;
        }
    }

    /**
     * The stand-in keeps no devices between runs.
     */
    public void setConnectableDeviceStore(ConnectableDeviceStore store) {
        if (store != null) Log.w(TAG, "device store ignored");
    }

    public void registerDefaultDeviceTypes() {
        mDeviceTypes.addAll(DeviceService.DEFAULT_TYPES);
    }

    /**
     * Kept for the record only: the stand-in TVs pair when a device asks for PIN_CODE or MIXED
     * pairing (ConnectableDevice.setPairingType), whatever the level.
     */
    public void setPairingLevel(PairingLevel pairingLevel) {
        mPairingLevel = pairingLevel;
    }

    public synchronized void start() {
        // Discovery runs once, synchronously on the calling thread, and then ends; the real
        // manager searches in the background and keeps reporting devices as they appear or leave.
        if (mStarted) return;
        mStarted = true;
        try {
            for (ConnectableDevice device : StandInDevices.discover(mDeviceTypes)) {
                if (mDevices.containsKey(device.getId())) continue;
                mDevices.put(device.getId(), device);
                for (DiscoveryManagerListener listener : mListeners) {
                    postAdded(listener, device);
                }
            }
        } catch (IOException e) {
            final ServiceCommandError error = new ServiceCommandError(500, "discovery failed: " + e.getMessage());
            Util.runOnUI(new Runnable() {
                @Override
                public void run() {
                    for (DiscoveryManagerListener listener : mListeners) {
                        listener.onDiscoveryFailed(DiscoveryManager.this, error);
                    }
                }
            });
        }
    }

    public synchronized void stop() {
        // Only the flag is reset here, and found devices stay in mDevices, unlike the real stop(),
        // which halts the discovery providers.
        mStarted = false;
    }

    public synchronized void addListener(DiscoveryManagerListener listener) {
        mListeners.add(listener);
        for (ConnectableDevice device : mDevices.values()) {
            postAdded(listener, device);
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        mListeners.remove(listener);
    }

    public synchronized List<ConnectableDevice> getAllDevices() {
        return new ArrayList<>(mDevices.values());
    }

    private void postAdded(final DiscoveryManagerListener listener, final ConnectableDevice device) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceAdded(DiscoveryManager.this, device);
            }
        });
    }
}
