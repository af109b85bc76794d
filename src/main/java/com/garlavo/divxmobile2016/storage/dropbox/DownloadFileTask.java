/*
 * Downloads one Dropbox file in the background into the public Downloads directory under a unique
 * name, and reports progress through status broadcasts and a system notification. onPreExecute
 * registers a local receiver for cancel broadcasts. doInBackground performs the transfer and
 * records any failure in mException, and onPostExecute hands either the file or the error to the
 * Callback and then unregisters the receiver. A cancel broadcast that carries this task's tracking
 * tag calls cancel(true). After that, onCancelled runs instead of onPostExecute: it broadcasts a
 * canceled status, deletes the partial file and posts a FileDownloadEvent.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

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

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxFiles;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.util.NotificationHelper;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.download.FileDownloadEvent;
import com.garlavo.divxmobile2016.upload.FileStatusBroadcaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes one file's metadata as input and yields the saved local File, or null on failure.
 */
class DownloadFileTask extends AsyncTask<DbxFiles.FileMetadata, Void, File> {
    private static final String TAG = DownloadFileTask.class.getSimpleName();
    private final Context mContext;
    private final DbxFiles mFilesClient;
    private Callback mCallback;
    /**
     * Set by doInBackground on any failure; onPostExecute uses it to choose between onError and
     * onDownloadComplete.
     */
    private Exception mException;
    /**
     * Hash code of the destination path, used as the notification id and as the key a cancel
     * broadcast must carry to reach this task; it stays 0 until doInBackground sets it.
     */
    private int mTrackingTag;
    private FileStatusBroadcaster mBroadcaster;
    private String mNotificationTitle;
    private final CancelReceiver mReceiver;
    /**
     * Set in doInBackground once the unique filename is known; onCancelled uses it to delete the
     * partial file.
     */
    private File mDestinationFile;

    public interface Callback {
        public void onDownloadComplete(File result);
        public void onError(Exception e);
    }

    /**
     * Nothing starts until execute is called; the Callback is invoked from onPostExecute on the UI
     * thread.
     */
    DownloadFileTask(Context context, DbxFiles dbxFilesClient, Callback callback) {
        mContext = context;
        mFilesClient = dbxFilesClient;
        mCallback = callback;
        mBroadcaster = new FileStatusBroadcaster(context);
        mReceiver = new CancelReceiver();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Registered before doInBackground starts, so a cancel can arrive during the download; it
        // is unregistered in onPostExecute or onCancelled.
        IntentFilter intentFilter = new IntentFilter("com.garlavo.divxmobile2016action.cancel");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);

