/*
 * Builds and sends in-process broadcast Intents through the support library's
 * LocalBroadcastManager, so delivery stays inside the app. Every intent from newIntent carries the
 * single action ACTION_BROADCAST. Receivers tell messages apart by the category added to it and
 * read the payload from the matching extra key. The one instance binds the manager to the context
 * returned by DivXMobileApp.getContext, so that context must be in place before the class is first
 * used. The static helpers combine newIntent, a category and an extra, then send through the
 * shared instance.
 */
package com.garlavo.divxmobile2016;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Singleton to share App Wide Intents
 */
public class LocalBroadcaster {

    private static final String TAG = LocalBroadcaster.class.getSimpleName();
    /**
     * Each constant is prefixed with the simple class name through TAG, so ACTION_BROADCAST is
     * "LocalBroadcaster.intent.action.BROADCAST".
     */
    public static final String ACTION_BROADCAST = TAG + ".intent.action.BROADCAST";

    // Intent Category Constants
    public static final String CATEGORY_PLAYSTATE = TAG + ".intent.category.PLAYSTATE";
    public static final String CATEGORY_NOWPLAYING = TAG + ".intent.category.NOWPLAYING";
    public static final String CATEGORY_BADGES = TAG + ".intent.category.BADGES";
    public static final String CATEGORY_DEVICES = TAG + ".intent.category.DEVICES";
    public static final String CATEGORY_CAROUSEL = TAG + ".intent.category.CAROUSEL";
    public static final String CATEGORY_MEDIA_DATABASE = TAG + ".intent.category.MEDIA_DATABASE";
    public static final String CATEGORY_DMS = TAG + ".intent.category.DMS";

    // Intent Extras Key Constants
    public static final String EXTRA_PLAYSTATE_STATUS = TAG + ".intent.extra.PLAYSTATE_STATUS";
    public static final String EXTRA_SHOW_NOWPLAYING_FAB = TAG + ".intent.extra.SHOW_NOWPLAYING_FAB";
    public static final String EXTRA_REFRESH_BADGES = TAG + "intent.extra.REFRESH_BADGES";
    public static final String EXTRA_PLAYBACK_COMMAND = TAG + ".intent.extra.PLAYBACK_COMMAND";
    public static final String EXTRA_DEVICE_PICKER = TAG + ".intent.extra.DEVICE_PICKER";
    public static final String EXTRA_BUNDLE = TAG + ".intent.extra.BUNDLE";
    public static final String EXTRA_MEDIA_DATABASE_EVENT = TAG + ".intent.extra.MEDIA_DATABASE_EVENT";
    public static final String EXTRA_DMS = TAG + ".intent.extra.DMS";

    /**
     * Created eagerly when the class is initialized, so getInstance never returns null and needs
     * no locking.
     */
    private static LocalBroadcaster ourInstance = new LocalBroadcaster();
    private LocalBroadcastManager mBroadcastManager;

    public static LocalBroadcaster getInstance() {
        return ourInstance;
    }

    private LocalBroadcaster() {
        mBroadcastManager = LocalBroadcastManager.getInstance(DivXMobileApp.getContext());
    }

    public void sendBroadcast(Intent intent) {
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a fresh Intent with only the shared action set; callers add one category and its
     * extra before sending.
     */
    public static Intent newIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST);
        return intent;
    }

    /**
     * Receivers that filter on CATEGORY_NOWPLAYING read this boolean under
     * EXTRA_SHOW_NOWPLAYING_FAB.
     */
    public static void sendBroadcastShowNowPlayingFab(boolean show) {
        Intent intent = LocalBroadcaster.newIntent();
        intent.addCategory(LocalBroadcaster.CATEGORY_NOWPLAYING);
        intent.putExtra(LocalBroadcaster.EXTRA_SHOW_NOWPLAYING_FAB, show);
        LocalBroadcaster.getInstance().sendBroadcast(intent);
    }

    /**
     * The int is passed through unchanged; its meaning is agreed between sender and receiver, and
     * it travels under CATEGORY_MEDIA_DATABASE.
     */
    public static void sendBroadcastMediaDatabaseEvent(int mediaDatabaseEvent) {
        Intent intent = LocalBroadcaster.newIntent();
        intent.addCategory(LocalBroadcaster.CATEGORY_MEDIA_DATABASE);
        intent.putExtra(LocalBroadcaster.EXTRA_MEDIA_DATABASE_EVENT, mediaDatabaseEvent);
        LocalBroadcaster.getInstance().sendBroadcast(intent);
    }
}
