/*
 * Builds status bar notifications on the application context held by DivXMobileApp. Both public
 * builders start from one shared builder that sets icon, title and text, then add their own flags.
 * Posting them is left to the caller, through the NotificationManager returned here.
 */
package com.garlavo.divxmobile2016.common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.garlavo.divxmobile2016.DivXMobileApp;

/**
 * The app's status bar notifications: plain ones and progress ones for transfers.
 */
public class NotificationHelper {

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) DivXMobileApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Auto-cancel removes the notification once the user taps it.
     */
    public static Notification createSimpleNotification(int icon, String title, String message) {
        return createBuilder(icon, title, message)
                .setAutoCancel(true)
                .build();
    }

    /**
     * An ongoing notification with a 0-100 progress bar; progress -1 shows an indeterminate bar.
     */
    public static Notification createProgressNotification(int icon, String title, String message, int progress) {
        return createBuilder(icon, title, message)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, Math.max(progress, 0), progress == -1)
                .build();
    }

    private static NotificationCompat.Builder createBuilder(int icon, String title, String message) {
        return new NotificationCompat.Builder(DivXMobileApp.getContext())
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message);
    }
}
