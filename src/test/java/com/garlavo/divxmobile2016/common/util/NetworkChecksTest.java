/*
 * Uses Robolectric shadows to set the active network and the Wi-Fi connection info. It then checks
 * Connectivity's any-network and Wi-Fi-only answers, and that WifiUtils returns the Wi-Fi address
 * as a dotted string.
 */
package com.garlavo.divxmobile2016.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.landatix.tools.WifiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** Uploads and casting need Wi-Fi; the app's media URLs carry the Wi-Fi address. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChecksTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Installs a connected, available network of the given ConnectivityManager type as the active
     * one; each call replaces the previous one.
     */
    private void setActiveNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void mobileDataIsConnectedButNotWifi() {
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        // Mobile data passes the general check but fails the Wi-Fi one.
        assertTrue(Connectivity.isConnected(mContext));
        assertFalse(Connectivity.isConnectedWifi(mContext));

        // Switching the active network to Wi-Fi flips the Wi-Fi check.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(Connectivity.isConnectedWifi(mContext));
    }

    @Test
    public void wifiAddressIsDottedInNetworkOrder() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);

        // The expected string matches the set address octet for octet, so a reversed byte order in
        // the conversion would fail here.
        assertEquals("192.168.1.20", WifiUtils.wifiIpAddress(mContext));
    }
}
