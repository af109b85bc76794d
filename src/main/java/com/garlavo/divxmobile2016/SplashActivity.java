/*
 * Shows a splash screen while the app configuration is checked, then either opens MainActivity or
 * blocks the app with an alert. onCreate loads the splash image and registers the activity as
 * ConfigManager's delegate, and onResume asks ConfigManager to start its sync scheduler. When the
 * scheduler starts, this class waits for the delegate callbacks configFileDidLoad or
 * configFileLoadError. When it was already running, startSyncScheduler acts on the cached config
 * itself. Each path ends either in transitionToHomeScreen, which posts a delayed launch on
 * mTransitionHandler, or in a non-cancelable alert whose button exits; onPause cancels any pending
 * launch and releases the splash bitmap.
 */
package com.garlavo.divxmobile2016;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.util.HockeyAppUtil;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.config.ConfigModel;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity implements ConfigManager.Delegate {

    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * onLowMemory and onPause check get() for null before clearing the image.
     */
    private WeakReference<ImageView> mSplashImage;

    /**
     * Created with the activity on the main thread, so the posted launch runs on the UI thread.
     */
    private final Handler mTransitionHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mSplashImage = new WeakReference<>((ImageView) findViewById(R.id.splash_image));
        // NO_STORE keeps the decoded splash out of Picasso's memory cache, since the bitmap is
        // dropped again on pause and low memory.
        Picasso.with(this)
                .load(R.drawable.divxmobile_splash)
                .fit()
                .centerCrop()
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(mSplashImage.get());

        ConfigManager.getInstance().setDelegate(this);

    }

    /**
     * Runs on every onResume. A false result is taken to mean the scheduler is already running, so
     * the cached config model is used at once instead of a callback.
     */
    private void startSyncScheduler() {
        Log.d(TAG, "startSyncScheduler() called");
        boolean success = ConfigManager.getInstance().startSyncScheduler();
        if (!success) {
            Log.d(TAG, "config sync scheduler is already running, checking if app is disabled...");
            ConfigModel config = ConfigManager.getInstance().getConfigModel();
            if (config.isDisableApp()) {
                Log.d(TAG, "application is disabled by config file.");
                showAppNotAvailableAlert(config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bestPracticesExit();
                    }
                });
            } else {
                Log.d(TAG, "application not disabled");
                // 100 ms applies when the full splash ran within the last 300000 ms. For example,
                // a last splash at T and a resume at T+120000 gives 100 ms. A resume at T+400000
                // with a 3 second sponsor duration gives 3000 ms.
                int delay = 100;
                long currTimeMillis = System.currentTimeMillis();
                long lastSplashTimeMillis = ConfigManager.getInstance().getLastSplashTimeMillis();
                // repeat the full splash sequence only if the last one was more than 5 minutes ago
                if (currTimeMillis - lastSplashTimeMillis > 300000L) {
                    delay = config.getSponsorLogoLaunchScreenDurationInSeconds() * 1000;
                    // Recording the time here is what sends a resume within the next five minutes
                    // down the 100 ms path.
                    ConfigManager.getInstance().setLastSplashTimeMillis(currTimeMillis);
                    if (config.isSponsorLogoLaunchScreenEnabled()) {
                        showSponsorLogo();
                    } else {
                        Log.d(TAG, "show sponsor logo is disabled.");
                    }
                }
                Log.d(TAG, "transitioning to home screen in " + delay + " (ms)");
                transitionToHomeScreen(delay);
            }
        }

    }



    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory: ");
        super.onLowMemory();

        if (mSplashImage != null && mSplashImage.get() != null) {
            mSplashImage.get().setImageBitmap(null);
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();

        // Use HockeyApp to handle Crash reports
        HockeyAppUtil.checkForCrashes(this);

        // Send Screen View Analytics
        Tracking.sendScreenName("android-splash");

        startSyncScheduler();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: ");
        // Detaches this activity from ConfigManager while it is paused.
        ConfigManager.getInstance().setDelegate(null);
        // A pending transition is dropped here; onResume schedules it again.
        mTransitionHandler.removeCallbacksAndMessages(null);
        if (mSplashImage != null && mSplashImage.get() != null) {
            mSplashImage.get().setImageBitmap(null);
        }
        DivXMobileApp.clearMemCache();
        super.onPause();
    }

    @Override
    public void configFileDidLoad(ConfigModel configModel) {
        Log.d(TAG, "configFileDidLoad() called with: configModel = [" + configModel + "]");
        // The sponsor logo is shown only when the app is enabled; a disabled app gets just the
        // alert and no launch is scheduled.
        if (!configModel.isDisableApp() && configModel.isSponsorLogoLaunchScreenEnabled()) {
            showSponsorLogo();
        }
        if (configModel.isDisableApp()) {
            final ConfigModel configModelForAlert = configModel;
            showAppNotAvailableAlert(configModelForAlert, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bestPracticesExit();
                }
            });
        } else {
            // Unlike the cached-config path, this always waits the full sponsor duration (5 s
            // gives 5000 ms) and leaves the last splash time unchanged.
            transitionToHomeScreen(configModel.getSponsorLogoLaunchScreenDurationInSeconds() * 1000);
        }
    }

    @Override
    public void configFileLoadError(ConfigModel recycledConfigModel) {
        Log.i(TAG, "configFileLoadError: ");
        // The recycled config supplies only the delay here; its disable flag and sponsor setting
        // are not checked.
        transitionToHomeScreen(recycledConfigModel.getSponsorLogoLaunchScreenDurationInSeconds() * 1000);
    }

    void showSponsorLogo() {
        Log.i(TAG, "showSponsorLogo: ");
        // Loads the logo from a raw resource into the sponsor view of the splash layout.
        ImageView premiumSponsor = (ImageView)findViewById(R.id.premium_sponsor_imageview);
        Picasso.with(this)
        .load(R.raw.sponsor_logo_app_splash)
        .into(premiumSponsor);
    }

    /**
     * The dialog cannot be cancelled, so the dismiss button is the only way out; both callers pass
     * a listener that calls bestPracticesExit.
     */
    void showAppNotAvailableAlert(ConfigModel configModel, DialogInterface.OnClickListener onDismiss) {
        Log.i(TAG, "showAppNotAvailableAlert: ");
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.stat_notify_error)
                .setTitle(getString(R.string.dialog_title_system_alert))
                .setMessage(configModel.getDisableAppMessage())
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_dismiss), onDismiss)
                .create().show();
    }

    void transitionToHomeScreen(int wait) {
        Log.i(TAG, "transitionToHomeScreen: ");
        // The post fires after wait ms unless onPause cancels it first.
        mTransitionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK starts MainActivity as the root of a fresh
                // task, so back never returns to the splash.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                // Called right after startActivity so the fade replaces the default transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }, wait);
    }

    /**
     * finish ends the splash, and moveTaskToBack(true) sends the task to the background even when
     * this activity is not its root.
     */
    void bestPracticesExit() {
        Log.i(TAG, "bestPracticesExit: ");
        finish();
        moveTaskToBack(true);
    }


}
