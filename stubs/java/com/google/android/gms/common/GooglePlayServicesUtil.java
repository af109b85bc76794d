// Stand-in for Google Play services: the availability check. The stand-ins in stubs/ are always
// there, so they report SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // Only SERVICE_MISSING counts here; the library also counts updates required, disabled and
        // invalid services.
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * A plain dialog naming the status; requestCode is unused since nothing can be installed.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services unavailable (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
