/*
 * One static helper that turns the Wi-Fi address WifiManager reports into text.
 */
package com.landatix.tools;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WifiUtils {

    private static final String TAG = "WifiUtils";

    /**
     * The device's IPv4 address on Wi-Fi in dotted form, or null when it cannot be read.
     * WifiManager gives the address as an int in network (little-endian) byte order; without a
     * Wi-Fi address it is 0, which reads as "0.0.0.0".
     */
    public static String wifiIpAddress(Context context) {
        // The service is looked up through the application context, so the manager is not tied to
        // a short-lived context passed in.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // The low byte becomes the first octet: the int 0x0101A8C0 yields the bytes C0, A8, 01,
        // 01, which gives 192.168.1.1.
        byte[] bytes = new byte[] {
                (byte) ipAddress, (byte) (ipAddress >>> 8), (byte) (ipAddress >>> 16), (byte) (ipAddress >>> 24)
        };
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e(TAG, "unable to read the wifi ip address", e);
            return null;
        }
    }
}
