/*
 * Robolectric tests of the home screen with a UPnP rule and the AppStart rule. The first test
 * walks the home tiles before and after the storage grant and checks the cast splash file. The
 * second turns transcoding on in settings once the media server is found. Helpers shared with
 * ShellJobsTest do the granting, idling and navigation.
 */
package com.garlavo.divxmobile2016;

import static com.garlavo.divxmobile2016.ShellJobsTest.STORAGE;
import static com.garlavo.divxmobile2016.ShellJobsTest.clickPreference;
import static com.garlavo.divxmobile2016.ShellJobsTest.grant;
import static com.garlavo.divxmobile2016.ShellJobsTest.idle;
import static com.garlavo.divxmobile2016.ShellJobsTest.select;
import static com.garlavo.divxmobile2016.ShellJobsTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.TextView;

import com.garlavo.divxmobile2016.common.util.ImageUtil;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.landatix.bl.provider.DmsProvider;
import com.garlavo.divxmobile2016.media.dms.DmsListFragment;
import com.garlavo.divxmobile2016.media.photo.view.MyPhotosFragment;
import com.garlavo.divxmobile2016.media.video.view.MyVideosFragment;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.landatix.bl.provider.StandInUpnpRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** Home tiles and the transcode switch from the start, with the stand-in vendor media server on the network. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Rule
    public final StandInUpnpRule mUpnp = new StandInUpnpRule();
    @Rule
    public final AppStart mStart = new AppStart();

    @Test
    public void homeTilesCountAndOpenTheirListsOnceStorageIsGranted() throws Exception {
        final MainActivity main = mStart.toHome().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Home asks with request code 1, and the same code is used when answering below.
        assertEquals(1, asked.requestCode);
        // The server count appears before storage is granted.
        assertTrue("the media server is counted", mStart.runMainUntil(
                () -> "1 MEDIA SERVERS".equals(text(main, R.id.media_servers_count))));

        grant(STORAGE);
        // Each 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{0, 0});
        idle();
        List<Map<String, String>> hits = DivXMobileApp.getInstance().getDefaultTracker().getSentHits();
        // After the grant, the last tracked screen name is the home screen.
        assertEquals("android-home", hits.get(hits.size() - 1).get("&cd"));
        // Nothing is stored in the test's storage, so both counts are expected to read zero.
        assertTrue(mStart.runMainUntil(() -> "0 VIDEOS".equals(text(main, R.id.myvideos_count))
                && "0 PHOTOS".equals(text(main, R.id.myphotos_count))));

        // the cast splash is written where ConfigManager serves it from
        final File splash = new File(ImageUtil.CONNECT_SPLASH_PATH, "cast_splash.png");
        // The flag is awaited before the file is read, so the comparison doesn't race the write.
        assertTrue(mStart.runMainUntil(() -> AppPrefs.isSplashPageUpdated()));
        // The written file must match the raw resource byte for byte, and the URL ConfigManager
        // reports must end with its path.
        byte[] raw = read(main.getResources().openRawResource(R.raw.cast_splash));
        String url = ConfigManager.getInstance().getCastSplashInfo().getUrl();
        assertTrue(url, url.endsWith(splash.getAbsolutePath()));
        assertArrayEquals(raw, read(new FileInputStream(splash)));

        main.findViewById(R.id.media_servers_layout).performClick();
        idle();
        assertTrue(shown(main) instanceof DmsListFragment);
        // Going back to home between tiles lets each click find its layout.
        main.onBackPressed();
        idle();
        main.findViewById(R.id.myvideos_layout).performClick();
        idle();
        assertTrue(shown(main) instanceof MyVideosFragment);
        main.onBackPressed();
        idle();
        main.findViewById(R.id.myphotos_layout).performClick();
        idle();
        assertTrue(shown(main) instanceof MyPhotosFragment);
    }

    @Test
    public void transcodeSwitchTurnsOnWithTheVendorMediaServerPresent() throws Exception {
        grant(STORAGE);
        MainActivity main = mStart.toHome().get();
        // The server is awaited before the click, because without it the switch is refused, as
        // SettingsJobsTest shows.
        assertTrue(mStart.runMainUntil(() -> DmsProvider.getInstance().getDivxServers().size() == 1));
        select(main, R.id.nav_settings);
        clickPreference(main, "enable_transcoding");
        assertTrue(((SwitchPreferenceCompat) ((PreferenceFragmentCompat) shown(main)).findPreference("enable_transcoding")).isChecked());
        assertTrue(AppPrefs.isTranscodingEnabled());
    }

    /**
     * Returns null while the view is absent, so runMainUntil can poll before the layout exists.
     */
    private static String text(MainActivity main, int id) {
        TextView view = (TextView) main.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * The stream is closed even when reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
