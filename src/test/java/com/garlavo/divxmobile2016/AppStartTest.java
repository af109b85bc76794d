package com.garlavo.divxmobile2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.config.ConfigModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The start: launcher, config from the stand-in, splash delay, MainActivity's home. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final AppStart mStart = new AppStart();

    @Test
    public void startReachesHomeWithTheServedConfig() throws Exception {
        ActivityController<MainActivity> main = mStart.toHome();

        Fragment home = main.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(home instanceof MainFragment);
        assertTrue(home.isResumed());
        ConfigModel config = ConfigManager.getInstance().getConfigModel();
        assertEquals(30, config.getConfigFileFetchIntervalInMinutes());
        assertEquals(2, config.getSponsorLogoLaunchScreenDurationInSeconds());
        assertFalse(config.isAdMobEnabled());
        assertEquals(Arrays.asList("dts", "dtse", "ac3"), config.getPremiumCodecs());
        assertEquals(5, config.getRatingsShowAfterCount());
    }
}
