/*
 * Runs the main screen: a navigation drawer, a content area where screen fragments are swapped, a
 * floating button that opens the now-playing panel, and badges counting new videos, new photos and
 * downloads. Other code reaches it in three ways: @Subscribe methods on the app EventBus, the
 * inner MediaSessionReceiver for local playback, badge and device-picker broadcasts, and a system
 * receiver for network changes. onResume registers all three and onPause removes them, so events
 * sent while paused are not handled here. Drawer choices replace the content fragment and push the
 * change onto the back stack. With an empty back stack, the app exits only after two back presses
 * within two seconds.
 */
package com.garlavo.divxmobile2016;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.landatix.bl.provider.DmsProvider;
import com.landatix.tools.NetworkBroadcastReceiver;
import com.garlavo.divxmobile2016.common.event.ActivityResultEvent;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.BackPressedEvent;
import com.garlavo.divxmobile2016.common.event.DownloadCounterUpdateEvent;
import com.garlavo.divxmobile2016.common.event.EnableActionBarSelectEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.LaunchSettingsEvent;
import com.garlavo.divxmobile2016.common.event.LaunchWebViewEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowCastIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.event.ToastEvent;
import com.garlavo.divxmobile2016.common.util.BitmapCache;
import com.garlavo.divxmobile2016.common.util.HockeyAppUtil;
import com.garlavo.divxmobile2016.common.util.NotificationHelper;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.WebView;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.connect.CastDiscoveryWorkaround;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.connect.DeviceActionSheet;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.NowPlayingController;
import com.garlavo.divxmobile2016.media.dms.DmsServiceConnection;
import com.garlavo.divxmobile2016.media.download.view.DownloadsTabbedFragment;
import com.garlavo.divxmobile2016.media.photo.view.MyPhotosFragment;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.video.view.MyVideosFragment;
import com.garlavo.divxmobile2016.rating.RatingsDialog;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.settings.SettingsFragment;
import com.garlavo.divxmobile2016.storage.StorageFragment;
import com.garlavo.divxmobile2016.upload.FileStatusReceiver;
import com.garlavo.divxmobile2016.vending.VendingManager;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.Set;

