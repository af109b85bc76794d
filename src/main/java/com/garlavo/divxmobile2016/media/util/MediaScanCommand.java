/*
 * Asks the media scanner to index one file path. execute stores the path and opens a
 * MediaScannerConnection on the app context. Once connected the stored path is scanned, and on
 * completion a non-null uri counts as success and triggers disconnect. execute returns true as
 * soon as the connection is requested.
 */
package com.garlavo.divxmobile2016.media.util;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.common.Command;

public class MediaScanCommand implements Command<String>,
        MediaScannerConnection.MediaScannerConnectionClient {

    private static final String TAG = MediaScanCommand.class.getSimpleName();

    /**
     * Read later in onMediaScannerConnected, so execute sets it before connecting.
     */
    private String mLocalPath;
    private MediaScannerConnection mMediaScannerConnection;

    @Override
    public boolean execute(String target) {

        Log.d(TAG, "execute() called with: target = [" + target + "]");

        mLocalPath = target;
        mMediaScannerConnection = new MediaScannerConnection(DivXMobileApp.getContext(), this);
        mMediaScannerConnection.connect();
        return true;
    }

    @Override
    public void onMediaScannerConnected() {
        Log.d(TAG, "onMediaScannerConnected() called");
        mMediaScannerConnection.scanFile(mLocalPath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d(TAG, "onScanCompleted() called with: path = [" + path + "], uri = [" + uri + "]");
        if (uri == null) {
            Log.e(TAG, "media scan failed for downloaded file " + path);
        } else {
            mMediaScannerConnection.disconnect();
            Log.i(TAG, "media scan completed successfully for downloaded file " + mLocalPath);
        }
    }
}
