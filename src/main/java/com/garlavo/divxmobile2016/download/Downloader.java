/*
 * Queues video downloads with Android's DownloadManager and reacts to its broadcasts. Each request
 * is saved under a unique name in the public Downloads folder, over Wi-Fi only and optionally with
 * a bearer token. Media is told the download started, keyed by the hashCode of the local path.
 * DownloadCompleteReceiver checks the finished entry, signals success or error to Media under the
 * same key, runs FastStartCommand on a successful file and posts a FileDownloadEvent; entries not
 * confirmed successful are then removed. DownloadCancelReceiver removes every pending or running
 * download.
 */
package com.garlavo.divxmobile2016.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.landatix.tools.VideoMetadataUtils;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.util.FastStartCommand;

import java.io.File;

public class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();

    private final DownloadManager mDownloadManager;

    public Downloader(Context context) {
        mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void download(MediaResource mediaResource, boolean showNotification){
        downloadFromLinkWithAccessToken(mediaResource.getPublicUrl(), mediaResource.getTitle(), null, showNotification);
    }

    /**
     * Any exception is caught and logged, from a null title to a rejected enqueue, so the caller
     * gets no signal that nothing was queued.
     */
    public void downloadFromLinkWithAccessToken(String videoPublicUrl, String title, String accessToken,  boolean showNotification) {
        try {
            Uri uri = Uri.parse(videoPublicUrl);

            // Spaces become underscores, e.g. "My clip" becomes "My_clip". If getFileExtension
            // finds no extension in the title, the one it finds in the URL's last path segment is
            // appended after a dot.
            String filename = title.replace(" ", "_");
            String extension = VideoMetadataUtils.getFileExtension(filename);
            if (extension.isEmpty()) {
                extension = VideoMetadataUtils.getFileExtension(uri.getLastPathSegment());
                filename += "." + extension;
            }

            String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            // The unique name chosen here is passed to the request and also used to build the
            // tracked path below, so the two must stay in step.
            String localFilename = Util.makeUniqueFilename(downloadDir, filename);

            DownloadManager.Request request =
                    new DownloadManager.Request(uri).setTitle(title)
                            .setDescription("Tap to cancel")
                            .setNotificationVisibility(showNotification ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED : DownloadManager.Request.VISIBILITY_HIDDEN)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, localFilename)
                            .setVisibleInDownloadsUi(true)
                            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            // Lets the media scanner index the file once it is saved, so the file appears in media
            // libraries.
            request.allowScanningByMediaScanner();

            if (accessToken != null) {
                request.addRequestHeader("Authorization", "Bearer " + accessToken);
            }

            int downloadId = (int)mDownloadManager.enqueue(request);

            String localFile = new File(downloadDir, localFilename).getAbsolutePath();
            // The tracking tag is the hashCode of the absolute local path. DownloadsListItem and
            // DownloadCompleteReceiver derive keys the same way, so a status only matches when the
            // path strings are identical.
            int trackingTag = localFile.hashCode();

            Media.signalDownloadStarted(localFile, trackingTag);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "caught excpetion: " + e.getMessage());
        }
    }

    public void downloadFromLink(String videoPublicUrl, String title, boolean showNotification) {
        downloadFromLinkWithAccessToken(videoPublicUrl, title, null, true);
    }

    public static class DownloadCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            // OR-ing the two status flags makes the query return downloads that are either pending
            // or running.
            Cursor c = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING));
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
            boolean isCanceled = false;

            // Every matching download is removed, not only the one whose notification was tapped.
            // The snackbar is posted only when at least one download was removed.
            if (c.moveToFirst()) {
                do {
                    long downloadId = c.getLong(columnIndex);
                    downloadManager.remove(downloadId);
                    isCanceled = true;
                } while(c.moveToNext());

                if (isCanceled) {
                    BusProvider.getInstance().post(new SnackbarEvent("Download Canceled"));
                }
            }
            c.close();
        }
    }

    public static class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            // If the extra is absent, the id defaults to 0.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            // Anything validateDownload does not confirm as successful is removed from the
            // manager.
            if (!validateDownload(downloadManager, downloadId)) {
                downloadManager.remove(downloadId);
            }
        }

        /**
         * Returns true only when a row for the id exists with STATUS_SUCCESSFUL. A null manager or
         * a missing row returns false and posts nothing. Any exception while reading the row is
         * rethrown as a RuntimeException, and the finally block still closes the cursor.
         */
        private boolean validateDownload(DownloadManager downloadManager, long downloadId) {
            boolean valid = false;
            if (downloadManager != null) {
                Log.d(TAG, "Checking download status for id: " + downloadId);

                Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                try {
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));
                        String localFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Success is signalled to Media before FastStartCommand runs on the
                            // file, and the FileDownloadEvent is posted only after that call
                            // returns.
                            Media.signalDownloadComplete(localFile, localFile.hashCode());
                            new FastStartCommand().execute(localFile);
                            valid = true;
                            BusProvider.getInstance().post(new FileDownloadEvent(localFile));
                        }
                        else {
                            // The local filename can be null for a failed download, so Media is
                            // signalled only when a path exists; the event posted below may then
                            // carry null.
                            if (localFile != null) {
                                Media.signalDownloadError(localFile, localFile.hashCode());
                            }
                            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            BusProvider.getInstance().post(new SnackbarEvent("Download failed, status [" + status + "] reason [" + reason + "]"));

                            BusProvider.getInstance().post(new FileDownloadEvent(localFile));
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                finally {
                    c.close();
                }
            }
            return valid;
        }
    }
}
