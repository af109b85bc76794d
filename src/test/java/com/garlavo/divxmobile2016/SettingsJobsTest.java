/*
 * Robolectric tests that reach settings and other MainActivity features through the AppStart rule.
 * They cover the settings rows and their pages, the premium purchase path with a store that
 * refuses, the rate prompt's thresholds and choices, and tracker hits. No media server is provided
 * here, and the transcoding refusal relies on that. Helpers from ShellJobsTest and a few local
 * ones handle navigation, locale and the permission callback that triggers home's first-grant
 * work.
 */
package com.garlavo.divxmobile2016;

import static com.garlavo.divxmobile2016.ShellJobsTest.ACCOUNTS;
import static com.garlavo.divxmobile2016.ShellJobsTest.STORAGE;
import static com.garlavo.divxmobile2016.ShellJobsTest.assertWebView;
import static com.garlavo.divxmobile2016.ShellJobsTest.clickPreference;
import static com.garlavo.divxmobile2016.ShellJobsTest.find;
import static com.garlavo.divxmobile2016.ShellJobsTest.findText;
import static com.garlavo.divxmobile2016.ShellJobsTest.grant;
import static com.garlavo.divxmobile2016.ShellJobsTest.idle;
import static com.garlavo.divxmobile2016.ShellJobsTest.select;
import static com.garlavo.divxmobile2016.ShellJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.garlavo.divxmobile2016.action.LocalPlaybackCommand;
import com.garlavo.divxmobile2016.analytics.TrackMedia;
import com.garlavo.divxmobile2016.analytics.TrackVideo;
import com.garlavo.divxmobile2016.media.MediaPlayerActivity;
import com.garlavo.divxmobile2016.media.MediaScreens;
import com.garlavo.divxmobile2016.media.video.view.MyVideosFragment;
import com.garlavo.divxmobile2016.rating.RatingsDialog;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.settings.CloudStorageFragment;
import com.garlavo.divxmobile2016.vending.VendingManager;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Settings, premium upgrade, rate prompt and analytics from the start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Base of the FAQ address; each openPage call below expects a language suffix appended to it.
     */
    private static final String FAQ = "http://www.media-vendor.example/solutions/mobile-faqs";

    @Rule
    public final AppStart mStart = new AppStart();

    @Test
    public void settingsRowsRefuseTranscodeWithoutServerMailOpenPagesAndRevealSendLogs() throws Exception {
        // Permissions granted before the start are already held when MainActivity checks them.
        grant(STORAGE);
        grant(ACCOUNTS);
        final MainActivity main = mStart.toHome().get();
        select(main, R.id.nav_settings);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown(main);
        assertNull("the prod flavour has no DLNA switch", settings.findPreference("force_dlna_service"));
        // The version row's summary is pinned as one exact string.
        assertEquals("1.1.0 release(42)", settings.findPreference("version_name").getSummary().toString());

        clickPreference(main, "enable_transcoding");
        // With no vendor media server on the network, the switch stays off and a dialog offers
        // help instead.
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("enable_transcoding")).isChecked());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.button_help), refused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Help opens the FAQ at its transcoding anchor, and going back returns to settings for the
        // next row.
        assertWebView(main, "http://www.media-vendor.example/solutions/mobile-faqs/#transcoding");
        back(main);

        clickPreference(main, "send_feedback");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The feedback row starts a chooser, and the mail intent sits inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:mobilelogs@app-vendor.example", mail.getDataString());
        // The body is the device model and SDK level, then the app name and version on a new line.
        assertEquals(Build.MODEL + " , " + Build.VERSION.SDK_INT + "\nDivx Mobile 1.1.0", mail.getStringExtra(Intent.EXTRA_TEXT));

        openPage(main, "legal", "file:///android_asset/http/licenses.html");
        openPage(main, "about_eula", "http://www.app-vendor.example/eula.html");
        openPage(main, "about_terms", "http://www.app-vendor.example/terms.html");
        openPage(main, "about_privacy", "http://www.app-vendor.example/privacy.html");
        // The FAQ page follows the locale: English gets -en, and after each setLocale call the
        // simplified and traditional Chinese suffixes are expected.
        openPage(main, "about_faq", FAQ + "-en");
        setLocale(main, Locale.SIMPLIFIED_CHINESE);
        openPage(main, "about_faq", FAQ + "-zh-HanS");
        setLocale(main, Locale.TRADITIONAL_CHINESE);
        openPage(main, "about_faq", FAQ + "-zh-HanT");

        PreferenceCategory about = (PreferenceCategory) ((PreferenceFragmentCompat) shown(main)).findPreference("about_category");
        // Taps one to seven leave the hidden row absent; the eighth adds it to the about category.
        for (int tap = 1; tap < 8; tap++) {
            clickPreference(main, "version_name");
        }
        assertNull(about.findPreference("secret_send_logs"));
        clickPreference(main, "version_name");
        assertNotNull("the eighth tap reveals send logs", about.findPreference("secret_send_logs"));
        ((PreferenceFragmentCompat) shown(main)).scrollToPreference("secret_send_logs");
        // Scrolling and idling bind the row's view, so its button can be found.
        idle();
        shown(main).getView().findViewById(R.id.secret_send_logs_button).performClick();
        final Intent[] sent = new Intent[1];
        // The log mail is polled for because it is started only after main-thread work that the
        // click sets off.
        assertTrue(mStart.runMainUntil(() -> (sent[0] = shadowOf(main).getNextStartedActivity()) != null));
        Intent logs = sent[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:mobilelogs@app-vendor.example", logs.getDataString());
        // The attached stream's path is read as a local file, and its text must name the package.
        File logFile = new File(((Uri) logs.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(logFile.toPath())).contains("package name: com.garlavo.divxmobile2016"));

        clickPreference(main, "cloud_storage");
        // The cloud storage row opens its own fragment.
        assertTrue(shown(main) instanceof CloudStorageFragment);
    }

    /**
     * The store lists a purchase the test recorded, unsigned: the app's check refuses it, so the row
     * offers the purchase, buying fails (the store says owned), the upgrade panel shows and ads stay.
     */
    @Test
    public void premiumRowOffersPurchaseStoreFailureShowsAndAdsAreInjected() throws Exception {
        // The purchase is recorded before the start, so the store already lists it when the app
        // queries.
        MediaScreens.installStore().recordPurchase(RuntimeEnvironment.getApplication().getPackageName(),
                VendingManager.Product.PREMIUM_UPGRADE, "61323CC4-5DDE-402F-B43B-09185E75845E");
        mStart.stopConfigServer(); // the built-in config enables ads
        grant(STORAGE);
        final MainActivity main = mStart.toHome().get();
        select(main, R.id.nav_settings);
        final String purchase = main.getString(R.string.button_purchase);
        // The button is polled until it is visible, enabled and labelled for purchase, since its
        // state follows the store query.
        assertTrue(mStart.runMainUntil(() -> {
            Button button = (Button) shown(main).getView().findViewById(R.id.purchase_button);
            return button != null && button.getVisibility() == View.VISIBLE && button.isEnabled()
                    && purchase.equals(button.getText().toString());
        }));

        shown(main).getView().findViewById(R.id.purchase_button).performClick();
        idle();
        // The failure shows as snackbar text found in the window, and ads stay enabled.
        assertNotNull(findText(main.getWindow().getDecorView(), main.getString(R.string.snackbar_message_purchase_failed)));
        assertFalse(VendingManager.getInstance().canDisableAds());

        select(main, R.id.nav_videos);
        assertTrue(shown(main) instanceof MyVideosFragment);
        // Ads are on in the built-in config, so the videos list holds an ad view.
        assertNotNull("an ad is injected", find(shown(main).getView(), view -> view instanceof PublisherAdView));

        // playing an mpeg4 video (a premium codec of the built-in config) offers the upgrade panel
        String video = "/sdcard/Movies/premium.avi";
        // Robolectric's media extractor is told the path holds an mp4v-es video track, which the
        // panel below reports as mpeg4.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat("video/mp4v-es", 640, 360), new byte[0]);
        new LocalPlaybackCommand(main).execute(video);
        // Polling waits for a dialog that contains the premium text view, not merely any dialog.
        assertTrue(mStart.runMainUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.premium_upgrade_textview) != null));
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) panel.findViewById(R.id.premium_upgrade_textview)).getText().toString().contains("mpeg4"));
        panel.findViewById(R.id.purchase_button).performClick();
        idle();
        // Tapping purchase on the panel closes it.
        assertFalse(panel.isShowing());
        // Every intent started so far is drained, and none may open the media player.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals("no playback without the upgrade", MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void ratePromptAtTheStartThresholdOpensTheStoreForFourStars() throws Exception {
        // The startup count lives outside the dialog instance, so four fresh instances record four
        // starts.
        previousStarts(4);
        MainActivity main = mStart.toHome().get();
        // The prompt appears when the storage grant reaches home, not at the start itself.
        AlertDialog prompt = grantStorage(main);
        assertNotNull("the fifth start reaches the threshold", prompt);
        ((RatingBar) prompt.findViewById(R.id.rating_bar)).setRating(4);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Four stars and confirm open the store page for the package.
        assertEquals("market://details?id=com.garlavo.divxmobile2016", shadowOf(main).getNextStartedActivity().getDataString());
        // Once the app has been rated, a second grant shows no prompt.
        assertNull("rated: no prompt again", grantStorage(main));
    }

    @Test
    public void ratePromptNotNowResetsTheCountAndFewerStarsThank() throws Exception {
        previousStarts(4);
        MainActivity main = mStart.toHome().get();
        grantStorage(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Not now sets the stored count back to 0, so the next grant stays below the threshold.
        assertEquals(0, new RatingsDialog().getAppStartupCount());
        assertNull("below the threshold again", grantStorage(main));

        // Five increments on the reset count reach the threshold again without a new start.
        previousStarts(5);
        AlertDialog prompt = grantStorage(main);
        ((RatingBar) prompt.findViewById(R.id.rating_bar)).setRating(2);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Two stars must not open a store page; a started intent with any other action is allowed.
        assertFalse("no store page", started != null && Intent.ACTION_VIEW.equals(started.getAction()));
        // The thanks text is looked up anywhere in the window.
        assertNotNull(findText(main.getWindow().getDecorView(), "Thanks for your support!"));
    }

    @Test
    public void screenNamesAndCastVideoEventReachTheTracker() throws Exception {
        grant(STORAGE);
        MainActivity main = mStart.toHome().get();
        select(main, R.id.nav_settings);
        List<Map<String, String>> hits = DivXMobileApp.getInstance().getDefaultTracker().getSentHits();
        // The first hit of the run is the splash screen, and the last, after opening settings, is
        // a screenview named for settings.
        assertEquals("android-splash", hits.get(0).get("&cd"));
        assertEquals("screenview", hits.get(hits.size() - 1).get("&t"));
        assertEquals("android-settings", hits.get(hits.size() - 1).get("&cd"));

        ConnectableDevice tv = new ConnectableDevice();
        tv.setModelName("Lounge 55");
        // The intent service is built and its intent is handled on the calling thread, so the
        // event is sent before the next line.
        Robolectric.buildIntentService(TrackVideo.class, TrackVideo.newIntent(tv, "DLNA",
                "http://127.0.0.1:6661/x/clip.mp4?transcoder=1", "video/mp4", 42, TrackMedia.ResultType.FAILURE)).handleIntent();
        hits = DivXMobileApp.getInstance().getDefaultTracker().getSentHits();
        Map<String, String> event = hits.get(hits.size() - 1);
        // The test expects the category from the transcoder URL and the FAILURE result, the action
        // from the device id and service, the label from the MIME type, two unknown parts and the
        // device model, and the value 42 as text.
        assertEquals("android-cast-video-transcode-failure", event.get("&ec"));
        assertEquals(AppPrefs.getDeviceId() + ":DLNA-playMedia", event.get("&ea"));
        assertEquals("video/mp4:unknown-unknown::Lounge 55", event.get("&el"));
        assertEquals("42", event.get("&ev"));
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        idle();
    }

    /**
     * Opens a row's page, checks the web view's URL and goes back, so the next row is clicked from
     * settings.
     */
    private static void openPage(MainActivity main, String key, String url) {
        clickPreference(main, key);
        idle();
        assertWebView(main, url);
        back(main);
    }

    /**
     * The resources' configuration is changed in place without recreating the activity, and the
     * locale stays changed for the rest of the test.
     */
    private static void setLocale(MainActivity main, Locale locale) {
        Configuration config = new Configuration(main.getResources().getConfiguration());
        config.setLocale(locale);
        main.getResources().updateConfiguration(config, main.getResources().getDisplayMetrics());
    }

    /**
     * Each call adds one to the stored startup count.
     */
    private static void previousStarts(int count) {
        for (int i = 0; i < count; i++) {
            new RatingsDialog().incrementAppStartupCount();
        }
    }

    /** the storage grant arrives at home, which runs its first-grant work; returns the rate prompt if one shows */
    private static AlertDialog grantStorage(MainActivity main) {
        // Clearing the recorded dialogs keeps an earlier prompt from being returned.
        ShadowDialog.reset();
        grant(STORAGE);
        // Request code 1 answers the home request, and each 0 means granted.
        main.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only a showing dialog with a rating bar counts as the prompt; anything else gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.rating_bar) != null ? dialog : null;
    }
}
