/*
 * Turns each MediaResource into a new file in the public Downloads folder and starts one
 * DownloadTask per file on AsyncTask's thread pool, so downloads run side by side. Each task
 * registers a local cancel receiver before broadcasting that it has started. It streams the
 * response into the file on a background thread while progress notifications are posted on the
 * main thread. In finish it unregisters the receiver and broadcasts the final status. Completed
 * files are processed for playback and indexing; canceled or failed files are deleted.
 */
package com.garlavo.divxmobile2016.common.util;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.landatix.tools.VideoMetadataUtils;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.util.FastStartCommand;
import com.garlavo.divxmobile2016.media.util.MediaScanCommand;
import com.garlavo.divxmobile2016.upload.FileStatusBroadcaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads media (DMS items) into the public Downloads folder. Each file is tracked by the hash
 * of its local path: its status goes out through FileStatusBroadcaster (2 started, 1 complete,
 * -1 error, 4 canceled), which FileStatusReceiver turns into Media signals and notifications, and
 * a Media.ACTION_CANCEL broadcast carrying that tag stops it.
 */
public class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();

    private final Context mContext;

    public Downloader(Context context) {
        // Keeps the application context, so tasks that outlive the calling screen do not hold on
        // to it.
        mContext = context.getApplicationContext();
    }

    public void download(List<MediaResource> mediaResources, boolean showNotification) {
        // Each resource is handled on its own: a failure to prepare one is logged, and the rest
        // still start.
        for (MediaResource mediaResource : mediaResources) {
            download(mediaResource, showNotification);
        }
    }

    public void download(MediaResource mediaResource, boolean showNotification) {
        // Any failure here, such as a URL that cannot be parsed while its extension is looked up,
        // is logged. No task starts and no status is broadcast for that item.
        try {
            String url = mediaResource.getPublicUrl();
            // Spaces become underscores. If the title has no extension, the one from the URL's
            // last path segment is added: "My Clip" from ".../a.mp4" gives "My_Clip.mp4".
            String filename = mediaResource.getTitle().replace(" ", "_");
            if (VideoMetadataUtils.getFileExtension(filename).isEmpty()) {
                filename += "." + VideoMetadataUtils.getFileExtension(new URL(url).getPath());
            }

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result is not checked. A folder that cannot be made shows up later as an error
            // when the task opens the file.
            downloadDir.mkdirs();
            // An existing file is never overwritten.
            File localFile = new File(downloadDir, Util.makeUniqueFilename(downloadDir.getPath(), filename));

            // The pool executor lets downloads overlap; plain execute() would run them one after
            // another.
            new DownloadTask(url, localFile, showNotification).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, "download: caught exception: ", e);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Integer, Integer> {

        private final String mUrl;
        private final File mLocalFile;
        private final boolean mShowNotification;
        /**
         * Also serves as the notification id, so each download has a single notification that
         * progress updates replace.
         */
        private final int mTrackingTag;
        private final CancelReceiver mReceiver = new CancelReceiver();
        /**
         * Set on the background thread and read in finish on the main thread, which AsyncTask runs
         * after doInBackground has returned.
         */
        private Exception mException;

        DownloadTask(String url, File localFile, boolean showNotification) {
            mUrl = url;
            mLocalFile = localFile;
            mShowNotification = showNotification;
            // The tag is the hash of the local path, as the Downloads lists compute it.
            mTrackingTag = localFile.getAbsolutePath().hashCode();
        }

        @Override
        protected void onPreExecute() {
            // Registered before the start status goes out, so a cancel for this tag is heard from
            // the moment the download is announced. finish unregisters it.
            IntentFilter intentFilter = new IntentFilter(Media.ACTION_CANCEL);
            // A cancel intent that carries the DEFAULT category still matches, because every
            // category of an intent must be present in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);
            broadcastStatus(Media.FileStatus.DOWNLOADING, "Download started");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                // Any status other than 200, including a partial-content response, becomes an
                // error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + mUrl);
                }
                // -1 when the server sends no length, which makes every progress value below -1.
                long total = connection.getContentLength();
                long count = 0;
                int lastProgress = -1;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(mLocalFile);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    // isCancelled is checked before each read, so cancel(false) ends the loop
                    // after at most one more chunk of up to 64 KB.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        count += n;
                        // For example, 3,000,000 of 12,000,000 bytes gives 25. Progress is
                        // published only when the percentage changes, so there are about 101
                        // updates rather than one per chunk.
                        int progress = total > 0 ? (int) (count * 100 / total) : -1;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            publishProgress(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancelled task gets onCancelled instead of onPostExecute, so this value is
                // replaced there by CANCELED.
                return isCancelled() ? Media.FileStatus.CANCELED : Media.FileStatus.COMPLETE;
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: caught exception: ", e);
                mException = e;
                // Every exception, including the HTTP status one above, ends as ERROR; mException
                // keeps it for the error message.
                return Media.FileStatus.ERROR;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is -1 when the length is unknown, and it is passed to NotificationHelper
            // unchanged.
            if (mShowNotification) {
                Notification notification = NotificationHelper.createProgressNotification(
                        R.drawable.stat_sys_download,
                        mLocalFile.getName(),
                        mContext.getString(R.string.message_prefix_downloading) + mLocalFile.getName(),
                        values[0]);
                NotificationHelper.getNotificationManager().notify(mTrackingTag, notification);
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            finish(status);
        }

        @Override
        protected void onCancelled(Integer status) {
            // A cancelled task always ends here as CANCELED, even when the copy had already
            // finished before the flag was seen. The file is then deleted.
            finish(Media.FileStatus.CANCELED);
        }

        private void finish(int status) {
            // Unregistered first, so a late cancel for this tag no longer reaches a finished task.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            if (status == Media.FileStatus.COMPLETE) {
                // mp4/mov get their moov atom moved to the front; both commands scan the file into
                // the MediaStore, where the Downloads screen finds photos.
                if (!new FastStartCommand().execute(mLocalFile.getAbsolutePath())) {
                    new MediaScanCommand().execute(mLocalFile.getAbsolutePath());
                }
                broadcastStatus(Media.FileStatus.COMPLETE, "Download complete");
            } else {
                // The file left behind by a cancel or an error is removed, so no partial file
                // stays in Downloads.
                mLocalFile.delete();
                if (status == Media.FileStatus.CANCELED) {
                    broadcastStatus(Media.FileStatus.CANCELED, "Download canceled");
                } else {
                    Intent intent = statusIntent("Download failed");
                    // Every download failure carries the fixed code -1. The message is null when
                    // no exception was kept.
                    intent.putExtra(Media.EXTRA_ERROR_CODE, -1);
                    intent.putExtra(Media.EXTRA_ERROR_MESSAGE, mException == null ? null : mException.getMessage());
                    // Goes through the same broadcaster as the other statuses, with the error
                    // extras added to the intent.
                    new FileStatusBroadcaster(mContext).broadcastIntentWithStatus(intent, Media.FileStatus.ERROR);
                }
            }
        }

        private Intent statusIntent(String message) {
            Intent intent = new Intent();
            // The absolute path is sent as the local URL; its hash is the tracking tag that
            // receivers use to match this download.
            intent.putExtra(Media.EXTRA_LOCAL_URL, mLocalFile.getAbsolutePath());
            intent.putExtra(Media.EXTRA_TRACKING_TAG, mTrackingTag);
            intent.putExtra(Media.EXTRA_NOTIFICATION_TITLE, mLocalFile.getName());
            intent.putExtra(Media.EXTRA_NOTIFICATION_MESSAGE, message);
            return intent;
        }

        private void broadcastStatus(int status, String message) {
            new FileStatusBroadcaster(mContext).broadcastIntentWithStatus(statusIntent(message), status);
        }

        /**
         * Stops this download when a cancel request carries its tracking tag.
         */
        private class CancelReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every running task receives every cancel broadcast; only the task whose tag
                // matches stops.
                if (intent.getIntExtra(Media.EXTRA_TRACKING_TAG, 0) == mTrackingTag) {
                    Log.d(TAG, "CancelReceiver: canceling download for tracking tag " + mTrackingTag);
                    // cancel(false) does not interrupt the thread: a read already in progress
                    // completes, and then the loop's isCancelled check ends it.
                    cancel(false);
                }
            }
        }
    }
}
