/*
 * Handles upload requests one at a time on the IntentService worker thread. Each intent's action
 * picks a Google Drive, DMS or Dropbox UploadTask, which runs on a single-thread executor while
 * the worker polls for cancellation every 10 ms. Cancel broadcasts arrive through a local receiver
 * registered only while an upload runs. A cancel for the running tag sets a volatile flag, and a
 * cancel for any other tag is remembered so that upload is skipped when its intent comes up.
 * Start, complete, cancel and error are reported through the task's broadcasts.
 */
package com.garlavo.divxmobile2016.upload;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.Media;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileUploadService extends IntentService {
    private static final String TAG = FileUploadService.class.getSimpleName();

    public enum ServiceTag {
        DROPBOX, GOOGLE_DRIVE
    }

    /**
     * This set is static, so pending cancels are shared across service instances. An entry is
     * removed when its upload intent is skipped.
     */
    private static final HashSet<Integer> mPendingCancelRequests = new HashSet<>();

    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * The cancel receiver writes this flag and the polling loop on the worker thread reads it,
     * hence volatile.
     */
    private volatile boolean mCancelUpload;
    /**
     * Holds -1 while no upload runs, and the receiver compares each incoming cancel tag against
     * it.
     */
    private int mCurrentTrackingTag;

    private final Context mContext = DivXMobileApp.getContext();
    private final UploadCancelReceiver mReceiver = new UploadCancelReceiver();

    public FileUploadService() {
        super(TAG);
        setIntentRedelivery(false);
        mCurrentTrackingTag = -1;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");
        int trackingTag = intent.getIntExtra("tracking-tag", 0);
        Log.i(TAG, "processing upload request for trackingTag " + trackingTag);

        // A cancel that arrived before this intent wins: the upload never starts, and only a
        // CANCELED status goes out, with the file name as the title.
        if (mPendingCancelRequests.contains(trackingTag)) {
            mPendingCancelRequests.remove(trackingTag);
            Log.i(TAG, "A cancel upload request is pending for trackingTag " + trackingTag
                    + ", ignoring upload request...");

            File file = new File(intent.getData().getPath());
            Intent broacastIntent = new Intent();
            broacastIntent.putExtra("tracking-tag", trackingTag);
            broacastIntent.putExtra("notification-title", file.getName());
            broacastIntent.putExtra("notification-message", getString(R.string.notification_message_upload_canceled));

            FileStatusBroadcaster broadcaster = new FileStatusBroadcaster(mContext);
            broadcaster.broadcastIntentWithStatus(broacastIntent, Media.FileStatus.CANCELED);
            return;
        }

        // The tag is set before the receiver is registered, so a cancel delivered right after
        // registration matches this upload.
        mCurrentTrackingTag = trackingTag;
        IntentFilter cancelIntentFilter = new IntentFilter("com.garlavo.divxmobile2016action.cancel");
        cancelIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        broadcastManager.registerReceiver(mReceiver, cancelIntentFilter);

        String action = intent.getAction();
        // These local codes map the action string to a task type. An unmatched action leaves
        // ACTION_NOT_FOUND, and no task is created.
        final int GOOGLE_DRIVE = 1;
        final int DIVX_DMS = 2;
        final int DROPBOX = 0;
        final int ACTION_NOT_FOUND = -1;
        int service = ACTION_NOT_FOUND;

        mCancelUpload = false;
        switch (action) {
            case "com.garlavo.divxmobile2016action.upload.google_drive":
                service = GOOGLE_DRIVE;
                break;
            case "com.garlavo.divxmobile2016action.upload.dms":
                service = DIVX_DMS;
                break;
            case "com.garlavo.divxmobile2016action.upload.dropbox":
                service = DROPBOX;
                break;
        }
        UploadTask uploadTask = null;
        switch (service) {
            case GOOGLE_DRIVE:
                uploadTask = new UploadToGoogleDrive(mContext, intent);
                break;
            case DIVX_DMS:
                uploadTask = new UploadToDivXDms(mContext, intent);
                break;
            case DROPBOX:
                uploadTask = new UploadToDropbox(mContext, intent);
                break;
        }

        if (uploadTask != null) {
            uploadTask.broadcastUploadStart();
            try {
                Log.d(TAG, "submitting upload task...");
                Future future = mExecutorService.submit(uploadTask);
                Log.d(TAG, "upload task submitted");
                // Once cancel(true) succeeds, isDone becomes true and the loop exits. If cancel
                // returns false, the task had already finished, and the loop ends on the next
                // check.
                while (!future.isDone()) {
                    if (mCancelUpload) {
                        Log.d(TAG, "received cancel signal, cancelling task for tracking tag" +
                                " " + mCurrentTrackingTag + "...");
                        if (future.cancel(true)) {
                            Log.d(TAG, "successfully canceled upload for tracking tag "
                                    + mCurrentTrackingTag);
                        } else {
                            Log.d(TAG, "unable to cancel upload for tracking tag "
                                    + mCurrentTrackingTag);
                        }
                    }

                    // An interrupt of this sleep is caught by the generic handler below and
                    // rethrown as a RuntimeException.
                    Thread.sleep(10);
                }

                // A failure inside the task surfaces here as ExecutionException and is reported
                // as this upload's error.
                future.get();
                uploadTask.broadcastUploadComplete();
            } catch (CancellationException e) {
                Log.i(TAG, "operation canceled: " + e.getMessage());
                uploadTask.broadcastUploadCancel();
            } catch (ExecutionException e) {
                Log.e(TAG, "upload failed: ", e.getCause());
                // String.valueOf turns a null cause message into the text "null", and -1 is the
                // error code passed for every failure here.
                uploadTask.broadcastUploadError(String.valueOf(e.getCause().getMessage()), -1, String.valueOf(e.getCause()));
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "caught exception: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                // This runs for every outcome: it resets the running tag and removes the receiver,
                // so this service does not receive cancels sent between uploads.
                mCurrentTrackingTag = -1;
                broadcastManager.unregisterReceiver(mReceiver);
            }
            Log.d(TAG, "onHandleIntent() end");
        }
    }

    private class UploadCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "UploadCancelReceiver.onReceive() called with: context = ["
                    + context + "], intent = [" + intent + "]");
            String localUrl = intent.getStringExtra("local-url");
            int trackingTag = intent.getIntExtra("tracking-tag", 0);
            // A cancel for the running upload only sets the flag, and the polling loop does the
            // actual cancelling.
            if (trackingTag == mCurrentTrackingTag) {
                mCancelUpload = true;
            } else {
                // Any other tag is remembered for its later intent and reported as canceled at
                // once.
                Log.i(TAG, "adding tracking tag " + trackingTag + " to pending cancel requests");
                mPendingCancelRequests.add(trackingTag);
                Media.signalUploadCanceled(localUrl, trackingTag);
            }

        }
    }
}
