/*
 * Forwards every broadcast it receives to a single listener, whatever the intent's action; a null
 * listener is allowed and makes it do nothing.
 */
package com.garlavo.divxmobile2016.vending.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's PURCHASES_UPDATED broadcast (a purchase made outside the app) and tells the
 * listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{
    public interface IabBroadcastListener
    {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    /**
     * The receiver does not register itself; the caller registers it for the action it wants.
     */
    public IabBroadcastReceiver(IabBroadcastListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mListener != null)
        {
            mListener.receivedBroadcast();
        }
    }
}
