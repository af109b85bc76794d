/*
 * Holds process-wide state, reached through a static instance that is set in attachBaseContext.
 * That state is the activity on screen, flags for the playback screens, a lazily created analytics
 * Tracker, and a concurrent map of transfer operations by tracking tag. onCreate installs Picasso
 * with a memory cache held in a static field so that clearMemCache can empty it. initMediaServices
 * runs once per process: it registers the session manager and binds the HTTP service. The binder
 * arrives later through the ServiceConnection, so getHttpServiceBinder can return null just after
 * binding.
 */
package com.garlavo.divxmobile2016;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.vending.VendingManager;
import com.google.android.gms.analytics.Tracker;
import com.landatix.tools.HttpService;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: app-wide context and state (current activity, playback screens, transfer
 * statuses) and the media services every screen relies on.
 */
public class DivXMobileApp extends Application {

    private static final String TAG = "DivXMobileApp";

    /**
     * Set before onCreate runs; getContext and getInstance return null only before
     * attachBaseContext.
     */
    private static DivXMobileApp sInstance;

    /**
     * Picasso's memory cache, kept here so clearMemCache can empty it.
     */
    private static LruCache sPicassoCache;

    /**
     * Written by the connection callbacks. It is null between the bind request and
     * onServiceConnected, and again after the service disconnects.
     */
    private static HttpService.ServiceBinder sHttpServiceBinder;

    private final ServiceConnection mHttpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "http service connected");
            // The binder is cast to HttpService.ServiceBinder; a binder of any other type would
            // throw ClassCastException here.
            sHttpServiceBinder = (HttpService.ServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "http service disconnected");
            // Clearing it lets the next getHttpServiceBinder call that passes a context bind
            // again.
            sHttpServiceBinder = null;
        }
    };

    /**
     * Transfer status by tracking tag (the hashCode of the item's local URL, or its id).
     */
    private final Map<Integer, Media.FileOp> mFileStatus = new ConcurrentHashMap<>();

    /**
     * Makes repeat calls to initMediaServices do nothing; it is never reset.
     */
    private boolean mMediaServicesStarted;
    /**
     * Null when no screen holds it; BaseActivity sets it and clears it.
     */
    private Activity mCurrentActivity;
    private boolean mPlaybackCarouselActive;
    private boolean mPlaybackControlsActive;
    private Tracker mTracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set as early as the context exists: receivers named in the manifest reach getContext()
        // when they are constructed.
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Picasso singleton can be set once per process.
        if (sPicassoCache == null) {
            sPicassoCache = new LruCache(this);
            Picasso.setSingletonInstance(new Picasso.Builder(this).memoryCache(sPicassoCache).build());
        }
    }

    public static Context getContext() {
        return sInstance;
    }

    public static DivXMobileApp getInstance() {
        return sInstance;
    }

    /**
     * Empties the shared image memory cache, so screens that leave the foreground give back the
     * memory their images held.
     */
    public static void clearMemCache() {
        if (sPicassoCache != null) {
            sPicassoCache.clear();
        }
    }

    /**
     * The binder of the app's HTTP server (port 6661), which the media offered to cast devices is
     * registered with; null until initMediaServices has bound the service. A context given here
     * binds the service the same way when it is not bound yet.
     */
    public static HttpService.ServiceBinder getHttpServiceBinder(Context context) {
        // Binding is asynchronous, so this call itself still returns null. A later call sees the
        // binder once onServiceConnected has run. Each call made before the connection arrives
        // requests the binding again.
        if (sHttpServiceBinder == null && context != null) {
            getInstance().bindHttpService(context);
        }
        return sHttpServiceBinder;
    }

    private void bindHttpService(Context context) {
        // Binding through the application context ties the binding to the process, not to a screen
        // that may be destroyed. BIND_AUTO_CREATE creates the service when it is not running.
        context.getApplicationContext().bindService(new Intent(context, HttpService.class),
                mHttpServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts, once per process, what casting needs: the session manager's subscriptions (device
     * connections and hardware keys) and the HTTP server. Device discovery is started and
     * stopped with the activity by CastDiscoveryWorkaround.
     */
    public void initMediaServices() {
        if (mMediaServicesStarted) {
            return;
        }
        // Set before the work starts, so a nested call cannot register a second time.
        mMediaServicesStarted = true;

        SessionManager.getInstance().register();
        bindHttpService(this);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public boolean isPlaybackCarouselActive() {
        return mPlaybackCarouselActive;
    }

    public void setPlaybackCarouselActive(boolean active) {
        mPlaybackCarouselActive = active;
    }

    public void setPlaybackControlsActive(boolean active) {
        mPlaybackControlsActive = active;
    }

    /**
     * Synchronized, so threads that call at the same moment share one Tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }

    public boolean isLowMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    /**
     * Whether the in-app product is owned, as the store last reported it to VendingManager. Only
     * the premium upgrade is sold.
     */
    public boolean getHasInAppUpgrade(String sku) {
        // Any other sku gives false without asking VendingManager. For the premium sku, the answer
        // is whether ads can be disabled.
        return VendingManager.Product.PREMIUM_UPGRADE.equals(sku) && VendingManager.getInstance().canDisableAds();
    }

    //
    // transfer status by tracking tag
    //

    /**
     * The last status recorded for the tag (a Media.FileStatus value), IDLE when none is.
     */
    public int getFileStatus(int trackingTag) {
        Media.FileOp fileOp = mFileStatus.get(trackingTag);
        // A missing entry reads as IDLE, for example after clearFileStatus or for a tag that was
        // never set.
        return fileOp == null ? Media.FileStatus.IDLE : fileOp.getStatus();
    }

    /**
     * The last recorded operation (download or upload, with its status), or null.
     */
    public Media.FileOp getFileOperation(int trackingTag) {
        return mFileStatus.get(trackingTag);
    }

    public void setFileStatus(int trackingTag, Media.FileOp fileOp) {
        // Replaces any earlier operation for the tag. A null fileOp throws NullPointerException,
        // because ConcurrentHashMap rejects null values; clearFileStatus is the way to remove an
        // entry.
        mFileStatus.put(trackingTag, fileOp);
    }

    public void clearFileStatus(int trackingTag) {
        mFileStatus.remove(trackingTag);
    }
}