/**
 * Owns the drawer, toolbar, badge views and now-playing controller for the activity's lifetime.
 * Fragments call showFab and setAttachedFragment on it directly.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Width and height, in pixels, of the fixed square used by the video and photo dot badges.
     */
    private static final int NOTIF_ICON_SIZE = 58;
    /**
     * Prefix compared against the current media resource's MIME type in showFab. Any type starting
     * with it, such as "image/jpeg", hides the floating button.
     */
    private static final String IMAGE = "image";
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Registered in onResume and unregistered in onPause, with a try around the unregister call.
     */
    private NetworkBroadcastReceiver  mNetworkBroadcastReceiver;
    private CastDiscoveryWorkaround   mCastDiscoveryWorkaround;
    private DrawerLayout              mDrawer;
    private ActionBarDrawerToggle     mDrawerToggle;
    /**
     * Simple class name of the screen last opened from the drawer. It lets a second tap on the
     * same entry skip building a new fragment. onResume, onBackPressed and the home entry reset it
     * to null, so the next tap on any entry builds a fresh fragment.
     */
    private String                    mCurrentFragmentName;
    /**
     * Action bar title saved when multi-select mode starts. It is restored and cleared when the
     * mode ends.
     */
    private CharSequence              mSavedTitle;
    /**
     * True while the toolbar select layout is shown. onPause and onBackPressed read it to post an
     * event that leaves the mode.
     */
    private boolean                   mIsMultiSelectModeOn  = false;
    private ImageView                 mSponsorLogoSideMenu;
    private FrameLayout               mFabContainer;
    private NowPlayingController      mNowPlayingLayout;
    private MediaSessionReceiver      mMediaSessionReceiver;
    private FileStatusReceiver        mFileStatusReceiver;
    /**
     * Set by the first back press on an empty back stack. It is cleared by the delayed runnable
     * below, by onResume, by the floating button and by any drawer selection, so only a quick
     * second press exits.
     */
    private boolean                   mCanExitOnBackPressed;
    /**
     * Runs the reset runnable about two seconds after the first back press.
     */
    private final Handler             mCanExitOnBackPressResetHandler = new Handler();
    private final Runnable            mCanExitOnBackPressResetRunable = new Runnable() {
        @Override
        public void run() {
            mCanExitOnBackPressed = false;
        }
    };
    /**
     * Downloads badge, showing the count as text.
     */
    private TextView                  mDownloadsCounter;
    /**
     * Video badge, shown as a dot with transparent text once setBadgeCounter has run.
     */
    private TextView                  mVideosCounter;
    /**
     * Photo badge, styled the same way as the video badge.
     */
    private TextView                  mPhotosCounter;
    /**
     * Keeps EventBus register and unregister calls paired, so onResume never registers twice and
     * onPause never unregisters an object that is not registered.
     */
    private boolean                   mIsEventBusRegistered = false;
    /*
     * Reference to the currently attached fragment that should receive
     * onRequestPermissionsResult forwarded from this activity.
     */
    private Fragment                  mAttachedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // each start of the app counts towards the rate-app prompt
        if (savedInstanceState == null) {
            new RatingsDialog().incrementAppStartupCount();
        }

        // Binds the DMS provider to its service once per activity creation. The per-visibility
        // DmsServiceConnection binding is done separately in onStart and onStop.
        DmsProvider.getInstance().bindToService();

        mCastDiscoveryWorkaround = new CastDiscoveryWorkaround();

        final DivXMobileApp app = DivXMobileApp.getInstance();
        app.initMediaServices();

        mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
        mMediaSessionReceiver = new MediaSessionReceiver();
        mFileStatusReceiver = new FileStatusReceiver();

        // set the toolbar to be the action bar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // setup sponsor logo side menu image
        mSponsorLogoSideMenu = (ImageView) this.findViewById(R.id.sponsor_logo_side_menu_imageview);

        // init fab container
        mFabContainer = (FrameLayout) this.findViewById(R.id.fab_container);
        // Hidden at start. Only showFab makes it visible, and only when media is playing and no
        // other condition hides it.
        mFabContainer.setVisibility(View.GONE);
        FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening the now-playing panel cancels a pending "press again to exit", so
                    // the next back press does not close the app.
                    mCanExitOnBackPressed = false;

                    mNowPlayingLayout.show(true);
                }
            });
        }

        // nowplaying layout
        mNowPlayingLayout = (NowPlayingController) this.findViewById(R.id.now_playing_layout);
        // The now-playing controller gets the activity's fragment and loader managers because it
        // is a view and has no managers of its own.
        mNowPlayingLayout.setFragmentManager(getSupportFragmentManager());
        mNowPlayingLayout.setLoaderManager(getSupportLoaderManager());

        // setup the side menu
        mDrawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        // Links the toolbar's hamburger icon to the drawer. syncState below makes the icon match
        // the drawer's current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        NavigationView navigationView = (NavigationView) this.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // specific badge counters
        FrameLayout.LayoutParams counterParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Wrap-content, centred layout params. Only the numeric downloads badge uses them.
        counterParams.gravity = Gravity.CENTER;

        // One fixed-size square layout object, centred. The videos and photos badges both use this
        // same instance, so a change to it affects both.
        FrameLayout.LayoutParams dotCounterParams =
                new FrameLayout.LayoutParams(NOTIF_ICON_SIZE, NOTIF_ICON_SIZE);
        dotCounterParams.gravity = Gravity.CENTER;

        MenuItem downloadsMenuItem = navigationView.getMenu().findItem(R.id.nav_downloads);
        // now get its action view and set layout params
        mDownloadsCounter = (TextView) MenuItemCompat.getActionView(downloadsMenuItem);
        // The action view of each drawer item is a TextView, so the cast is required. Setting
        // text, colour and background here gives a uniform starting style before the counts are
        // applied.
        mDownloadsCounter.setLayoutParams(counterParams);
        mDownloadsCounter.setGravity(Gravity.CENTER );
        mDownloadsCounter.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mDownloadsCounter.setTextColor(Color.WHITE);
        mDownloadsCounter.setText("0");
        mDownloadsCounter.setBackgroundResource(R.drawable.badge_background);
        // Starts the badge hidden. Its text "0" parses to 0, adding 0 keeps 0, and a total of 0
        // sets visibility to GONE.
        updateBadgeCounter(mDownloadsCounter, 0);

        MenuItem videosMenuItem = navigationView.getMenu().findItem(R.id.nav_videos);
        // now get its action view and set layout params
        mVideosCounter = (TextView) MenuItemCompat.getActionView(videosMenuItem);
        // Offsets the dot badges from the end by the width gap between the downloads badge and the
        // video badge, so the dot sits in line with the numeric badge. This margin goes on the
        // shared params used by both the video and photo badges.
        dotCounterParams.setMarginEnd(mDownloadsCounter.getWidth()-mVideosCounter.getWidth());
        mVideosCounter.setLayoutParams(dotCounterParams);
        mVideosCounter.setGravity(Gravity.CENTER);
        mVideosCounter.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mVideosCounter.setTextColor(Color.WHITE);
        mVideosCounter.setText("0");
        // The text "0" is only needed so updateBadgeCounter can parse a number. setBadgeCounter
        // later turns this badge's text colour transparent, leaving just the background as a dot.
        mVideosCounter.setBackgroundResource(R.drawable.badge_background);
        updateBadgeCounter(mVideosCounter, 0 );

        MenuItem photosMenuItem = navigationView.getMenu().findItem(R.id.nav_photos);
        // now get it's action view and set layout params
        mPhotosCounter = (TextView) MenuItemCompat.getActionView(photosMenuItem);
        // Same params instance as the video badge, so the photo dot gets the same size and margin.
        mPhotosCounter.setLayoutParams(dotCounterParams);
        mPhotosCounter.setGravity(Gravity.CENTER);
        mPhotosCounter.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mPhotosCounter.setTextColor(Color.WHITE);
        mPhotosCounter.setText("0");
        mPhotosCounter.setBackgroundResource(R.drawable.badge_background);
        updateBadgeCounter(mPhotosCounter, 0 );

        // launch home fragment
        this.getSupportFragmentManager().beginTransaction().
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
            replace(R.id.content_main, new MainFragment()).
            commit();
    }

    @Override
    protected void onStart() {
        // Binds in onStart and unbinds in onStop, so the service stays bound only while the
        // activity is visible.
        super.onStart();

        // ensure it's bound to this activity during the activity lifecycle
        DmsServiceConnection.getInstance().bindService(DivXMobileApp.getContext());
    }

    @Override
    protected void onStop() {
        // unbind from the dms service
        DmsServiceConnection.getInstance().unbindService(DivXMobileApp.getContext());

        // The unbind happens before super.onStop.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the toggle reference, removes every DMS media item from the database, and cancels
        // the now-playing notification, so nothing from this session remains after the activity is
        // gone.
        mDrawerToggle = null;

        // clear all media items
        MediaDbHelper.getInstance().clearAllDmsMediaItems();

        // cancel any outstanding notifications
        NotificationHelper.getNotificationManager().cancel(NowPlayingController.NOTIFICATION_ID);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Add hockey app crash manager
        HockeyAppUtil.setCheckForCrashesEnabled(ConfigManager.getInstance().getConfigModel().isHockeyAppEnabled());
        // The crash check runs only if the config model enables it. It runs on every resume, not
        // once per launch.
        HockeyAppUtil.checkForCrashes(this);

        // Coming back to the foreground forgets the last drawer screen and any half-done
        // double-back exit.
        mCurrentFragmentName = null;
        mCanExitOnBackPressed = false;

        // start the cast discovery workaround
        mCastDiscoveryWorkaround.startDiscovery();

        // register to receive network change event
        final IntentFilter intentFilter = new IntentFilter();
        // Receives both general connectivity changes and Wi-Fi network state changes through the
        // same receiver.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mNetworkBroadcastReceiver, intentFilter);

        // register to receive broadcasts from playback
        final IntentFilter filter =
                new IntentFilter(LocalBroadcaster.ACTION_BROADCAST);
        // One local filter carries four categories. A matching broadcast may carry several of
        // them, and MediaSessionReceiver handles each one it recognises.
        filter.addCategory(LocalBroadcaster.CATEGORY_PLAYSTATE);
        filter.addCategory(LocalBroadcaster.CATEGORY_NOWPLAYING);
        filter.addCategory(LocalBroadcaster.CATEGORY_BADGES);
        filter.addCategory(LocalBroadcaster.CATEGORY_DEVICES);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMediaSessionReceiver, filter);

        // register to receive file status broadcasts
        final IntentFilter fileStatusfilter =
                new IntentFilter("action.filestatus.broadcast");
        // A default category is added to the file status filter, so these broadcasts are matched
        // with it.
        fileStatusfilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mFileStatusReceiver, fileStatusfilter);

        // register for otto events
        if (!mIsEventBusRegistered) {
            EventBus.getInstance().register(this);
            mIsEventBusRegistered = true;
        }

        // register for now layout events
        mNowPlayingLayout.register();
        // cancel the nowplaying notification if there were any outstanding
        NotificationHelper.getNotificationManager().cancel(NowPlayingController.NOTIFICATION_ID);

        // logo
        if (mSponsorLogoSideMenu != null) {
            // Loads the side-menu sponsor logo from the configured URL. The bundled logo is shown
            // until the load finishes.
            Picasso.with(this)
                    .load(ConfigManager.getSponsorLogoSideMenuUrl())
                    .placeholder(R.drawable.divx_logo)
                    .into(mSponsorLogoSideMenu);
        }

        // check pending downloads counter
        refreshMediaBadges();
    }

    /**
     * Reads the stored counts of new videos, new photos and downloads. It applies each count to
     * its badge and sets the hamburger icon to the badged version when their sum is positive.
     * Example: 2 videos, 0 photos and 1 download show the video dot and a "1" download badge, and
     * the sum of 3 selects the badged drawer icon.
     */
    private void refreshMediaBadges() {
        int videoCount = AppPrefs.getNewVideoCount();
        setBadgeCounter(mVideosCounter, videoCount, false);

        int photosCount = AppPrefs.getNewPhotoCount();
        setBadgeCounter(mPhotosCounter, photosCount, false);

        // update download count
        int downloadCount = AppPrefs.getDownloadedMediaCount();
        setBadgeCounter(mDownloadsCounter, downloadCount, true);

        updateBadgeOnDrawerIcon(videoCount + photosCount + downloadCount);
    }

    @Override
    protected void onPause() {
        // Catches a runtime exception from unregisterReceiver, such as when the receiver is not
        // registered, and logs it instead of crashing the pause.
        try {
            unregisterReceiver(mNetworkBroadcastReceiver);
        } catch (RuntimeException ex) {
            Log.e(TAG, "onPause: caught exception: ", ex);
        }

        // Posts the now-playing notification while the activity is hidden and playback is active,
        // paused or buffering. onResume cancels it.
        if (SessionManager.getInstance().isPlayStatePlaying() ||
                SessionManager.getInstance().isPlayStatePaused() ||
                SessionManager.getInstance().isPlayStateBuffering()) {
            mNowPlayingLayout.showNotification();
        }

        // stop the workaround
        mCastDiscoveryWorkaround.stopDiscovery();

        // hide the now playing layout
        mNowPlayingLayout.show(false);
        // unregister for video events
        mNowPlayingLayout.unregister();

        // leave multi select mode
        if (mIsMultiSelectModeOn) {
            // Posted while this activity is still registered on the bus, before the unregister
            // below, so its own subscriber can restore the toolbar and unlock the drawer.
            EventBus.getInstance().post(new EnableActionBarSelectEvent(false));
        }

        // unregister for event bus
        if (mIsEventBusRegistered) {
            EventBus.getInstance().unregister(this);
            mIsEventBusRegistered = false;
        }

        // unregister for broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMediaSessionReceiver);

        // unregister file status broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFileStatusReceiver);

        // super.onPause runs last, after every receiver and bus registration is removed.
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back presses close an open drawer first. With fragments on the back stack, they pop one
        // entry. With an empty stack, they need a second press within two seconds.
        Log.d(TAG, "onBackPressed() backstack count is " + getSupportFragmentManager().getBackStackEntryCount() + " and mCanExitOnBackPressed is " + mCanExitOnBackPressed);

        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        // The drawer is looked up again here instead of using the mDrawer field.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Any back navigation forgets the last drawer screen, so choosing that entry again
            // after going back builds it anew.
            mCurrentFragmentName = null;

            // if there aren't any fragments in the back stack, a double tap has to occur to exit the app
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Example: the first press sets the flag and shows the toast. A second press
                // within 2000 ms finds the flag true, posts BackPressedEvent and finishes through
                // the default handler. A press after the reset runnable has fired starts the cycle
                // again.
                if (mCanExitOnBackPressed) {
                    if (!isFinishing()) {
                        EventBus.getInstance().post(new BackPressedEvent());
                        super.onBackPressed();
                    }
                } else {
                    mCanExitOnBackPressed = true;
                    Toast.makeText(MainActivity.this, R.string.toast_message_press_again_to_exit, Toast.LENGTH_SHORT).show();
                    // The reset runs 2000 ms later, which sets how long the second press is
                    // accepted.
                    mCanExitOnBackPressResetHandler.postDelayed(mCanExitOnBackPressResetRunable, 2000);
                }
            } else {
                if (!isFinishing()) {
                    if (mIsMultiSelectModeOn) {
                        // Leaves multi-select before popping, so the toolbar title, hamburger
                        // indicator and drawer lock are restored before the previous screen
                        // appears.
                        EventBus.getInstance().post(new EnableActionBarSelectEvent(false));
                    }
                    // Subscribers get BackPressedEvent before the default back handling pops the
                    // stack.
                    EventBus.getInstance().post(new BackPressedEvent());
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory() called ");
        // Drops the content background drawable and clears both image memory caches, so bitmaps
        // can be collected under memory pressure.
        super.onLowMemory();

        // clear any cached images
        this.findViewById(R.id.content_main).setBackground(null);
        BitmapCache.getInstance().clearMemoryCache();
        // destroy image cache
        DivXMobileApp.clearMemCache();
    }

    /**
     * Handles each drawer item and then always closes the drawer and returns true, except when a
     * permission check fails. In that case it returns true early and leaves the drawer open while
     * the permission flow runs.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Any drawer choice cancels a pending double-back exit.
        mCanExitOnBackPressed = false;

        FragmentManager mgr = getSupportFragmentManager();
        Fragment fragment = null;
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_home:
                mCurrentFragmentName = null;
                // Home builds no fragment. It pops every back stack entry, which leaves the home
                // fragment placed in onCreate as the bottom screen.
                int count = mgr.getBackStackEntryCount();
                if (count > 0) {
                    mgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Do not create a fragment, simply clear the back stack
                break;
            case R.id.nav_downloads:
                if (!Permissions.hasExternalStoragePermission(this, Permissions.RationaleType.DIALOG)) {
                    return true;
                }
                // clear notification badge counter
                setBadgeCounter(mDownloadsCounter, 0, true);
                // Clears the stored download count so refreshMediaBadges keeps the badge hidden
                // later.
                AppPrefs.clearDownloadMediaCount();
                // Parses the "0" just written, adds 0 and leaves the badge hidden.
                updateBadgeCounter(mDownloadsCounter, 0);

                // Example: tapping Downloads twice in a row builds the fragment the first time.
                // The second time the stored name matches, fragment stays null, and only the
                // drawer closes.
                if (mCurrentFragmentName == null || !mCurrentFragmentName.equals(DownloadsTabbedFragment.class.getSimpleName())) {
                    mCurrentFragmentName = DownloadsTabbedFragment.class.getSimpleName();
                    fragment = new DownloadsTabbedFragment();
                }
                break;
            case R.id.nav_videos:
                // Opening any of the media screens first needs external storage permission. A
                // dialog rationale is used when the permission is missing.
                if (!Permissions.hasExternalStoragePermission(this, Permissions.RationaleType.DIALOG)) {
                    return true;
                }
                // clear notification badge counter
                setBadgeCounter(mVideosCounter, 0, false);
                // The stored count is cleared before the drawer icon is recomputed, so
                // getNewMediaCount already sees zero for videos.
                AppPrefs.clearNewVideoCount();
                // update drawer
                updateBadgeOnDrawerIcon(getNewMediaCount());

                if (mCurrentFragmentName == null || !mCurrentFragmentName.equals(MyVideosFragment.class.getSimpleName())) {
                    mCurrentFragmentName = MyVideosFragment.class.getSimpleName();
                    fragment = new MyVideosFragment();
                }
                break;
            case R.id.nav_photos:
                // Same order as the videos entry: permission check, clear the dot and stored
                // count, refresh the drawer icon, then build the fragment if it changed.
                if (!Permissions.hasExternalStoragePermission(this, Permissions.RationaleType.DIALOG)) {
                    return true;
                }
                // clear notification badge counter
                setBadgeCounter(mPhotosCounter, 0, false);
                AppPrefs.clearNewPhotoCount();
                // update drawer icon
                updateBadgeOnDrawerIcon(getNewMediaCount());

                if (mCurrentFragmentName == null || !mCurrentFragmentName.equals(MyPhotosFragment.class.getSimpleName())) {
                    mCurrentFragmentName = MyPhotosFragment.class.getSimpleName();
                    fragment = new MyPhotosFragment();
                }
                break;
            case R.id.nav_cloud_storage:
                // Cloud storage needs the account permission instead of storage permission.
                if (!Permissions.hasGetAccountPermission(this)) {
                    return true;
                }
                if (mCurrentFragmentName == null || !mCurrentFragmentName.equals(StorageFragment.class.getSimpleName())) {
                    mCurrentFragmentName = StorageFragment.class.getSimpleName();
                    fragment = new StorageFragment();
                }
                break;
            // Settings needs no permission check.
            case R.id.nav_settings:
                if (mCurrentFragmentName == null || !mCurrentFragmentName.equals(SettingsFragment.class.getSimpleName())) {
                    mCurrentFragmentName = SettingsFragment.class.getSimpleName();
                    fragment = new SettingsFragment();
                }
                break;
        }

        // only replace when the selected fragment differs from the one currently in view
        if (fragment != null && !isFinishing()) {
            // The transaction is added to the back stack, so back returns to the previous screen
            // and the back stack count rises above zero.
            try {
                mgr.beginTransaction().
                        setCustomAnimations(
                                R.anim.scale_fade_in, R.anim.fade_out,
                                R.anim.scale_fade_in, R.anim.fade_out).
                        replace(R.id.content_main, fragment).
                        addToBackStack(null).
                        commit();
            } catch (IllegalStateException ex) {
                // commit throws IllegalStateException when called after the activity state is
                // saved. Here it is logged and the screen stays as it was.
                Log.e(TAG, "onNavigationItemSelected: caught exception: " + ex.getMessage());
            }
        }

        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Each event adds exactly one to the stored download count and shows the new total. Example: a
     * stored count of 2 becomes 3, and the badge reads "3".
     */
    @Subscribe
    public void downloadCounterUpdateEvent(DownloadCounterUpdateEvent event) {
        // track the download count
        AppPrefs.addNewDownloadMediaCount(1);
        // update badge
        setBadgeCounter(mDownloadsCounter, AppPrefs.getDownloadedMediaCount(), true);
    }

    /**
     * Ignored when there is no support action bar.
     */
    @Subscribe
    public void setActionBarTitleEvent(SetActionBarTitleEvent event) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(event.getTitle());
        }
    }

    @Subscribe
    public void ActivityResultEvent(ActivityResultEvent event) {
    }

    /**
     * When enabled with an action bar present, it saves the title, hides the title and hamburger
     * indicator, shows the select layout and locks the drawer closed. Any other event, including
     * an enable event with no action bar, restores the saved title, indicator, layout visibility,
     * drawer icon and drawer lock.
     */
    @Subscribe
    public void enableActionBarSelectEvent(EnableActionBarSelectEvent event) {
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.toolbar_select_layout);
        ActionBar actionBar = this.getSupportActionBar();
        if (event.isEnabled() && actionBar != null) {
            mSavedTitle = actionBar.getTitle();
            // hide the title and the drawer indicator
            actionBar.setTitle(null);
            // The toggle has to exist here. onDestroy sets it to null, so this handler relies on
            // events arriving only between onResume and onPause.
            mDrawerToggle.setDrawerIndicatorEnabled(false);

            layout.setVisibility(View.VISIBLE);
            mIsMultiSelectModeOn = true;

            // lock drawer
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // If enable never ran, mSavedTitle is null and the title is set to null.
            if (actionBar != null) {
                actionBar.setTitle(mSavedTitle);
            }
            mIsMultiSelectModeOn = false;

            mSavedTitle = null;
            mDrawerToggle.setDrawerIndicatorEnabled(true);

            layout.setVisibility(View.GONE);

            // refresh the hamburger menu icon
            updateBadgeOnDrawerIcon(getNewMediaCount());
            // unlock drawer
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Sum of the stored new-video and new-photo counts. Downloads are not included.
     */
    private int getNewMediaCount() {
        return AppPrefs.getNewVideoCount() + AppPrefs.getNewPhotoCount();
    }

    /**
     * Only LENGTH_LONG gives a long toast. Any other value, including custom durations, falls back
     * to LENGTH_SHORT.
     */
    @Subscribe
    public void toastEvent(ToastEvent event) {
        int length = Toast.LENGTH_SHORT;
        if (event.getLength() == Toast.LENGTH_LONG) {
            length = Toast.LENGTH_LONG;
        }
        Toast.makeText(this, event.getMessage(), length).show();
    }

    /**
     * Anchors a long snackbar to the floating button view. Its colours come from the app's
     * resources and its message wraps to at most two lines.
     */
    @Subscribe
    public void snackbarEvent(SnackbarEvent event) {
        FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.fab);
        Snackbar snackbar =
                Snackbar.make(fab, event.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
        // Color.parseColor throws IllegalArgumentException if the resource string is not a
        // parseable colour.
        snackbar.getView().setBackgroundColor(Color.parseColor(MainActivity.this.getString(R.string.snackbar_background)));
        TextView textview = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // The snackbar text view is looked up by the design library's id, and styled only when it
        // is found.
        if (textview != null) {
            textview.setTextColor(Color.WHITE);
            textview.setMaxLines(2);
        }
        snackbar.show();
    }

    /**
     * The change goes through runOnUiThread because the event may be posted from a background
     * thread. On the UI thread it runs at once.
     */
    @Subscribe
    public void progressIndicatorEvent(ShowProgressIndicatorEvent event) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progress = (ProgressBar) MainActivity.this.findViewById(R.id.app_bar_progress);
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Mirror of the show handler, hiding the same app bar progress bar.
     */
    @Subscribe
    public void hideProgressIndicatorEvent(HideProgressIndicatorEvent event) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progress = (ProgressBar) MainActivity.this.findViewById(R.id.app_bar_progress);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * States are checked in a fixed order: off, then casting, then on. An event matching none
     * leaves the icon unchanged, and a null event is ignored. setCastMenuItemIcon is inherited
     * from BaseActivity.
     */
    @Subscribe
    public void showCastIndicatorEvent(ShowCastIndicatorEvent event) {
        if (event != null) {
            if (event.isOff()) {
                setCastMenuItemIcon(R.drawable.ic_cast_white_36dp);
            } else if (event.isCasting()) {
                setCastMenuItemIcon(R.drawable.action_casting);
            } else if (event.isOn()) {
                setCastMenuItemIcon(R.drawable.ic_cast_connected_white_36dp);
            }
        }
    }

    @Subscribe
    public void alertDialogEvent(AlertDialogEvent event) {
        int icon = event.getIconResId();
        // An icon id of -1 stands for "none given" and falls back to the system error icon.
        if (icon == -1) {
            icon = android.R.drawable.stat_notify_error;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(icon).setTitle(event.getTitle()).setMessage(event.getMessage());
        // Media server errors cannot be dismissed by tapping outside. Their OK button pops the
        // whole back stack, returning to the home screen.
        if (event.isFromMediaServer()) {
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FragmentManager manager = MainActivity.this.getSupportFragmentManager();
                    manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        } else {
            builder.setNegativeButton(R.string.button_dismiss, null);
        }

        // When a URL is given, the positive button opens it in the in-app web view, labelled with
        // the event text or the default help label. The setNegativeButton call chained after it
        // replaces the negative button set above, so in this case the negative button is Cancel
        // and only closes the dialog.
        if (event.getUrlOnButton() != null) {
            final String url = event.getUrlOnButton();
            builder.setPositiveButton(event.getButtonText() != null ? event.getButtonText() : getString(R.string.button_help),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.launchWebViewEvent(new LaunchWebViewEvent(url));
                    }
                }).setNegativeButton(R.string.button_cancel, null);
        }
        // create the alert dialog and show it
        builder.create().show();
    }

    /**
     * Opens settings with the same animations and back stack behaviour as the drawer entry. It
     * does not update mCurrentFragmentName, so a later drawer tap on Settings still builds another
     * one.
     */
    @Subscribe
    public void launchSettingsEvent(LaunchSettingsEvent event) {
        SettingsFragment settings = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().
                setCustomAnimations(
                        R.anim.scale_fade_in, R.anim.fade_out,
                        R.anim.scale_fade_in, R.anim.fade_out).
                replace(R.id.content_main, settings).
                addToBackStack(null).
                commit();
    }

    @Subscribe
    public void launchWebViewEvent(final LaunchWebViewEvent event) {
        // The web view fragment is created here and given its URL through a runnable passed to
        // Util.runOnUiThread after the transaction is committed.
        final WebView webView = new WebView();
        getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.cast_button_scale_in, R.anim.cast_button_scale_out).
                replace(R.id.content_main, webView).
                addToBackStack(null).
                commit();

        // load the url on the ui thread
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(event.getUrl());
            }
        });
    }

    /**
     * Decides whether the floating button is shown. The first matching rule wins: a connected
     * device with the "Roku" service hides it, then image media hides it, then it shows only when
     * asked and the playback carousel is inactive. Example: show(true) while a photo resource is
     * current still hides the button.
     */
    public void showFab(boolean show) {
        // The container is looked up again if it is not yet set.
        if (mFabContainer == null) {
            mFabContainer = (FrameLayout) this.findViewById(R.id.fab_container);
        }
        // getConnectedDevice is dereferenced only after isConnected is true.
        if (ConnectManager.getInstance().isConnected() && ConnectManager.getInstance().getConnectedDevice().getServiceByName("Roku") != null) {
            mFabContainer.setVisibility(View.GONE);
        } else if (SessionManager.getInstance().getMediaResource() != null && SessionManager.getInstance().getMediaResource().getMimeType().startsWith(IMAGE)) {
            mFabContainer.setVisibility(View.GONE);
        } else if (show && !DivXMobileApp.getInstance().isPlaybackCarouselActive()) {
            mFabContainer.setVisibility(View.VISIBLE);
        } else {
            mFabContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

        // Pass on the activity result to the helper for handling
        if (!VendingManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
            // Forward event to fragment classes
            EventBus.getInstance().post(new ActivityResultEvent(requestCode, resultCode, data));

            // The result goes either to the vending helper alone or to bus subscribers and the
            // default handling. When the vending manager reports it handled the request, nothing
            // else sees the result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Up to two fragments receive a permission result. The attached fragment gets it only if it is
     * a MainFragment. The fragment currently in the content area gets it only if it differs from
     * the attached one, so one fragment never receives it twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forward the result to the attached fragment if it is known to handle it
        if (null != mAttachedFragment) {
            // The home screen (MainFragment) receives permission results even while another
            // screen is shown over it.
            if (mAttachedFragment instanceof MainFragment) {
                // Notify that results are available
                mAttachedFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // and to the screen shown, which may be the one that asked (settings' cloud storage entry)
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (null != shown && shown != mAttachedFragment) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sets the fragment that onRequestPermissionsResult checks first. Passing null turns that path
     * off.
     */
    public void setAttachedFragment(Fragment attachedFragment) {
        mAttachedFragment = attachedFragment;
    }

    /**
     * Downloads show the number and hide at zero. Videos and photos only toggle visibility and
     * make the text transparent, so they look like a dot whatever their text says. Example: a
     * count of 4 for videos shows a dot, and 0 hides it.
     */
    private void setBadgeCounter(TextView counterView, int counter, boolean isFromDownloads) {
        if (isFromDownloads) {
            // downloads show the count as text
            counterView.setText(String.valueOf(counter));
            counterView.setVisibility(counter > 0 ? View.VISIBLE : View.GONE);
        } else {
            // The text is left unchanged here, which keeps updateBadgeCounter's parse of the old
            // text working.
            counterView.setVisibility(counter > 0 ? View.VISIBLE : View.GONE);
            counterView.setTextColor(
                    ContextCompat.getColor(this,android.R.color.transparent));
        }
    }
    /**
     * Adds value to the number currently shown as the badge text, writes back the new total, and
     * hides the badge when the total is zero or less. Example: text "3" with value 2 becomes "5"
     * and stays visible. Empty text skips the update entirely.
     */
    private void updateBadgeCounter(TextView badge, int value) {
        if ( badge.getText().length() > 0 ) {
            // The text is expected to be a plain decimal integer. Integer.valueOf throws
            // NumberFormatException otherwise.
            int total = Integer.valueOf((String) badge.getText());
            total += value;
            badge.setText(String.valueOf(total));
            badge.setVisibility( total > 0 ? View.VISIBLE : View.GONE );
        }
    }

    private void updateBadgeOnDrawerIcon(int value) {
        // try to grab the toolbar where the drawer icon resides
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // Swaps the whole navigation icon between the plain and badged drawables when the toolbar
        // is present, since the menu icon has no separate badge view.
        if (toolbar != null) {
            // Set the drawable to be the actual drawer toggle icon
            toolbar.setNavigationIcon(value > 0 ? R.drawable.ic_menu_white_with_badge_24dp : R.drawable.ic_menu_white_24dp);
        }
    }

    /**
     * This class reacts to Intents with action ACTION_BROADCAST.<br>
     * The Intents have categories CATEGORY_PLAYSTATE, CATEGORY_NOWPLAYING, CATEGORY_BADGES
     * and CATEGORY_DEVICES, each handled by its own method.
     */
    private class MediaSessionReceiver extends BroadcastReceiver {

        /**
         * Dispatches the broadcast to the handler of each of its categories
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the activity is going away. Touching views then would
            // act on a dying activity, so they are dropped.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");

            if (intent == null) {
                return;
            }

            try {
                Set<String> categories = intent.getCategories();
                // Intents without categories are logged and ignored, because every handler is
                // chosen by category.
                if (categories == null) {
                    Log.e(TAG, "MediaSessionReceiver.onReceive: intent categories can't be null");
                } else {
                    // Each recognised category on one intent is handled in turn. For example, an
                    // intent carrying both play state and badges updates the floating button and
                    // then refreshes the badges.
                    for (String category : intent.getCategories()) {
                        if (LocalBroadcaster.CATEGORY_PLAYSTATE.equals(category)) {
                            handleCategoryPlayState(intent);
                        } else if (LocalBroadcaster.CATEGORY_NOWPLAYING.equals(category)) {
                            handleCategoryNowPlaying(intent);
                        } else if (LocalBroadcaster.CATEGORY_BADGES.equals(category)) {
                            handleCategoryBadges(intent);
                        } else if (LocalBroadcaster.CATEGORY_DEVICES.equals(category)) {
                            handleCategoryDevices(intent);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception from a handler is logged here instead of crashing the receiver.
                Log.e(TAG, "MediaSessionReceiver.onReceive: caught exception: ", ex);
            }
        }

        private void handleCategoryPlayState(Intent intent) {
            Log.d(TAG, "handleCategoryPlayState() called with: intent = [" + intent + "]");
            SessionManager.PlayStateStatus status = (SessionManager.PlayStateStatus) intent.getSerializableExtra(LocalBroadcaster.EXTRA_PLAYSTATE_STATUS);
            // Buffering, playing and paused ask for the floating button, and finished asks to hide
            // it. Any other status, or a missing extra, changes nothing. showFab can still hide
            // the button for its own reasons.
            if (status != null) {
                switch (status) {
                    case BUFFERING:
                        showFab(true);
                        break;
                    case PLAYING:
                        showFab(true);
                        break;
                    case PAUSED:
                        showFab(true);
                        break;
                    case FINISHED:
                        showFab(false);
                        break;
                }
            }
        }

        private void handleCategoryNowPlaying(Intent intent) {
            Log.d(TAG, "handleCategoryNowPlaying() called with: intent = [" + intent + "]");
            // A missing extra counts as false, which hides the floating button.
            boolean showFab = intent.getBooleanExtra(LocalBroadcaster.EXTRA_SHOW_NOWPLAYING_FAB, false);
            showFab(showFab);
        }

        private void handleCategoryBadges(Intent intent) {
            Log.d(TAG, "handleCategoryBadges() called with: intent = [" + intent + "]");
            boolean refreshBadges = intent.getBooleanExtra(LocalBroadcaster.EXTRA_REFRESH_BADGES, false);
            // Badges reload from stored counts only when the flag is set.
            if (refreshBadges) {
                refreshMediaBadges();
            }
        }

        private void handleCategoryDevices(Intent intent) {
            ConnectManager.DevicePickerType pickerType =
                    (ConnectManager.DevicePickerType) intent.getSerializableExtra(LocalBroadcaster.EXTRA_DEVICE_PICKER);
            // Only the action-sheet picker type is handled here. Other types or a missing extra
            // are ignored.
            if (pickerType != null && pickerType == ConnectManager.DevicePickerType.ACTION_SHEET) {
                // don't show the action sheet when the activity is going away
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                DeviceActionSheet devicePicker = new DeviceActionSheet(MainActivity.this);
                devicePicker.setOnItemClickListener(new DeviceActionSheet.OnItemClickListener() {
                    @Override
                    public void onItemClicked(ConnectableDevice device) {
                        // Picking a device in the sheet starts a connection through the shared
                        // ConnectManager.
                        ConnectManager.getInstance().connectToDevice(device);
                    }
                });
                devicePicker.show();
            }
        }

    }
}
