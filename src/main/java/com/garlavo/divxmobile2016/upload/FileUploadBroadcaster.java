/*
 * Sends upload status as in-app broadcasts: each call stamps an intent with a fixed action and the
 * status extra, then delivers it through the local broadcast manager, so receivers registered for
 * that action get it.
 */
package com.garlavo.divxmobile2016.upload;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class FileUploadBroadcaster {
    public final static String ACTION_BROADCAST = "action.fileupload.broadcast";

    public static final String EXTENDED_DATA_STATUS = "fileupload.extended_data_status";

    private static final String TAG = FileUploadBroadcaster.class.getSimpleName();

    private LocalBroadcastManager mBroadcaster;

    public FileUploadBroadcaster(Context context) {
        mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    public void broadcastIntentWithStatus(Intent intent, int status) {
        Log.d(TAG, "broadcastIntentWithState() called with: " + "status = [" + status + "], intent = ["
                + intent + "]");
        // A null intent is swapped for an empty one, so callers can send a bare status.
        if (intent == null) {
            intent = new Intent();
        }
        // This replaces any action the caller set.
        intent.setAction(ACTION_BROADCAST);
        intent.putExtra(EXTENDED_DATA_STATUS, status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mBroadcaster.sendBroadcast(intent);
    }
}
