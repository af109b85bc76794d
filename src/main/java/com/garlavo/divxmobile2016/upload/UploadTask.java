/*
 * Base for one upload job run on an executor as a Callable, carrying the Uri, local path, MIME
 * type and tracking tag read from the starting intent. It reports status by sending copies of one
 * shared intent through FileStatusBroadcaster, and each call adds or overwrites extras. Progress
 * appears as a notification whose id is the tracking tag, the same id the status receiver later
 * posts under. Subclasses supply call() and may report progress or outcomes themselves.
 */
package com.garlavo.divxmobile2016.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.NotificationHelper;
import com.garlavo.divxmobile2016.media.Media;

import java.io.File;
import java.util.concurrent.Callable;

public abstract class UploadTask implements Callable<Void> {
    /**
     * This instance field is fixed to UploadTask's simple name, so subclasses log under that tag
     * too.
     */
    protected final String TAG = UploadTask.class.getSimpleName();

    private final FileStatusBroadcaster mBroadcaster;
    private final Uri mUri;
    private final String mLocalPath;
    private final String mMimeType;
    /**
     * Extras accumulate across broadcasts: the error-code and error-message set by a cancel or
     * error remain on any later broadcast.
     */
    private Intent mBroadcastIntent = new Intent();
    // Set once complete or error has gone out: a task that reported its own outcome gets no
    // second one from the service.
    private boolean mOutcomeSent;

    private final String mServiceName;
    private final NotificationManager mNotificationManager;
    private final String mNotificationTitle;
    private final int mTrackingTag;

    public UploadTask(Context context, Intent intent, String serviceName) {
        mBroadcaster = new FileStatusBroadcaster(context);
        mServiceName = serviceName;
        mUri = intent.getData();
        // The intent must carry a data Uri with a path; a content Uri comes with the file's path.
        mLocalPath = intent.hasExtra("local-url") ? intent.getStringExtra("local-url") : mUri.getPath();
        mMimeType = intent.getType();

        // Without a tracking-tag extra, the tag is the local path's hashCode, so the same path
        // string always yields the same tag.
        mTrackingTag = intent.getIntExtra("tracking-tag", mLocalPath.hashCode());

        mNotificationManager = NotificationHelper.getNotificationManager();
        // The notification title is the file-name part of the local path.
        mNotificationTitle = new File(mLocalPath).getName();
    }

    public int getTrackingTag() {
        return mTrackingTag;
    }

    protected Uri getUri() {
        return mUri;
    }

    protected String getLocalPath() {
        return mLocalPath;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Must run before the complete, cancel or error broadcasts, because only this method sets tag,
     * local-url and title on the shared intent.
     */
    public void broadcastUploadStart() {
        int status = Media.FileStatus.UPLOADING;

        String notificationMessage = String.format(
                DivXMobileApp.getContext().getString(R.string.notification_message_fmt_upload_started),
                mServiceName);

        mBroadcastIntent.putExtra("tracking-tag", getTrackingTag());
        mBroadcastIntent.putExtra("local-url", mLocalPath);
        mBroadcastIntent.putExtra("notification-title", mNotificationTitle);
        mBroadcastIntent.putExtra("notification-message", notificationMessage);
        mBroadcaster.broadcastIntentWithStatus(mBroadcastIntent, status);
        // -1 shows an indeterminate progress notification
        broadcastProgress(-1);
    }

    /**
     * Posts straight to the notification manager instead of broadcasting, and each call replaces
     * the previous notification for this tag.
     */
    protected void broadcastProgress(int progress) {
        String notificationMessage = String.format(DivXMobileApp.getContext().getString(R.string.notification_message_fmt_uploading_to), mServiceName);
        Notification notification = NotificationHelper.createProgressNotification
                (R.mipmap.ic_cloud_upload_white_24dp,
                mNotificationTitle,
                notificationMessage,
                progress);
        mNotificationManager.notify(mTrackingTag, notification);
    }

    public void broadcastUploadComplete() {
        // Only this method checks the flag: broadcastUploadError sets it, and
        // broadcastUploadCancel neither checks nor sets it.
        if (mOutcomeSent) {
            return;
        }
        mOutcomeSent = true;
        // The receiver signals upload completion only if the tag's recorded operation is an
        // upload.
        int status = Media.FileStatus.COMPLETE;

        String notificationMessage = String.format(
                DivXMobileApp.getContext().getString(R.string.notification_message_fmt_upload_complete),
                mServiceName);
        Log.d(TAG, "broadcastUploadComplete() called");
        // The tag, URL and title put on the intent by broadcastUploadStart go out again with the
        // new message.
        mBroadcastIntent.putExtra("notification-message", notificationMessage);
        mBroadcaster.broadcastIntentWithStatus(mBroadcastIntent, status);
    }

    public void broadcastUploadCancel() {
        String notificationMessage = String.format(
                DivXMobileApp.getContext().getString(R.string.notification_message_fmt_upload_canceled),
                mServiceName);
        Log.d(TAG, "broadcastUploadCancel() called");
        mBroadcastIntent.putExtra("notification-message", notificationMessage);
        // A cancel carries error code 1 with an informational text, unlike an error, whose code
        // comes from the caller.
        mBroadcastIntent.putExtra("error-code", 1);
        mBroadcastIntent.putExtra("error-message", "info: operation canceled");
        mBroadcaster.broadcastIntentWithStatus(mBroadcastIntent, Media.FileStatus.CANCELED);    }

    public void broadcastUploadError(String failureMessage, int errorId, String errorMessage) {
        String notificationMessage = String.format(
                DivXMobileApp.getContext().getString(R.string.notification_message_fmt_upload_error),
                mServiceName,
                failureMessage);
        Log.d(TAG, "broadcastUploadError() called with: notificationMessage = ["
                + failureMessage + "], errorCode = [" + errorId + "], errorMessage = ["
                + errorMessage + "]");
        mBroadcastIntent.putExtra("notification-message", notificationMessage);
        mBroadcastIntent.putExtra("error-code", errorId);
        mBroadcastIntent.putExtra("error-message", errorMessage);
        // Marking the outcome as sent here makes a later broadcastUploadComplete return without
        // broadcasting.
        mOutcomeSent = true;
        mBroadcaster.broadcastIntentWithStatus(mBroadcastIntent, Media.FileStatus.ERROR);
    }


}
