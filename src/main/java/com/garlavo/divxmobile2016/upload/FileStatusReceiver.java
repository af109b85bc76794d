/*
 * Turns file-status broadcasts into Media signals and a status notification. Each intent carries a
 * status extra plus a tracking tag, a local URL and notification text. The tag selects the file
 * operation recorded by the application, and that operation decides whether completion, cancel and
 * error are signalled as download or upload events. The notification uses the tracking tag as its
 * id, so it replaces an earlier notification with that id, such as an upload's progress
 * notification.
 */
package com.garlavo.divxmobile2016.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.NotificationHelper;
import com.garlavo.divxmobile2016.media.Media;

public class FileStatusReceiver extends BroadcastReceiver {
    private static final String TAG = FileStatusReceiver.class.getSimpleName();
    public FileStatusReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() called with: context = ["
                + context + "], intent = [" + intent + "]");
        String localUrl;
        int trackingTag;
        String notificationTitle;
        String notificationMessage;
        int iconRes = -1;

        if (intent != null) {
            // A missing status extra is treated as ERROR.
            int status = intent.getIntExtra(FileStatusBroadcaster.EXTENDED_DATA_STATUS, Media.FileStatus.ERROR);
            Log.d(TAG, "onReceive: status is " + status);

            // A missing tag defaults to -1, which then also serves as the lookup key and the
            // notification id.
            trackingTag = intent.getIntExtra("tracking-tag", -1);
            localUrl = intent.getStringExtra("local-url");
            notificationTitle = intent.getStringExtra("notification-title");
            notificationMessage = intent.getStringExtra("notification-message");

            // This may be null when no operation is recorded for the tag, and the branches that
            // use it check for that first.
            Media.FileOp fileOp = DivXMobileApp.getInstance().getFileOperation(trackingTag);

            switch (status) {
                // With no recorded operation, or one that is neither a download nor an upload,
                // iconRes stays -1 and no notification is shown.
                case Media.FileStatus.COMPLETE:
                    if (fileOp != null) {
                        if (fileOp.isOperationDownload()) {
                            iconRes = R.drawable.stat_sys_download_anim0;
                            Media.signalDownloadComplete(localUrl, trackingTag);
                        } else if (fileOp.isOperationUpload()) {
                            iconRes = R.drawable.stat_sys_upload_anim0;
                            Media.signalUploadComplete(localUrl, trackingTag);
                        }
                    }
                    break;
                // Start events don't consult the recorded operation, because the status itself
                // gives the direction.
                case Media.FileStatus.DOWNLOADING:
                    iconRes = R.drawable.stat_sys_download;
                    Media.signalDownloadStarted(localUrl, trackingTag);
                    break;
                case Media.FileStatus.UPLOADING:
                    iconRes = R.drawable.stat_sys_upload;
                    Media.signalUploadStarted(localUrl, trackingTag);
                    break;
                // The warning icon is kept only when the recorded operation is absent or is
                // neither a download nor an upload.
                case Media.FileStatus.CANCELED:
                    iconRes = android.R.drawable.stat_sys_warning;
                    if (fileOp != null) {
                        if (fileOp.isOperationDownload()) {
                            iconRes = R.drawable.stat_sys_download_anim0;
                            Media.signalDownloadCanceled(localUrl, trackingTag);
                        } else if (fileOp.isOperationUpload()) {
                            iconRes = R.drawable.stat_sys_upload_anim0;
                            Media.signalUploadCanceled(localUrl, trackingTag);
                        }
                    }
                    break;
                // The error icon is shown even when no operation is recorded, but in that case no
                // Media signal goes out.
                case Media.FileStatus.ERROR:
                    iconRes = android.R.drawable.stat_notify_error;
                    if (fileOp != null) {
                        if (fileOp.isOperationDownload()) {
                            Media.signalDownloadError(localUrl, trackingTag);
                        } else if (fileOp.isOperationUpload()) {
                            Media.signalUploadError(localUrl, trackingTag);
                        }
                    }
                    break;
            }

            // -1 marks the no-notification case, which includes any status value not matched by
            // the switch.
            if (iconRes != -1) {
                NotificationManager manager = NotificationHelper.getNotificationManager();
                Notification notification = NotificationHelper.createSimpleNotification(
                        iconRes,
                        notificationTitle,
                        notificationMessage
                );
                manager.notify(trackingTag, notification);
            }
        }
    }
}
