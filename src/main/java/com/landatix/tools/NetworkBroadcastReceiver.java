/*
 * Reacts to Wi-Fi, connectivity and boot broadcasts by starting a media-server search on
 * DmsProvider when the device is online, or by clearing its list otherwise. A static last-known
 * network value, compared with the active network's extra info, decides between the two. A change
 * of network therefore first clears the list, and only a later broadcast on the same network
 * searches again.
 */
package com.landatix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.landatix.bl.provider.DmsProvider;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkBroadcastReceiver.class.getCanonicalName();

    /**
     * Shared by every receiver instance in the process; null until the first broadcast that sees
     * an active network.
     */
    private static String lastKnownNetwork = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A search runs only when the active network is connected, has extra info, and matches
        // lastKnownNetwork (or none is stored), and the broadcast does not set noConnectivity.
        // Example: with A stored and the device now on B, the list is cleared and B is stored; the
        // next broadcast on B searches.
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
                intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            // get connectivity manager
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // is connectivity manager reachable?
            if (cm != null) {
                // get dms provider
                DmsProvider dmsProvider = DmsProvider.getInstance();
                // is dms provider reachable?
                if (dmsProvider != null) {
                    // is there a Active Network ?
                    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()
                            && cm.getActiveNetworkInfo().getExtraInfo() != null
                            && ((lastKnownNetwork != null
                            && cm.getActiveNetworkInfo().getExtraInfo().equals(lastKnownNetwork))
                            || lastKnownNetwork == null
                    )
                            // does the ActiveNetwork got connectivity too ?
                            && !intent.getBooleanExtra("noConnectivity", false)
                    ) {
                        // save active network
                        Log.d(TAG, "onReceive online updating list");
                        lastKnownNetwork = cm.getActiveNetworkInfo().getExtraInfo();
                        // run search
                        dmsProvider.search();
                    } else {
                        // save active network
                        Log.d(TAG, "onReceive offline clearing list");
                        // Records the current network even on the offline path, so the next
                        // broadcast on it counts as a match.
                        if (cm != null && cm.getActiveNetworkInfo() != null)
                            lastKnownNetwork = cm.getActiveNetworkInfo().getExtraInfo();
                        // no active Network .. clearing list
                        dmsProvider.clearList();
                    }
                }
            }
        }
    }
}
