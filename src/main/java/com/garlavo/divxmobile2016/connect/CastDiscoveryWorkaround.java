/*
 * Keeps one flag, mDiscovering, that makes ConnectManager's start and stop calls idempotent. The
 * flag is set only after the start call returns and cleared only after the stop call returns.
 */
package com.garlavo.divxmobile2016.connect;

import android.util.Log;

/**
 * Runs device discovery through ConnectManager while the home screen is in front: started on
 * resume, stopped on pause. Each start is matched by one stop, so discovery never runs twice and
 * ConnectManager.stopDiscovery() never comes before its start.
 */
public class CastDiscoveryWorkaround {

    private static final String TAG = CastDiscoveryWorkaround.class.getSimpleName();

    private boolean mDiscovering;

    public void startDiscovery() {
        if (mDiscovering) return;
        Log.d(TAG, "startDiscovery() called");
        ConnectManager.getInstance().startDiscovery();
        // The flag is set after the call, so if startDiscovery throws, the next attempt calls it
        // again.
        mDiscovering = true;
    }

    public void stopDiscovery() {
        if (!mDiscovering) return;
        Log.d(TAG, "stopDiscovery() called");
        ConnectManager.getInstance().stopDiscovery();
        mDiscovering = false;
    }
}
