/*
 * Robolectric tests of the start under the AppStart rule. Each case varies the config server
 * (served file, replaced file, stopped) or the stored state (database, cached config) before the
 * start, then checks where the start ends up.
 */
package com.garlavo.divxmobile2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.config.ConfigModel;
import com.garlavo.divxmobile2016.database.MediaDbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The start: launcher, config from the stand-in, splash delay, MainActivity's home. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The rule runs before and after every test, so each test starts from reset singletons and a
     * running config server.
     */
    @Rule
    public final AppStart mStart = new AppStart();

    @Test
    public void startReachesHomeWithTheServedConfig() throws Exception {
        ActivityController<MainActivity> main = mStart.toHome();

        Fragment home = main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(home instanceof MainFragment);
        assertTrue(home.isResumed());
        ConfigModel config = ConfigManager.getInstance().getConfigModel();
        // These values come from the served file. The built-in config gives 60 minutes, ads on and
        // an extra codec, as the unreachable-server case shows, so these values prove the fetch
        // took effect.
        assertEquals(30, config.getConfigFileFetchIntervalInMinutes());
        assertEquals(2, config.getSponsorLogoLaunchScreenDurationInSeconds());
        assertFalse(config.isAdMobEnabled());
        assertEquals(Arrays.asList("dts", "dtse", "ac3"), config.getPremiumCodecs());
        assertEquals(5, config.getRatingsShowAfterCount());
    }

    @Test
    public void leavingDuringTheSplashDelayOpensHomeOnlyOnReturn() throws Exception {
        ActivityController<SplashActivity> splash = mStart.launch();
        // Reading 30 instead of the built-in 60 marks the served config as loaded.
        assertTrue(mStart.runMainUntil(
                () -> ConfigManager.getInstance().getConfigModel().getConfigFileFetchIntervalInMinutes() == 30));

        splash.pause().stop();
        // Ten seconds of Robolectric time is well past the two seconds the served config sets for
        // the launch screen, yet a stopped splash starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        splash.start().resume();
        // MainActivity is started only on return; the idle after it checks that the delay does not
        // fire a second start.
        assertEquals(MainActivity.class.getName(), mStart.awaitNextActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void startOpensTheMediaDatabaseLeftByANewerVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getDatabasePath(MediaDbHelper.DATABASE_NAME).getParentFile().mkdirs();
        // A database file is created under the helper's name with a version one above the helper's
        // own, as a newer build would leave it.
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(MediaDbHelper.DATABASE_NAME), null);
        newer.setVersion(MediaDbHelper.DATABASE_VERSION + 1);
        newer.close();

        mStart.toHome();

        // Example: with DATABASE_VERSION n the file holds n + 1; reaching home and reading n back
        // shows the start got past the downgrade.
        assertEquals(MediaDbHelper.DATABASE_VERSION, MediaDbHelper.getInstance().getReadableDatabase().getVersion());
    }

    @Test
    public void killSwitchShowsTheConfigMessageInsteadOfHome() throws Exception {
        // The replacement is served before launch, so the first and only fetch gets the disabled
        // config.
        mStart.configServer().serve(AppStart.CONFIG_PATH,
                new File("stubs/config-disabled/DivXMobileConfig_1.1.json"));
        ActivityController<SplashActivity> splash = mStart.launch();

        assertTrue(mStart.runMainUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("This version is switched off. Please install the new one from the store.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The dialog holds the start: no activity follows even after ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the message finishes SplashActivity without starting MainActivity.
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void unreachableConfigServerStartsWithTheBuiltInConfig() throws Exception {
        // With the server stopped before the start, the fetch fails and the start goes on with the
        // built-in values checked below.
        mStart.stopConfigServer();
        ActivityController<MainActivity> main = mStart.toHome();

        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MainFragment);
        ConfigModel config = ConfigManager.getInstance().getConfigModel();
        assertEquals(60, config.getConfigFileFetchIntervalInMinutes());
        assertTrue(config.isAdMobEnabled());
        assertEquals(Arrays.asList("dts", "dtse", "ac3", "mpeg4"), config.getPremiumCodecs());
    }

    @Test
    public void unreachableConfigServerStartsWithTheConfigCachedByAnEarlierStart() throws Exception {
        FileOutputStream cache = RuntimeEnvironment.getApplication()
                .openFileOutput("DivXMobileConfig_1.1.json", Context.MODE_PRIVATE);
        // The cached copy is the same file the server would serve, written under the file name
        // used in the app's private files folder.
        cache.write(Files.readAllBytes(new File(AppStart.CONFIG_FOLDER, AppStart.CONFIG_PATH).toPath()));
        cache.close();
        mStart.stopConfigServer();
        mStart.toHome();

        // A value of 30 rather than the built-in 60 shows the cached file was read.
        assertEquals(30, ConfigManager.getInstance().getConfigModel().getConfigFileFetchIntervalInMinutes());
    }
}
