/*
 * Downloads one Google Drive file into the public Downloads folder on a background thread, reports
 * its progress through status broadcasts and a system notification, and stops when a matching
 * cancel broadcast arrives. onPreExecute registers the cancel receiver. doInBackground picks the
 * destination file and derives the tracking tag from its path, then streams the bytes, tells the
 * media scanner about the file and broadcasts a DOWNLOADING, COMPLETE or ERROR status.
 * onPostExecute hands the result or the stored exception to the Callback. If the task was
 * cancelled, AsyncTask runs onCancelled instead, which broadcasts CANCELED, deletes the file and
 * posts a FileDownloadEvent.
 */
package com.garlavo.divxmobile2016.storage.googledrive;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.DownloadCounterUpdateEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.util.NotificationHelper;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.download.FileDownloadEvent;
import com.garlavo.divxmobile2016.upload.FileStatusBroadcaster;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class DownloadFileTask extends AsyncTask<File, Void, java.io.File> {

    private static final String TAG = DownloadFileTask.class.getSimpleName();

    /**
     * Listens on the local broadcast manager only while the task runs, from onPreExecute until
     * onPostExecute or onCancelled.
     */
    private final CancelReceiver mReceiver;

    /**
     * Called on the UI thread from onPostExecute with either the downloaded file or the stored
     * error, never both; after a cancel AsyncTask skips onPostExecute, so neither method is
     * called.
     */
    public interface Callback {
        void onDownloadComplete(java.io.File file);
        void onError(Exception ex);
    }

    private final Context mContext;
    private final Drive mService;

    private Callback mCallback;
    private FileStatusBroadcaster mBroadcaster;
    /**
     * Null until doInBackground chooses the destination; onCancelled reads it to delete the
     * partial file and to name it in events.
     */
    private java.io.File mDestinationFile;

    // store any exception that was generated during download so that
    // it can be handled on UI thread in onPostExecute()
    private Exception mException;

    /**
     * Hash code of the destination path, used both as the notification id and as the key a cancel
     * intent must carry; it stays 0 until doInBackground sets it.
     */
    private int mTrackingTag;
    private String mNotificationTitle;

    DownloadFileTask(Context context, Drive driveService, Callback callback) {
        mContext = context;
        mService = driveService;
        mCallback = callback;
        mBroadcaster = new FileStatusBroadcaster(context);
        mReceiver = new CancelReceiver();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The receiver is registered here and unregistered in onPostExecute or onCancelled. An
        // intent filter matches only if it lists every category the intent carries, so senders
        // that add CATEGORY_DEFAULT still match.
        IntentFilter intentFilter = new IntentFilter("com.garlavo.divxmobile2016action.cancel");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPostExecute(java.io.File result) {
        super.onPostExecute(result);

        // mException is written only by broadcastException on the background thread; AsyncTask
        // makes doInBackground's writes visible here on the UI thread.
        if (mException != null) {
            mCallback.onError(mException);
        }
        else {
            mCallback.onDownloadComplete(result);
            // The download counter event is posted only on success.
            EventBus.getInstance().post(new DownloadCounterUpdateEvent());
        }

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    @Override
    protected java.io.File doInBackground(File... files) {
        Intent broadcastIntent = new Intent();

        try {
            // Only the first Drive file is downloaded; any further arguments are ignored.
            File file = files[0];

            java.io.File DownloadFolder = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The boolean result of mkdirs is ignored, so an existing folder is not treated as an
            // error.
            DownloadFolder.mkdirs();

            String newFileName = Util.makeUniqueFilename(DownloadFolder.getPath(),
                    file.getOriginalFilename());

            mDestinationFile = new java.io.File(DownloadFolder, newFileName);
            // Both the notification and every status broadcast of this run use this tag, so
            // receivers and the CancelReceiver can tell concurrent downloads apart.
            mTrackingTag = mDestinationFile.getPath().hashCode();
            mNotificationTitle = mDestinationFile.getName();

            // The same intent is reused for every status broadcast of this run; each later
            // putExtra with the same key replaces the earlier message.
            broadcastIntent.putExtra("local-url", mDestinationFile.getAbsolutePath());
            broadcastIntent.putExtra("tracking-tag", mTrackingTag);
            broadcastIntent.putExtra("notification-title", mNotificationTitle);
            broadcastIntent.putExtra("notification-message",
                    mContext.getString(R.string.notification_message_google_drive_download_started));
            mBroadcaster.broadcastIntentWithStatus(broadcastIntent, Media.FileStatus.DOWNLOADING);

            Notification notification = NotificationHelper.createProgressNotification(
                    R.drawable.stat_sys_download, mNotificationTitle,
                    mContext.getString(R.string.notifiction_message_downloading_from_google_drive),
                    -1);
            // Using mTrackingTag as the notification id lets later updates for this download
            // target the same notification.
            NotificationHelper.getNotificationManager().notify(mTrackingTag, notification);

            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                outputStream = new FileOutputStream(mDestinationFile);
                // executeMediaAsInputStream fetches the file's content bytes from Drive by id, not
                // its metadata.
                inputStream = mService.files().get(file.getId()).executeMediaAsInputStream();

                byte[] data = new byte[8192];
                int bytesRead = 0;
                // read blocks until at least one byte arrives or returns -1 at end of stream, so
                // the loop ends at end of data or at the first read after a cancel.
                while (!isCancelled() && (bytesRead = inputStream.read(data, 0, data.length)) > 0) {
                    outputStream.write(data, 0, bytesRead);
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                broadcastException(broadcastIntent, ex);
                // The finally block still runs after this return, closing the streams and removing
                // an empty file.
                return null;
            }
            finally {
                // If close throws, the IOException leaves the finally block and is handled by the
                // outer catch, which broadcasts an error.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

                // A zero-length file is left when the failure or cancel happened before the first
                // block was written; it is removed so no empty file stays in Downloads.
                if (mDestinationFile.exists() && mDestinationFile.length() == 0) {
                    mDestinationFile.delete();
                }
            }

            // Tells the media scanner to scan the new file
            // this makes it so the new file appears on file browser and image gallery
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider
                        .getUriForFile(mContext, mContext.getPackageName() + ".provider",
                                mDestinationFile);
            }
            else {
                contentUri = Uri.fromFile(mDestinationFile);
            }

            mediaScanIntent.setData(contentUri);
            mContext.sendBroadcast(mediaScanIntent);

            broadcastIntent
                    .putExtra("notification-message", mContext.getString(
                            R.string.notification_message_google_drive_download_complete));
            mBroadcaster.broadcastIntentWithStatus(broadcastIntent, Media.FileStatus.COMPLETE);

            return mDestinationFile;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            broadcastException(broadcastIntent, ex);
            return null;
        }
    }

    /**
     * Records the exception for onPostExecute and broadcasts an ERROR status that carries the
     * failure message, reusing the tag and title already put on the intent.
     */
    private void broadcastException(Intent broadcastIntent, Exception ex) {
        mException = ex;
        broadcastIntent.putExtra("notification-message", mContext.getString(
                R.string.notification_message_google_drive_download_failed));
        broadcastIntent.putExtra("error-code", -1);
        broadcastIntent.putExtra("error-message", ex.getMessage());
        mBroadcaster.broadcastIntentWithStatus(broadcastIntent, Media.FileStatus.ERROR);
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled() called");

        super.onCancelled();

        Intent broacastIntent = new Intent();
        broacastIntent.putExtra("tracking-tag", mTrackingTag);
        broacastIntent.putExtra("notification-title", mNotificationTitle);
        broacastIntent.putExtra("notification-message", mContext
                .getString(R.string.notification_message_download_canceled));

        FileStatusBroadcaster localBroadcaster = new FileStatusBroadcaster(mContext);
        localBroadcaster.broadcastIntentWithStatus(broacastIntent, Media.FileStatus.CANCELED);

        Media.signalDownloadCanceled(mDestinationFile.getAbsolutePath(), mTrackingTag);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);

        // The copy loop stops at the first check after a cancel and leaves whatever bytes were
        // written, so the partial file is deleted.
        if (mDestinationFile.exists()) {
            mDestinationFile.delete();
        }

        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new FileDownloadEvent(mDestinationFile.getAbsolutePath()));
            }
        });
    }

    /**
     * Cancels this task when a local cancel broadcast carries the same tracking tag.
     */
    private class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "CancelReceiver.onReceive() called with: context = [" + context
                    + "], intent = [" + intent + "]");

            // An intent without the extra reads as 0, which matches only while mTrackingTag is
            // still 0.
            int trackingTag = intent.getIntExtra("tracking-tag", 0);
            if (trackingTag == mTrackingTag) {
                Log.d(TAG, "CancelReceiver: received cancel signal, cancelling task for tracking tag " + mTrackingTag + "...");
                // cancel(true) interrupts the background thread and makes isCancelled() true,
                // which the copy loop checks before each read; it returns false if the task has
                // already finished or was already cancelled.
                boolean wasCancelled = cancel(true);
                if (!wasCancelled) {
                    Log.d(TAG, "CancelReceiver: could not cancel task");
                }
            };
        }
    }
}
