package com.garlavo.divxmobile2016;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.landatix.bl.provider.DmsProvider;
import com.landatix.bl.provider.DmsVideosUploader;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.config.ConfigServer;

/**
 * Starts the app as a phone does: the config stand-in (stubs/config, served on port 80 for
 * cdn.app-vendor.example, which src/test/resources/hosts points here) is up, SplashActivity is
 * launched from the launcher intent, ConfigManager fetches the config, the splash delay passes on
 * Robolectric's clock and MainActivity is started from SplashActivity's own intent, its home shown.
 * Use it as a rule: {@code @Rule public final AppStart mStart = new AppStart();}
 */
public class AppStart extends ExternalResource {

    /** where ConfigManager fetches the config, under the built-in serverBaseUrl */
    public static final String CONFIG_PATH = "config/android/DivXMobileConfig_1.1.json";
    /** the stand-in's data folder */
    public static final File CONFIG_FOLDER = new File("stubs/config");

    private static final long TIMEOUT_MILLIS = 10000;

    private ConfigServer mServer;
    private ActivityController<SplashActivity> mSplash;
    private ActivityController<MainActivity> mMain;

    @Override
    protected void before() throws Throwable {
        // ConfigManager is a process-wide singleton: each start gets a fresh one, as a new process would.
        Field instance = ConfigManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        ConfigManager previous = (ConfigManager) instance.get(null);
        if (previous != null) {
            previous.stopSyncScheduler();
            instance.set(null, null);
        }
        // So are the media-server, session and connection singletons: each start discovers its
        // servers afresh, binds the new app's services and starts unconnected.
        for (Class<?> singleton : new Class<?>[]{DmsProvider.class, DmsVideosUploader.class, SessionManager.class, ConnectManager.class}) {
            Field field = singleton.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // and the media database helper opens the new app's database
        Field db = MediaDbHelper.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        mServer = new ConfigServer(CONFIG_FOLDER, "/media").start(80);
    }

    @Override
    protected void after() {
        // The app is closed as on a phone, so what its screens started (discovery, receivers,
        // bindings) stops before the next test.
        close(mMain);
        close(mSplash);
        if (mMain != null) {
            // MainActivity started the app's media services: the process ends, their bus
            // registration with it (the next test's app registers them again).
            SessionManager.getInstance().unregister();
        }
        stopConfigServer();
        ConfigManager.getInstance().stopSyncScheduler();
    }

    /** the config stand-in, e.g. to serve another file at {@link #CONFIG_PATH} */
    public ConfigServer configServer() {
        return mServer;
    }

    /** the config server can't be reached from now on */
    public void stopConfigServer() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
    }

    /** launches SplashActivity from the launcher intent (created, started, resumed) */
    public ActivityController<SplashActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (launcher == null) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        mSplash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        return mSplash;
    }

    /**
     * Lets the main thread run on Robolectric's clock, 100 ms a step, until done says so (the
     * config fetch runs on other threads meanwhile); false when it does not within 10 s.
     */
    public boolean runMainUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /**
     * Runs the main thread until SplashActivity starts an activity (the config loaded and the delay
     * passed); returns that intent, or null when it starts none within 10 s.
     */
    public Intent awaitNextActivity() throws InterruptedException {
        final Intent[] next = new Intent[1];
        runMainUntil(() -> (next[0] = shadowOf(mSplash.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The whole start: launch, config, delay, MainActivity set up from SplashActivity's intent with
     * its home fragment shown. Returns MainActivity's controller for the job test to go on with.
     */
    public ActivityController<MainActivity> toHome() throws InterruptedException {
        launch();
        Intent main = awaitNextActivity();
        if (main == null) {
            throw new AssertionError("SplashActivity started no activity within " + TIMEOUT_MILLIS + " ms");
        }
        mMain = Robolectric.buildActivity(MainActivity.class, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mMain;
    }

    private static void close(ActivityController<?> controller) {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