        // A recorded exception takes priority, so callers learn the cause instead of just
        // receiving a null file.
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }

        // Matches the registration in onPreExecute; onCancelled does the same on the cancel path,
        // because only one of the two runs.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    protected File doInBackground(DbxFiles.FileMetadata... params) {
        // Only the first metadata object is downloaded; any further arguments are ignored.
        DbxFiles.FileMetadata file = params[0];
        // A missing or empty name fails before anything is broadcast or written, and onPostExecute
        // then reports the IllegalArgumentException.
        if (file == null || file.name == null || file.name.isEmpty()) {
            mException = new IllegalArgumentException("invalid filename");
            return null;
        }

        Intent broadcastIntent = new Intent();

        try {
            // Make sure the Downloads directory exists.
            File path = Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result of mkdirs is ignored; it returns false when the directory already exists,
            // which is fine here.
            path.mkdirs();

            // Make the filename unique within the Downloads directory
            String filename = Util.makeUniqueFilename(path.getPath(), file.name);

            // Download the file.
            mDestinationFile = new File(path, filename);

            // The path is unique within Downloads, so concurrent downloads normally get different
            // notification ids and cancel keys.
            mTrackingTag = mDestinationFile.getPath().hashCode();
            mNotificationTitle = mDestinationFile.getName();

            // The same intent is reused for the started, complete and failed broadcasts, so these
            // extras ride along on every later status; only notification-message and the error
            // extras change.
            broadcastIntent.putExtra("local-url", mDestinationFile.getAbsolutePath());
            broadcastIntent.putExtra("tracking-tag", mTrackingTag);
            broadcastIntent.putExtra("notification-title", mNotificationTitle);
            broadcastIntent.putExtra("notification-message", "Dropbox download started");
            mBroadcaster.broadcastIntentWithStatus(broadcastIntent, Media.FileStatus.DOWNLOADING);

            // Posted with mTrackingTag as its id, matching the tracking-tag extra carried by the
            // broadcasts.
            Notification notification = NotificationHelper.createProgressNotification(
                    R.drawable.stat_sys_download,
                    mNotificationTitle,
                    "Downloading from Dropbox...",
                    -1);
            NotificationHelper.getNotificationManager().notify(mTrackingTag, notification);

            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(mDestinationFile);
                // pathLower selects the file and rev requests the revision named in the metadata;
                // run streams the content into outputStream.
                DbxFiles.DownloadBuilder downloadBuilder = mFilesClient.downloadBuilder(file.pathLower);
                downloadBuilder.rev(file.rev)
                        .run(outputStream);

            } finally {
                //Make sure this stream is closed
                if (outputStream != null) {
                    // The stream is closed before the zero-length check so that the file's length
                    // reflects everything written.
                    outputStream.close();
                }

                //An empty local file is left over from a failed download, so delete it.
                if (mDestinationFile.exists() && mDestinationFile.length() == 0) {
                    mDestinationFile.delete();
                }
            }

            // Tell the media scanner about the new file so that it is immediately available to the user.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri;
            // From Android N on, the scan URI comes from a FileProvider whose authority is the
            // package name plus .provider; older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider",
                        mDestinationFile);
            } else {
                uri = Uri.fromFile(mDestinationFile);
            }
            scanIntent.setData(uri);
            mContext.sendBroadcast(scanIntent);

            broadcastIntent.putExtra("notification-message", "Dropbox download complete");
            // COMPLETE is broadcast only after the scan request, reusing the intent built above.
            mBroadcaster.broadcastIntentWithStatus(broadcastIntent, Media.FileStatus.COMPLETE);

            return mDestinationFile;

        } catch (DbxException | IOException e) {
            e.printStackTrace();
            mException = e;
            broadcastIntent.putExtra("notification-message", "Dropbox download failed");
            broadcastIntent.putExtra("error-code", -1);
            broadcastIntent.putExtra("error-message", e.getMessage());
            mBroadcaster.broadcastIntentWithStatus(broadcastIntent, Media.FileStatus.ERROR);

        } catch (Exception e) {
            e.printStackTrace();
            broadcastException(broadcastIntent, e);
        }

        // Reached only after a caught exception; onPostExecute then sees mException and reports
        // the error.
        return null;
    }

    /**
     * Sends the same extras and ERROR status as the DbxException and IOException branch, and
     * records the exception in mException.
     */
    private void broadcastException(Intent broadcastIntent, Exception e) {
        mException = e;
        broadcastIntent.putExtra("notification-message", "Dropbox download failed");
        broadcastIntent.putExtra("error-code", -1);
        broadcastIntent.putExtra("error-message", e.getMessage());
        mBroadcaster.broadcastIntentWithStatus(broadcastIntent, Media.FileStatus.ERROR);
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled() called");
        super.onCancelled();

        // A fresh intent carries the tracking tag, the title and the message, but not local-url.
        Intent broacastIntent = new Intent();
        broacastIntent.putExtra("tracking-tag", mTrackingTag);
        broacastIntent.putExtra("notification-title", mNotificationTitle);
        broacastIntent.putExtra("notification-message", "Download canceled");

        FileStatusBroadcaster broadcaster = new FileStatusBroadcaster(mContext);
        broadcaster.broadcastIntentWithStatus(broacastIntent, Media.FileStatus.CANCELED);

        Media.signalDownloadCanceled(mDestinationFile.getAbsolutePath(), mTrackingTag);
        // Unregistered here because onPostExecute does not run for a cancelled task.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);

        // Removes whatever partial data was written before the cancel.
        if (mDestinationFile.exists()) {
            mDestinationFile.delete();
        }

        // Posts the download event through Util.runOnUiThread, carrying the path of the deleted
        // file.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new FileDownloadEvent(mDestinationFile.getAbsolutePath()));
            }
        });
    }

    /**
     * Enables cancelling the task
     */
    private class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "CancelReceiver.onReceive() called with: " + "context = [" + context + "], intent = [" + intent + "]");

            // A missing extra reads as 0, which matches a task whose tag is still unset, that is,
            // one cancelled before doInBackground computed it.
            int localTag = intent.getIntExtra("tracking-tag", 0);
            if (localTag == mTrackingTag) {
                // receiving a cancel instruction, cancel this task
                Log.d(TAG, "CancelReceiver: received cancel signal, cancelling task for tracking tag " + mTrackingTag + "...");
                // cancel(true) may interrupt the worker thread; a false return means the task had
                // already finished or been cancelled.
                boolean wasCancelled = cancel(true);
                if (!wasCancelled) {
                    Log.d(TAG, "CancelReceiver: could not cancel task");
                }
            }
        }
    }
}
