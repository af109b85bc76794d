/*
 * Turns Drive completion events for uploads into file-status broadcasts. The first tracking tag
 * must be a number and a title joined by a colon; these, plus a success or failure message chosen
 * by whether the status is zero, go into intent extras. The event is dismissed after broadcasting.
 */
package com.garlavo.divxmobile2016.storage.googledrive;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.upload.FileStatusBroadcaster;

import java.util.Arrays;

public class GoogleDriveEventService extends DriveEventService {
    private static final String TAG = GoogleDriveEventService.class.getSimpleName();

    @Override
    public void onCompletion(final CompletionEvent event) {
        Log.d(TAG, "onCompletion() called with status: " + event.getStatus());

        if (event.getTrackingTags() == null) {
            Log.e(TAG, "encountered null getTrackingTags, aborting notification...");
            return;
        } else if (!event.getTrackingTags().get(0).contains(":")) {
            Log.e(TAG, "encountered invalid getTrackingTags, expected format is %%d:%%s, aborting notification...");
            return;
        }

        // For example, "7:Clip.mp4" splits into ["7", "Clip.mp4"], giving tracking tag 7 and title
        // "Clip.mp4"; a title with a further colon keeps only the part before it.
        final String[] tags = event.getTrackingTags().get(0).split(":");
        Log.d(TAG, "tracking tags: " + Arrays.toString(tags));

        // A prefix that is not an integer throws NumberFormatException here.
        final int trackingTag = Integer.parseInt(tags[0]);
        final String notificationTitle = tags[1];

        final String notificationMessage;
        if (event.getStatus() == 0) {
            notificationMessage = getString(R.string.notification_message_google_drive_upload_completed);
        } else {
            notificationMessage = getString(R.string.notification_message_google_drive_upload_failed);
        }

        final FileStatusBroadcaster broadcaster = new FileStatusBroadcaster(DivXMobileApp.getContext());
        final Intent intent = new Intent();
        intent.putExtra("tracking-tag", trackingTag);
        intent.putExtra("notification-title", notificationTitle);
        intent.putExtra("notification-message", notificationMessage);
        if (event.getStatus() == 0) {
            broadcaster.broadcastIntentWithStatus(intent, Media.FileStatus.COMPLETE);
        } else {
            // Failure broadcasts carry a fixed error code of -1 and reuse the failure message as
            // the error text.
            intent.putExtra("error-code", -1);
            intent.putExtra("error-message", notificationMessage);
            broadcaster.broadcastIntentWithStatus(intent, Media.FileStatus.ERROR);
        }
        event.dismiss();
    }
}
