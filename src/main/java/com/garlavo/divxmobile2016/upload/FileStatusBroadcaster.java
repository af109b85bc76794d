package com.garlavo.divxmobile2016.upload;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Sends file status updates through LocalBroadcastManager, so they reach receivers in this process
 * only.
 */
public class FileStatusBroadcaster {
    private static final String TAG = FileStatusBroadcaster.class.getSimpleName();

    public static final String ACTION_BROADCAST = "action.filestatus.broadcast";
    public static final String EXTENDED_DATA_STATUS = "filestatus.extended_data_status";

    private LocalBroadcastManager mBroadcaster;

    public FileStatusBroadcaster(Context context) {
        mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    public void broadcastIntentWithStatus(Intent intent, int status) {
        Log.d(TAG, "broadcastIntentWithState() called with: status = ["
                + status + "], intent = [" + intent + "]");
        Intent send;
        // A null intent is replaced by a new one. Otherwise a copy of the caller's intent is sent,
        // so a status still waiting for delivery keeps its own value when the caller sends another.
        if (intent == null) {
            send = new Intent();
        } else {
            send = new Intent(intent);
        }
        send.setAction(ACTION_BROADCAST);
        // Every category on an intent must appear in a receiver's filter, so filters for this
        // action must also list CATEGORY_DEFAULT.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.putExtra(EXTENDED_DATA_STATUS, status);
        mBroadcaster.sendBroadcast(send);
    }

}
