/*
 * Drives MainActivity end to end under Robolectric against TVs listed in a properties file. start
 * sets up Wi-Fi with a loopback address and opens home, and castFromMyVideos taps Cast on the only
 * video's action sheet. The TV sheet is read and tapped through its adapter. The tv helpers query
 * the connected device's capabilities and idle the main looper so the callbacks land before
 * returning. Playback is awaited through SessionManager with runMainUntil, and the phone's media
 * server is called over real HTTP on loopback port 6661. setUp and tearDown disconnect any device
 * left on the process-wide ConnectManager.
 */
package com.garlavo.divxmobile2016.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.action.Actions;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.ImageUtil;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.database.MediaQuery;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.garlavo.divxmobile2016.media.video.view.MyVideosFragment;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Casting from the start: pick a TV, cast videos and photos, control playback. */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {

    /**
     * Supplies toHome, which brings MainActivity to the home screen, and runMainUntil, which runs
     * main-thread work until a condition holds and reports whether it did.
     */
    @Rule
    public final AppStart mStart = new AppStart();
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Six TVs: dup repeats lounge's IP, den needs PIN 4321, and box offers only DIAL, which the
     * cast sheet leaves out. The service key picks each device's Connect SDK service.
     */
    private static final String TVS = "device.lounge.name=Lounge TV\ndevice.lounge.service=DLNA\ndevice.lounge.ip=127.0.0.2\n"
            + "device.dup.name=Zz Lounge again\ndevice.dup.service=DLNA\ndevice.dup.ip=127.0.0.2\n"
            + "device.den.name=Den Apple TV\ndevice.den.service=AirPlay\ndevice.den.ip=127.0.0.3\ndevice.den.pin=4321\n"
            + "device.attic.name=attic stick\ndevice.attic.service=FireTV\ndevice.attic.ip=127.0.0.4\n"
            + "device.box.name=Box\ndevice.box.service=DIAL\ndevice.box.ip=127.0.0.5\n"
            + "device.bed.name=Bedroom TV\ndevice.bed.service=webOS TV\ndevice.bed.ip=127.0.0.6\n";

    /**
     * The clip put in the test media store by setUp; its path is also the path part of the URL the
     * phone serves.
     */
    private File mVideo;

    @Before
    public void setUp() throws Exception {
        ConnectableDevice left = ConnectManager.getInstance().getConnectedDevice();
        if (left != null) left.disconnect(); // the process-wide manager outlives other tests' TVs
        // Registers the bytes of mp4(60) under Movies/clip.mp4 at the videos content URI, so My
        // videos has that one clip.
        mVideo = TestMediaStore.install().add(MediaQuery.Videos.CONTENT_URI, "Movies/clip.mp4", "video/mp4",
                1700000000L, 60000, mp4(60));
        // what the phone's media core reads from the video, at its path and at its served URL
        for (String source : new String[]{mVideo.getPath(), "http://127.0.0.1:6661" + mVideo.getPath()}) {
            // Registered for both sources so the video reports a 1280x720 AVC track and a duration
            // of 60000 whether it is probed at its file path or at the served URL.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(source),
                    MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[0]);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        }
    }

    @After
    public void tearDown() {
        ConnectableDevice device = ConnectManager.getInstance().getConnectedDevice();
        if (device != null) device.disconnect();
        // Idled so the disconnect's callbacks finish before the next test.
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so the next test does not read this test's device file.
        System.clearProperty("connectsdk.devices");
    }

    /**
     * Writes the device list, points connectsdk.devices at it, and makes Wi-Fi the active
     * connected network with a loopback address. All of this happens before toHome, so discovery
     * and the Wi-Fi checks already see it when home comes up. An empty string gives no devices.
     */
    private ActivityController<MainActivity> start(String tvs) throws Exception {
        File devices = mFolder.newFile("devices.properties");
        Files.write(devices.toPath(), tvs.getBytes(StandardCharsets.UTF_8));
        System.setProperty("connectsdk.devices", devices.getPath());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the phone's Wi-Fi address, which the URLs it hands to the TVs carry, is this machine
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        return mStart.toHome();
    }

    /** My videos from the drawer, the video's action sheet, Cast: the carousel opens on it and casts it. */
    private void castFromMyVideos(MainActivity main) throws Exception {
        MediaScreens.grantStorage();
        RecyclerView list = MediaScreens.recycler(MediaScreens.open(mStart, main, R.id.nav_videos, MyVideosFragment.class, 1));
        list.getChildAt(0).performClick();
        MediaScreens.tapSheet(main.getString(R.string.action_cast), 0);
    }

    private ListView awaitSheet() throws Exception {
        // Waits for a sheet newer than whatever dialog is latest right now, so a sheet from an
        // earlier step is never returned.
        return awaitSheet(ShadowDialog.getLatestDialog());
    }

    /** the next dialog after before that lists rows, an action sheet */
    private ListView awaitSheet(final Dialog before) throws Exception {
        // All three conditions are needed: the dialog must be new, must exist and must hold the
        // bottom-sheet list. Otherwise an AlertDialog such as the passcode prompt would match.
        assertTrue(mStart.runMainUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_listview) != null));
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_listview);
    }

    /**
     * Every adapter item is cast to ConnectableDevice, so even the no-device row is a device whose
     * friendly name carries the message text.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ConnectableDevice) list.getAdapter().getItem(i)).getFriendlyName());
        }
        return names;
    }

    private static void tap(ListView list, int position) {
        // Fires the list's item-click listener directly; position doubles as the id argument.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The one-element array lets the anonymous listener hand back its result. Idling the main
     * looper runs the callback, and null comes back if it errored or never ran.
     */
    private static MediaControl.PlayStateStatus tvState(ConnectableDevice device) {
        final MediaControl.PlayStateStatus[] state = new MediaControl.PlayStateStatus[1];
        device.getCapability(MediaControl.class).getPlayState(new MediaControl.PlayStateListener() {
            @Override
            public void onSuccess(MediaControl.PlayStateStatus status) {
                state[0] = status;
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return state[0];
    }

    /**
     * Same pattern for the URL of the media on the device; null means nothing is loaded, which the
     * disconnect test relies on.
     */
    private static String tvMedia(ConnectableDevice device) {
        final String[] url = new String[1];
        device.getCapability(MediaPlayer.class).getMediaInfo(new MediaPlayer.MediaInfoListener() {
            @Override
            public void onSuccess(MediaInfo info) {
                url[0] = info.getUrl();
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return url[0];
    }

    @Test
    public void castActionSheetListsTvsAndPinPairingConnects() throws Exception {
        ActivityController<MainActivity> main = start(TVS);
        castFromMyVideos(main.get());

        ListView sheet = awaitSheet();
        // sorted by name, one row per IP (the later Lounge TV replaced its twin), DIAL-only hidden
        assertEquals(Arrays.asList("attic stick", "Bedroom TV", "Den Apple TV", "Lounge TV"), rows(sheet));

        // Lowercase attic stick sorts before Bedroom TV, so case is ignored, and Zz Lounge again,
        // which would sort last, is gone. Index 2 is therefore Den Apple TV, the TV with a PIN.
        tap(sheet, 2);
        assertTrue(mStart.runMainUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog passcode = (AlertDialog) ShadowDialog.getLatestDialog();
        // Still not connected while the passcode dialog waits.
        assertFalse(ConnectManager.getInstance().isConnected());
        ((EditText) shadowOf(passcode).getView()).setText("4321");
        // Den's configured pin 4321 was typed into the dialog's view, and confirming it completes
        // pairing.
        passcode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(mStart.runMainUntil(() -> ConnectManager.getInstance().isConnected()));
        ConnectableDevice tv = ConnectManager.getInstance().getConnectedDevice();
        assertEquals("Den Apple TV", tv.getFriendlyName());
        // The toolbar cast icon switches to its connected drawable.
        assertEquals(R.drawable.ic_cast_connected_white_36dp, castIcon(main.get()));
        // the video that asked for the TV plays on it once connected
        assertTrue(mStart.runMainUntil(() -> SessionManager.getInstance().isPlayStatePlaying()));
        // Served from the loopback Wi-Fi address on port 6661, with the file path as the URL path.
        assertEquals("http://127.0.0.1:6661" + mVideo.getPath(), tvMedia(tv));
    }

    /**
     * Reads which drawable the first options item, the cast button, was created from.
     */
    private static int castIcon(MainActivity main) {
        MenuItem item = shadowOf(main).getOptionsMenu().getItem(0);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** Casts the My videos video, picking the TV from the sheet; returns it once it plays. */
    private ConnectableDevice castVideo(MainActivity main, String tvName) throws Exception {
        castFromMyVideos(main);
        ListView sheet = awaitSheet();
        // tvName must be one of the sheet's rows, since indexOf gives -1 otherwise.
        tap(sheet, rows(sheet).indexOf(tvName));
        assertTrue(mStart.runMainUntil(() -> SessionManager.getInstance().isPlayStatePlaying()));
        return ConnectManager.getInstance().getConnectedDevice();
    }

    /**
     * Position in the seek bar's units, or -1 when no value came back.
     */
    private static long tvPosition(ConnectableDevice device) {
        final long[] position = {-1};
        device.getCapability(MediaControl.class).getPosition(new MediaControl.PositionListener() {
            @Override
            public void onSuccess(Long value) {
                position[0] = value;
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return position[0];
    }

    /**
     * Volume as a fraction, or -1 when no value came back.
     */
    private static float tvVolume(ConnectableDevice device) {
        final float[] volume = {-1};
        device.getCapability(VolumeControl.class).getVolume(new VolumeControl.VolumeListener() {
            @Override
            public void onSuccess(Float value) {
                volume[0] = value;
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return volume[0];
    }

    @Test
    public void noDeviceRowConnectsNothing() throws Exception {
        // An empty device file leaves discovery with nothing to show.
        ActivityController<MainActivity> main = start("");
        final List<Object> snackbars = new ArrayList<>();
        // Anonymous subscriber that catches every SnackbarEvent posted on EventBus during the tap.
        Object listener = new Object() {
            @Subscribe
            public void snackbar(SnackbarEvent event) {
                snackbars.add(event);
            }
        };
        EventBus.getInstance().register(listener);
        try {
            castFromMyVideos(main.get());
            ListView sheet = awaitSheet();
            // With no TVs the sheet holds a single placeholder row that carries the
            // no-Wi-Fi-or-device message.
            assertEquals(Collections.singletonList(main.get().getString(
                    R.string.dialog_message_no_wifi_no_device)), rows(sheet));
            tap(sheet, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(snackbars.isEmpty()); // no "failed to connect" to an empty device
            assertFalse(ConnectManager.getInstance().isConnected());
        } finally {
            // Unregistered in finally so the subscriber does not outlive this test on the shared
            // bus.
            EventBus.getInstance().unregister(listener);
        }
    }

    @Test
    public void videoFromMyVideosPlaysOnTheTvAndFollowsTheCastControls() throws Exception {
        ActivityController<MainActivity> main = start(TVS);
        ConnectableDevice tv = castVideo(main.get(), "Lounge TV");
        // the transcode setting is off: the phone's own server URL plays
        assertEquals("http://127.0.0.1:6661" + mVideo.getPath(), tvMedia(tv));
        assertEquals(MediaControl.PlayStateStatus.Playing, tvState(tv));

        View controls = main.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_main).getView();
        final SeekBar seekBar = (SeekBar) controls.findViewById(R.id.play_control_seekbar);
        // A max of 60000 matches the clip's duration; progress of at least 2000 shows that
        // playback progress is being reported.
        assertTrue(mStart.runMainUntil(() -> seekBar.getMax() == 60000 && seekBar.getProgress() >= 2000));

        // The play button toggles: it pauses here and resumes at the end.
        controls.findViewById(R.id.play_control_play).performClick();
        assertTrue(mStart.runMainUntil(() -> SessionManager.getInstance().isPlayStatePaused()));
        assertEquals(MediaControl.PlayStateStatus.Paused, tvState(tv));
        final long at = tvPosition(tv);
        // After pausing, the app's progress settles on the TV's own position.
        assertTrue(mStart.runMainUntil(() -> SessionManager.getInstance().getMediaProgress() == at));

        controls.findViewById(R.id.play_control_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Forward jumps 30000 past the paused position.
        assertEquals(at + 30000, tvPosition(tv));
        assertTrue(mStart.runMainUntil(() -> SessionManager.getInstance().getMediaProgress() == at + 30000));
        controls.findViewById(R.id.play_control_rewind).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rewind goes back 10000, so the net result is at + 20000.
        assertEquals(at + 20000, tvPosition(tv));

        seekBar.setProgress(5000);
        // The seek is sent when tracking stops, so onStopTrackingTouch is called by hand after
        // moving the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, tvPosition(tv));

        controls.findViewById(R.id.play_control_play).performClick();
        assertTrue(mStart.runMainUntil(() -> SessionManager.getInstance().isPlayStatePlaying()));
        assertEquals(MediaControl.PlayStateStatus.Playing, tvState(tv));
    }

    @Test
    public void webOsTvPlaysTheVideoThroughItsMediaPlayerApp() throws Exception {
        ActivityController<MainActivity> main = start(TVS);
        // Bedroom TV is the webOS TV entry; it gets the same served URL as the DLNA TV.
        ConnectableDevice tv = castVideo(main.get(), "Bedroom TV");
        assertEquals("http://127.0.0.1:6661" + mVideo.getPath(), tvMedia(tv));
        assertEquals(MediaControl.PlayStateStatus.Playing, tvState(tv));
    }

    @Test
    public void rokuKeepsOnlyPlayPauseInTheCastControls() throws Exception {
        // Adds a Roku device at a seventh IP to the usual list.
        ActivityController<MainActivity> main = start(TVS + "device.roku.name=Roku Stick\ndevice.roku.service=Roku\n"
                + "device.roku.model=Roku Stick\ndevice.roku.ip=127.0.0.7\n");
        castVideo(main.get(), "Roku Stick");
        View controls = main.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_main).getView();
        // The seek bar and skip buttons are INVISIBLE rather than GONE, so they keep their layout
        // space.
        assertEquals(View.INVISIBLE, controls.findViewById(R.id.seekbar_layout).getVisibility());
        assertEquals(View.INVISIBLE, controls.findViewById(R.id.play_control_forward).getVisibility());
        assertEquals(View.INVISIBLE, controls.findViewById(R.id.play_control_rewind).getVisibility());
        assertEquals(View.VISIBLE, controls.findViewById(R.id.play_control_play).getVisibility());
    }

    @Test
    public void disconnectDialogClosesTheSessionFirst() throws Exception {
        ActivityController<MainActivity> main = start(TVS);
        ConnectableDevice tv = castVideo(main.get(), "Lounge TV");

        main.get().onOptionsItemSelected(shadowOf(main.get()).getOptionsMenu().getItem(0)); // the cast button
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the cast button's dialog starts the disconnect.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(mStart.runMainUntil(() -> !ConnectManager.getInstance().isConnected()));
        assertNull(tvMedia(tv)); // the TV's media was closed before the device let go
        assertFalse(tv.isConnected());
        assertFalse(SessionManager.getInstance().isSessionValid());
        assertFalse(SessionManager.getInstance().seek(5000)); // no session: nothing to seek
        // The cast icon returns to its unconnected drawable.
        assertEquals(R.drawable.ic_cast_white_36dp, castIcon(main.get()));
    }

    @Test
    public void volumeKeysSetTheTvVolume() throws Exception {
        ActivityController<MainActivity> main = start(TVS);
        ConnectableDevice tv = castVideo(main.get(), "Lounge TV");

        // onKeyDown returns true, so the app consumes the volume key instead of passing it on.
        assertTrue(main.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        shadowOf(Looper.getMainLooper()).idle();
        // One press up reads 0.51, and two presses down then read 0.49, so each press moves the TV
        // volume by 0.01.
        assertEquals(0.51f, tvVolume(tv), 0.001f);
        main.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        main.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.49f, tvVolume(tv), 0.001f);
    }

    @Test
    public void nowPlayingPanelAndNotificationControlTheTv() throws Exception {
        ActivityController<MainActivity> main = start(TVS);
        ConnectableDevice tv = castVideo(main.get(), "Lounge TV");

        // leaving the carousel while casting shows the now-playing button
        main.get().getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.fab_container).getVisibility());
        main.get().findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NowPlayingController panel = (NowPlayingController) main.get().findViewById(R.id.now_playing_layout);
        // The fab switches the panel to its second child.
        assertEquals(1, panel.getDisplayedChild());
        // The panel's button pauses the TV, like the play control.
        panel.findViewById(R.id.now_playing_button).performClick();
        assertTrue(mStart.runMainUntil(() -> SessionManager.getInstance().isPlayStatePaused()));
        assertEquals(MediaControl.PlayStateStatus.Paused, tvState(tv));

        // in the background (Home) the ongoing notification takes over
        main.pause().stop();
        NotificationManager notifications = (NotificationManager)
                main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Once stopped, the notification with NowPlayingController's id appears. It is ongoing, so
        // the user cannot swipe it away.
        assertTrue(mStart.runMainUntil(() -> shadowOf(notifications).getNotification(NowPlayingController.NOTIFICATION_ID) != null));
        assertTrue((shadowOf(notifications).getNotification(NowPlayingController.NOTIFICATION_ID).flags
                & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's play/pause arrives as a broadcast with that action and item extra;
        // sending it directly resumes the TV.
        main.get().sendBroadcast(new Intent("com.android.MEDIA_NOTIFICATION")
                .putExtra("mediaControlNotificationItem", "playpause"));
        assertTrue(mStart.runMainUntil(() -> SessionManager.getInstance().isPlayStatePlaying()));
        assertEquals(MediaControl.PlayStateStatus.Playing, tvState(tv));

        // back to the app: the loader hands its cursor to the notification and the bar again
        main.restart().start();
        shadowOf(Looper.getMainLooper()).idle();
        // The RemoteViews are applied to a real View so the title text can be read.
        View shown = shadowOf(notifications).getNotification(NowPlayingController.NOTIFICATION_ID).contentView
                .apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("clip", ((TextView) shown.findViewById(R.id.now_playing_title)).getText().toString());
        // After resuming, the fab brings the panel back with the same title.
        main.resume();
        main.get().findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clip", ((TextView) panel.findViewById(R.id.now_playing_title)).getText().toString());
    }

    @Test
    public void fireTvCastRewritesTheVideoForFastStart() throws Exception {
        ActivityController<MainActivity> main = start(TVS);
        ConnectableDevice tv = castVideo(main.get(), "attic stick");
        assertEquals(MediaControl.PlayStateStatus.Playing, tvState(tv));

        final long length = mVideo.length();
        // Passes once the file on disk keeps its length and has the moov type at byte 24, right
        // after the 20-byte ftyp; mp4 wrote moov last, after the 4104-byte mdat.
        assertTrue(mStart.runMainUntil(() -> {
            try {
                byte[] bytes = Files.readAllBytes(mVideo.toPath());
                return bytes.length == length && "moov".equals(new String(bytes, 24, 4, StandardCharsets.US_ASCII));
            } catch (IOException e) {
                return false;
            }
        }));
        // the rewritten file is what the phone serves from now on
        HttpURLConnection get = (HttpURLConnection) new URL(tvMedia(tv)).openConnection();
        assertEquals(200, get.getResponseCode());
        // The server sends the rewritten file whole, at the same length as before.
        assertEquals(length, get.getContentLengthLong());
        get.disconnect();
        // The rewrite leaves the TV playing.
        assertEquals(MediaControl.PlayStateStatus.Playing, tvState(tv));
    }

    /**
     * Requests url with an optional Range header and asserts the status. Content-Range,
     * Content-Type and ETag are copied into headers when present, so a value from an earlier call
     * stays when a header is missing. The body is read only for codes below 300, so 416 skips the
     * error body.
     */
    private static byte[] get(String url, String range, int expectedCode, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        assertEquals(expectedCode, connection.getResponseCode());
        if (headers != null) {
            for (String name : new String[]{"Content-Range", "Content-Type", "ETag"}) {
                if (connection.getHeaderField(name) != null) headers.put(name, connection.getHeaderField(name));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (expectedCode < 300) {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
        }
        connection.disconnect();
        return body.toByteArray();
    }

    /**
     * Drops the current device and idles so the disconnect completes. It then connects every
     * discovered device with that friendly name and waits until ConnectManager reports a
     * connection.
     */
    private void connect(String tvName) throws Exception {
        ConnectableDevice current = ConnectManager.getInstance().getConnectedDevice();
        if (current != null) current.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        for (ConnectableDevice device : DiscoveryManager.getInstance().getAllDevices()) {
            if (tvName.equals(device.getFriendlyName())) ConnectManager.getInstance().connectToDevice(device);
        }
        assertTrue(mStart.runMainUntil(() -> ConnectManager.getInstance().isConnected()));
    }

    @Test
    public void phoneServerServesFilesRangesAndThumbnailPerDevice() throws Exception {
        // No TV is connected yet; Xbox is a DLNA device set apart by its Xbox One model.
        start("device.lounge.name=Lounge TV\ndevice.lounge.service=DLNA\ndevice.lounge.ip=127.0.0.2\n"
                + "device.apple.name=Apple TV\ndevice.apple.service=AirPlay\ndevice.apple.ip=127.0.0.3\n"
                + "device.xbox.name=Xbox\ndevice.xbox.service=DLNA\ndevice.xbox.model=Xbox One\ndevice.xbox.ip=127.0.0.4\n");
        // a file without a public URL is resolved against the Wi-Fi address
        MediaInfo info = ConnectManager.getInstance().addHttpResource(
                new VideoResource.Builder()
                        .localUrl(mVideo.getPath()).title("clip").mimeType("video/mp4").build());
        String url = info.getUrl();
        assertEquals("http://127.0.0.1:6661" + mVideo.getPath(), url);
        byte[] content = Files.readAllBytes(mVideo.toPath());
        // For mp4(60), n = 20 + 4104 + 168 = 4292 bytes: ftyp, then mdat, then moov.
        int n = content.length;
        Map<String, String> headers = new HashMap<>();

        // With no device connected, a plain GET returns the whole file.
        assertTrue(Arrays.equals(content, get(url, null, 200, null)));

        connect("Lounge TV"); // any other device: from the range start to the end, or the last N bytes
        // For Lounge TV, bytes=200-299 still returns bytes 200 through n - 1, 4291 for the clip.
        assertTrue(Arrays.equals(Arrays.copyOfRange(content, 200, n), get(url, "bytes=200-299", 206, headers)));
        assertTrue(Arrays.equals(Arrays.copyOfRange(content, n - 100, n), get(url, "bytes=-100", 206, headers)));
        // The last 100 bytes with n = 4292 give bytes 4192-4291/4292.
        assertEquals("bytes " + (n - 100) + "-" + (n - 1) + "/" + n, headers.get("Content-Range"));

        connect("Apple TV"); // AirPlay: exactly the range asked for
        assertTrue(Arrays.equals(Arrays.copyOfRange(content, 200, 300), get(url, "bytes=200-299", 206, headers)));
        assertEquals("bytes 200-299/" + n, headers.get("Content-Range"));
        assertTrue(Arrays.equals(Arrays.copyOfRange(content, n - 100, n), get(url, "bytes=-100", 206, headers)));

        connect("Xbox"); // Xbox One: ETag, and a start past the end is not satisfiable
        get(url, "bytes=" + n + "-", 416, headers);
        // A start of n is one past the last byte, n - 1, so the request above gets 416, and the
        // Xbox answer also carries an ETag.
        assertNotNull(headers.get("ETag"));
        HttpURLConnection pastEnd = (HttpURLConnection) new URL(url).openConnection(); // an end past the file ends with it
        pastEnd.setRequestProperty("Range", "bytes=200-" + (n + 1000));
        // Reading a header sends the request; the end is clamped to n - 1.
        assertEquals("bytes 200-" + (n - 1) + "/" + n, pastEnd.getHeaderField("Content-Range"));
        assertTrue(Arrays.equals(Arrays.copyOfRange(content, 200, n), pastEnd.getInputStream().readAllBytes()));

        // the icon URL handed to the TV is served as a PNG frame of the video
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mVideo.getPath()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mVideo.getPath()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // Width, height and a frame at 30000000 microseconds, 30 s into the 60 s clip, are
        // registered at the file path so the thumbnail request has something to render.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(mVideo.getPath()), 30000000L, // the middle
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        get(url.substring(0, url.lastIndexOf('.')) + ".thumb", null, 200, headers);
        // The thumbnail URL is the video URL with its extension swapped, .../clip.thumb for
        // .../clip.mp4, and it answers as PNG.
        assertEquals("image/png", headers.get("Content-Type"));
        get("http://127.0.0.1:6661/storage/none.mp4", null, 204, null);
        // the connection is kept alive: the 204 left nothing on it for the next answer to trip on
        assertTrue(Arrays.equals(content, get(url, null, 200, null)));

        // a whole file over 2 GiB goes with its real length
        File big = mFolder.newFile("big.mp4");
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // 3L << 30 is 3 GiB, 3221225472 bytes, above Integer.MAX_VALUE; setLength extends the
            // file without the test writing any bytes.
            sparse.setLength(3L << 30);
        }
        HttpURLConnection whole = (HttpURLConnection) new URL(ConnectManager.getInstance().addHttpResource(
                new VideoResource.Builder().localUrl(big.getPath()).title("big").mimeType("video/mp4").build()).getUrl()).openConnection();
        assertEquals(200, whole.getResponseCode());
        // getContentLengthLong is used because the int getContentLength cannot hold this length.
        assertEquals(big.length(), whole.getContentLengthLong());
        whole.disconnect();
    }

    @Test
    public void photoCastIsSizedCachedAndShownOnTheTv() throws Exception {
        ActivityController<MainActivity> main = start(TVS);
        File photo = new File(mFolder.getRoot(), "beach.png");
        // A 1600x900 image, narrower than the 1920 width it is cast at, so it is scaled up.
        BufferedImage image = new BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", photo);
        PhotoResource resource =
                new PhotoResource.Builder()
                        .localUrl(photo.getPath()).title("beach").mimeType("image/png").build();

        // the photo's cast action asks for a TV first
        Actions.createCastPhotoCommand(null).getCommand().execute(resource);
        ListView sheet = awaitSheet();
        tap(sheet, rows(sheet).indexOf("Lounge TV"));
        assertTrue(mStart.runMainUntil(() -> ConnectManager.getInstance().isConnected()));
        ConnectableDevice tv = ConnectManager.getInstance().getConnectedDevice();

        // Now that a TV is connected, the same command casts the photo.
        Actions.createCastPhotoCommand(null).getCommand().execute(resource);
        // The URL points into the cast cache, with /cast/ in its path, and keeps the photo's file
        // name.
        assertTrue(mStart.runMainUntil(() -> tvMedia(tv) != null && tvMedia(tv).endsWith("/beach.png")
                && tvMedia(tv).contains("/cast/")));
        // sized for a 1080p screen into the cast cache, which the phone serves to the TV
        String shown = Uri.parse(tvMedia(tv)).getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shown, bounds);
        // 1600 wide scaled to 1920; only the bounds were decoded, not the pixels.
        assertEquals(1920, bounds.outWidth);
        // exists finds the scaled file by the original photo's name.
        assertEquals(shown, ImageUtil.getCastFileCache().exists(photo.getPath()));
    }

    /**
     * Builds one MP4 box: a big-endian 4-byte size that counts the 8-byte header, the 4-character
     * type, then the children laid end to end. For example, box("stco", 12 bytes) is 20 bytes.
     */
    static byte[] box(String type, byte[]... children) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] child : children) body.write(child, 0, child.length);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    /** An MP4 of the given seconds with its moov after the media data, as cameras write it. */
    static byte[] mp4(int seconds) {
        // ftyp is 20 bytes, so mdat starts at 20 and its payload at 28.
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isom".getBytes(StandardCharsets.US_ASCII));
        byte[] mdat = box("mdat", new byte[4096]);
        // mvhd payload: version and flags, two zero times, timescale 1000 and a duration of
        // seconds * 1000, so 60 seconds give 60000 units. The rest of the 100 bytes stay zero.
        byte[] mvhd = box("mvhd", ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt(seconds * 1000).array());
        // One chunk offset, ftyp.length + 8 = 28, the first byte of mdat's payload.
        byte[] stco = box("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(ftyp.length + 8).array());
        // moov holds mvhd and a trak down to stbl with only stco, 168 bytes in all.
        byte[] moov = box("moov", mvhd, box("trak", box("mdia", box("minf", box("stbl", stco)))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp, 0, ftyp.length);
        out.write(mdat, 0, mdat.length);
        // Writing moov after mdat gives the layout that the Fire TV test waits to see rewritten,
        // with moov right after ftyp.
        out.write(moov, 0, moov.length);
        return out.toByteArray();
    }
}
