/*
 * Runs on a background thread to look up a media item's resolution and duration through
 * LibGarlaVo, then asks the DMS transcode service to transcode it. The service's result reaches
 * the caller's callback through Util.runOnUiThread. The Boolean from doInBackground only tells
 * whether the request was issued without an exception, because the TranscodeResult arrives
 * separately through the callback. When an exception was caught, onPostExecute posts a formatted
 * failure message on the event bus.
 */
package com.garlavo.divxmobile2016.transcode;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.LibGarlaVo;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.transcode.DmsTranscodeService.TranscodeResult;

public class RequestTranscodeTask extends AsyncTask<MediaInfo,Void,Boolean> {
    private static final String TAG = RequestTranscodeTask.class.getSimpleName();

    private final CallbackResult<TranscodeResult> mResultCallback;
    private final DmsTranscodeService mTranscodeService;
    private Exception mLastError;

    public RequestTranscodeTask(DmsTranscodeService transcodeService, CallbackResult<TranscodeResult> callback) {
        mTranscodeService = transcodeService;
        mResultCallback = callback;
    }

    @Override
    protected Boolean doInBackground(MediaInfo... params) {
        boolean result = true;

        try {
            // Only the first MediaInfo is used and any further params are ignored.
            MediaInfo mediaInfo = params[0];
            Log.d(TAG, "preparing " + mediaInfo.getUrl() + " for transcoding...");

            Uri uri = Uri.parse(mediaInfo.getUrl());
            String path = uri.getPath();
            // A URL without a path ends the task with false but leaves mLastError null, so
            // onPostExecute posts no message for it.
            if (path == null) {
                return false;
            }
            String resolution = null;
            long durationMs = 0;
            String dmsDuration = null;

            // The lookup uses the full URL string, not the path. If nothing is found, the service
            // gets a null resolution, a null dmsDuration, and durationMs stays 0.
            LibGarlaVo.MediaInfo dlnaMediaInfo = LibGarlaVo.getInstance().getMediaInfo(uri.toString());
            if (dlnaMediaInfo != null) {
                resolution = dlnaMediaInfo.getResolution();
                durationMs = dlnaMediaInfo.getDuration();
                dmsDuration = MediaUtil.dmsDurationTimeFormat(durationMs);
            }

            Log.d(TAG, " - resolution is " + resolution);
            Log.d(TAG, " - duration is " + durationMs + " [" + dmsDuration + "]");
            // doInBackground returns true as soon as this call returns without throwing, and the
            // callback may fire at any later time.
            mTranscodeService.requestTranscode(mediaInfo, resolution, dmsDuration, new CallbackResult<TranscodeResult>() {

                @Override
                public void callback(final TranscodeResult result) {
                    Util.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mResultCallback.callback(result);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mLastError = e;
            result = false;
            Log.e(TAG, "doInBackground: caught exception: " + e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A false result with no stored exception posts nothing.
        if (result != Boolean.TRUE && mLastError != null) {

            String snackBarMessage = String.format(
                    DivXMobileApp.getContext().getString(R.string.snackbar_message_fmt_transcode_failed),
                    mLastError.getMessage());
            EventBus.getInstance().post(snackBarMessage);
        }

    }

}
