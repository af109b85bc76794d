/*
 * Checks one URL off the main thread and hands the result to a Result callback on the UI thread.
 * doInBackground opens an HttpURLConnection, and onPostExecute passes its boolean on. Only
 * params[0] is checked, and the public constructor rejects a null callback.
 */
package com.garlavo.divxmobile2016.common.util;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks in the background whether a URL answers with HTTP 200.
 */
public class ReachableCheck extends AsyncTask<URL, Void, Boolean> {
    private static final String TAG = ReachableCheck.class.getSimpleName();

    private ReachableCheck() { this(0, null); }

    final int mTimeout;
    final Result mResult;

    public ReachableCheck(int timeout_millis, Result result) {
        if(result == null) {
            throw new IllegalArgumentException("a valid result callback is required.");
        }

        mTimeout = timeout_millis;
        mResult = result;
    }

    @Override
    protected Boolean doInBackground(URL... params) {
        boolean reachable = false;
        HttpURLConnection conn = null;
        URL remoteHost = params[0];

        try {
            conn = (HttpURLConnection) remoteHost.openConnection();
            // One timeout covers both connecting and reading; for HttpURLConnection a value of
            // zero means no time limit.
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.connect();
            // Any status other than 200, such as 404 or 500, gives false, and so does any
            // exception caught below.
            reachable = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            conn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: caught exception: ", e);
            reachable = false;
        }

        return reachable;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        mResult.isReachable(status);
    }

    //region INNER INTERFACE
    public interface Result {
        void isReachable(boolean reachable);
    }
    //endregion
}
