/*
 * A static switch in front of the crash manager. When the switch is off, checkForCrashes does
 * nothing. A registration failure is logged as a warning instead of reaching the calling activity.
 */
package com.garlavo.divxmobile2016.common.util;

import android.app.Activity;
import android.util.Log;

import net.hockeyapp.android.CrashManager;

/**
 * Wraps the HockeyApp crash manager. The app identifier is read by the SDK from the manifest's
 * "net.hockeyapp.android.appIdentifier" meta-data; without one, nothing is registered.
 */
public class HockeyAppUtil {
    private static final String TAG = HockeyAppUtil.class.getSimpleName();

    /**
     * Process-wide and initially true. Setting it to false affects only later calls, not a handler
     * that is already registered.
     */
    private static boolean sCheckForCrashesEnabled = true;

    public static void setCheckForCrashesEnabled(boolean enabled) {
        sCheckForCrashesEnabled = enabled;
    }

    /**
     * Registers the crash handler and sends any crash reports left from earlier runs.
     */
    public static void checkForCrashes(Activity activity) {
        if (!sCheckForCrashesEnabled) {
            return;
        }
        try {
            CrashManager.register(activity);
        } catch (RuntimeException e) {
            // IllegalArgumentException for a missing identifier; NullPointerException when the
            // application has no meta-data at all.
            Log.w(TAG, "checkForCrashes: " + e.getMessage());
        }
    }
}
