/*
 * Drives the app through its media-server screens end to end under Robolectric, against real UPnP
 * servers that the rules and helpers start. Each test starts the app at its home screen and
 * reaches the server list or a server's root folder. It then clicks rows and action-sheet entries,
 * idling the main looper and running queued media scans by hand between steps. Waits go through
 * runMainUntil with a condition, since discovery, browsing, casting and downloads finish
 * asynchronously. The helpers share mActivity, which toHome sets, so toHome or openServerAtRoot
 * must run before any helper that reads the screen.
 */
package com.garlavo.divxmobile2016.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.standin.StandInTv;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.landatix.bl.provider.DmsProvider;
import com.squareup.otto.Subscribe;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import android.app.Dialog;
import android.media.MediaFormat;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.MediaCursorAdapter;
import com.garlavo.divxmobile2016.media.dms.DmsListFragment;
import com.garlavo.divxmobile2016.media.dms.DmsListItem;
import com.garlavo.divxmobile2016.media.dms.DmsMediaFragment;
import com.garlavo.divxmobile2016.media.dms.DmsMediaScanner;
import com.garlavo.divxmobile2016.media.photo.view.PhotoViewFragment;
import com.landatix.bl.provider.StandInUpnpRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.dms.DlnaMediaServer;

/**
 * The media-server jobs from the app's start against the stand-in media servers (the vendor's,
 * "Stand-in: Media", and one of another maker): find servers, browse, play, cast, download.
 */
@RunWith(RobolectricTestRunner.class)
public class DmsServerJobsTest {

    /**
     * Serves mUpnp.folder() over UPnP; fillVendorServer writes into that folder before the app
     * browses it.
     */
    @Rule
    public final StandInUpnpRule mUpnp = new StandInUpnpRule();
    /**
     * Starts the app: toHome yields the home activity's controller, and runMainUntil drives the
     * main looper until a condition holds.
     */
    @Rule
    public final AppStart mStart = new AppStart();
    /**
     * Holds the second server's content and, in the cast test, the devices file and the "second"
     * folder.
     */
    @Rule
    public final TemporaryFolder mOtherFolder = new TemporaryFolder();

    private DlnaMediaServer mOther;
    private MainActivity mActivity;

    @After
    public void stopOther() {
        // Runs even when a test fails midway, so a started second server does not outlive its
        // test.
        if (mOther != null) mOther.stop();
    }

    /** folders (one empty), several videos and photos on the vendor's server */
    private void fillVendorServer() throws Exception {
        // Three of the seven root rows the tests expect (Uploads, clip.mp4, photo.png) are not
        // written here, so they are already in this folder.
        File root = mUpnp.folder();
        new File(root, "Empty").mkdir();
        Files.write(new File(root, "Holidays/beach.mp4").toPath(), new byte[2048]);
        // Writes real PNG data (8 by 6 pixels here, 6 by 8 for zebra.png), so the server and the
        // app both receive a valid image.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Holidays/sea.png"));
        Files.write(new File(root, "another.mp4").toPath(), new byte[4096]);
        ImageIO.write(new BufferedImage(6, 8, BufferedImage.TYPE_INT_RGB), "png", new File(root, "zebra.png"));
    }

    private void startOtherServer() throws Exception {
        mOther = new DlnaMediaServer(mOtherFolder.getRoot(), "Alpha: Other", "Other Maker");
        mOther.start();
    }

    private void toHome() throws Exception {
        // Granted before the app starts, so no step of a test has to answer a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = mStart.toHome();
        mActivity = main.get();
    }

    private Fragment content() {
        // After navigation this is a new fragment instance, which the tests compare against to
        // tell screens apart.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // The label becomes the failure message when the condition never holds within
        // runMainUntil's wait.
        assertTrue(what, mStart.runMainUntil(done));
    }

    /**
     * Discovery: the first search goes out while the test's UPnP stack may still be starting; when
     * nothing answers it, a network change (the app searches again) is given, up to three times.
     */
    private void awaitDiscovery(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Trace: when the wait fails at search 0, a network change is sent, and the same happens
        // at 1 and 2. A failing wait at 3 breaks the assertion, so there are at most four waits
        // and three network changes.
        for (int search = 0; !mStart.runMainUntil(done); search++) {
            assertTrue(what, search < 3);
            networkChange();
        }
    }

    private List<String> serverList() {
        Fragment shown = content();
        // Yields null while another fragment shows or before its view exists, so the loop returns
        // an empty list and awaits keep polling instead of throwing.
        ListView list = shown instanceof DmsListFragment && shown.getView() != null
                ? (ListView) shown.getView().findViewById(R.id.dms_listview) : null;
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((DmsListItem) list.getAdapter().getItem(i)).getDms().getTitle());
        }
        return titles;
    }

    private String homeCount() {
        TextView count = (TextView) mActivity.findViewById(R.id.media_servers_count);
        // Null when the tile is not in the current layout, which no awaited string equals.
        return count == null ? null : count.getText().toString();
    }

    /**
     * A network change on the network the phone is on (jUPnP's own router sees no change of
     * network type and stays up): the app searches again.
     */
    private void networkChange() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm.getActiveNetworkInfo()).setExtraInfo("\"upnp\"");
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** runs the media scans the screens started (an IntentService runs when asked, here) */
    private void runScans() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Each call takes one started service off the queue, so the loop drains it; services other
        // than the scanner are dropped unrun.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (DmsMediaScanner.class.getName().equals(started.getComponent().getClassName())) {
                // handleIntent runs the scan synchronously on the test thread, so its results are
                // in place when the next await polls.
                Robolectric.buildIntentService(DmsMediaScanner.class, started).handleIntent();
            }
        }
    }

    private static List<String> rows(RecyclerView view) {
        MediaCursorAdapter adapter = (MediaCursorAdapter) view.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Titles come from the adapter's items, not from bound views, so rows off screen are
            // counted too.
            rows.add(((MediaCursor) adapter.getItemAt(i)).getTitle());
        }
        return rows;
    }

    private RecyclerView browser() {
        // Works only while a DmsMediaFragment with a built view is showing, which is why the
        // awaits check content() first.
        return (RecyclerView) content().getView().findViewById(R.id.dms_directory_recycler_view);
    }

    private void openServerAtRoot() throws Exception {
        toHome();
        mActivity.findViewById(R.id.media_servers_layout).performClick();
        awaitDiscovery("server listed", () -> !serverList().isEmpty());
        ListView list = (ListView) mActivity.findViewById(R.id.dms_listview);
        // Row 0 is the vendor's server, which the list keeps first.
        list.performItemClick(null, 0, 0);
        // Commits the fragment transaction from the click before runScans drains the scan it
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        runScans();
        // Expects the root as fillVendorServer leaves it: seven rows, listed in the browse test.
        await("root browsed", () -> content() instanceof DmsMediaFragment && browser().getAdapter().getItemCount() == 7);
    }

    @Test
    public void findsServersVendorFirstRefreshesOnNetworkChangeAndDropsSilentOnes() throws Exception {
        toHome();
        awaitDiscovery("home tile counts the server", () -> "1 MEDIA SERVERS".equals(homeCount()));

        mActivity.findViewById(R.id.media_servers_layout).performClick();
        await("listed", () -> serverList().size() == 1);
        assertTrue(content() instanceof DmsListFragment);

        // another maker's server comes up: the network change searches again, the vendor's stays first
        startOtherServer();
        networkChange();
        await("both listed", () -> serverList().size() == 2);
        assertEquals("[Stand-in: Media, Alpha: Other]", serverList().toString());

        // the other server stops answering its description: back to home (which counts both) and in again
        mOther.stop();
        mActivity.onBackPressed();
        // Home still counts two here; the stopped server is dropped only once the list is opened
        // again.
        await("home counts both", () -> "2 MEDIA SERVERS".equals(homeCount()));
        mActivity.findViewById(R.id.media_servers_layout).performClick();
        await("silent server dropped: " + serverList(), () -> serverList().size() == 1);
        assertEquals("[Stand-in: Media]", serverList().toString());
    }

    @Test
    public void browsesFoldersAndItemsInListAndGridIntoAFolderAndOut() throws Exception {
        fillVendorServer();
        openServerAtRoot();
        // Folders come first, then files, each group by name, so row 1 is Holidays, row 3
        // another.mp4, row 4 clip.mp4 and row 6 zebra.png, the indices the later clicks use.
        assertEquals("[Empty, Holidays, Uploads, another.mp4, clip.mp4, photo.png, zebra.png]", rows(browser()).toString());

        DmsMediaFragment root = (DmsMediaFragment) content();
        // View type 1 is expected to switch the browser to a grid, which the assertion checks.
        root.setCurrentViewType(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser().getLayoutManager() instanceof GridLayoutManager);

        // Row 1 is Holidays; opening it shows a new fragment, so the wait checks that content() is
        // no longer root.
        root.onItemClick(null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        runScans();
        await("folder browsed", () -> content() != root && browser().getAdapter().getItemCount() == 2);
        assertEquals("[beach.mp4, sea.png]", rows(browser()).toString());

        mActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The same root instance, not a rebuilt one, must reappear with its seven rows.
        await("back at the root", () -> content() == root && browser().getAdapter().getItemCount() == 7);

        // the empty folder: shown empty, the progress indicator goes
        root.onItemClick(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        runScans();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.dms_empty_textview).getVisibility());
        await("progress hidden", () -> mActivity.findViewById(R.id.app_bar_progress).getVisibility() == View.GONE);
    }

    /** taps a row of the action sheet that is showing */
    private void pickAction(int row) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView actions = (ListView) sheet.findViewById(R.id.bottom_sheet_listview);
        // Position and id both get the row index; idling then lets the chosen action's dialog or
        // activity start become visible to the caller.
        actions.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String mediaUrl(String name) {
        // Swaps the description path for /media/ plus the name on the same host and port; the
        // player and cast assertions compare the app's URLs against this.
        return mUpnp.server().getDescriptionUrl().replace("/description.xml", "/media/" + name);
    }

    private static void tracks(String url, String audioMime) {
        // The extractor's tracks are keyed by URL, so the app sees these formats only when it
        // opens that exact stream.
        DataSource source = DataSource.toDataSource(url);
        // Video is always 640 by 360 AVC with empty sample data; only the audio mime varies, at
        // 44100 Hz, two channels.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[0]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(audioMime, 44100, 2), new byte[0]);
    }

    @Test
    public void playsServerVideoOnPhoneUnlessPremiumCodecAndShowsServerPhotoInCarousel() throws Exception {
        fillVendorServer();
        openServerAtRoot();
        DmsMediaFragment root = (DmsMediaFragment) content();
        // The two videos differ only in audio codec, AC3 against AAC, so the two clicks below test
        // that codec alone.
        tracks(mediaUrl("another.mp4"), MediaFormat.MIMETYPE_AUDIO_AC3);
        tracks(mediaUrl("clip.mp4"), MediaFormat.MIMETYPE_AUDIO_AAC);

        // ac3 is a premium codec: the store answers unpaid, so the upgrade panel shows, no player
        root.onItemClick(null, 3);
        pickAction(0);
        await("upgrade offered", () -> ShadowDialog.getLatestDialog().findViewById(R.id.premium_upgrade_textview) != null);
        // No activity was started, so the player did not open for the AC3 video.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        root.onItemClick(null, 4);
        pickAction(0);
        Intent player = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the server's stream URL rather than a local copy.
        assertEquals(mediaUrl("clip.mp4"), player.getStringExtra("videoUrl"));

        // the last photo, after the folders and videos: the carousel opens at it
        root.onItemClick(null, 6);
        pickAction(0);
        await("photo in the carousel", () -> content() instanceof PhotoViewFragment
                && "zebra.png".equals(String.valueOf(mActivity.getSupportActionBar().getTitle())));
    }

    /** a webOS TV (it takes HLS, which only a transcode gives) from the stand-in devices, connected */
    private StandInTv connectTv() throws Exception {
        await("TV discovered", () -> !DiscoveryManager.getInstance().getAllDevices().isEmpty());
        ConnectableDevice tv = DiscoveryManager.getInstance().getAllDevices().get(0);
        ConnectManager.getInstance().connectToDevice(tv);
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up on DeviceService itself, so the field must be declared there; reading it gives
        // the device object that records what was cast.
        Field field = DeviceService.class.getDeclaredField("mTv");
        field.setAccessible(true);
        return (StandInTv) field.get(tv.getServiceByName("webOS TV"));
    }

    @Test
    public void castsTranscodedServerVideoAndWithSeveralVendorServersSkipCastsTheOriginal() throws Exception {
        // The devices file and system property must exist before openServerAtRoot starts the app,
        // so discovery can list the TV.
        File devices = mOtherFolder.newFile("devices.properties");
        Files.write(devices.toPath(), "device.tv.name=Lounge TV\ndevice.tv.service=webOS TV\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("connectsdk.devices", devices.getPath());
        // commit writes synchronously, so transcoding is already on when the app reads the
        // setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_transcoding", true).commit();
        try {
            fillVendorServer();
            openServerAtRoot();
            final StandInTv tv = connectTv();
            tracks(mediaUrl("clip.mp4"), MediaFormat.MIMETYPE_AUDIO_AAC);
            DmsMediaFragment root = (DmsMediaFragment) content();

            // Row 4 is clip.mp4; action 1 casts it.
            root.onItemClick(null, 4);
            pickAction(1);
            // a cast splash left by an earlier start may show first
            await("transcoded stream cast", () -> tv.getMedia() != null && tv.getMedia().getUrl().equals(mediaUrl("clip.mp4")));
            assertEquals(mediaUrl("clip.mp4"), tv.getMedia().getUrl());
            // The URL equals the original's; only this HLS playlist mime type shows the stream was
            // transcoded.
            assertEquals("application/vnd.apple.mpegurl", tv.getMedia().getMimeType());

            // a second vendor server: the picker asks, and skip casts the original
            mOther = new DlnaMediaServer(mOtherFolder.newFolder("second"), "Second: Media");
            mOther.start();
            networkChange();
            await("second vendor server found", () -> DmsProvider.getInstance().getDivxServers().size() == 2);
            tv.stop();
            mActivity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // content() is read again after back, so the click goes to whichever root fragment is
            // now showing.
            root = (DmsMediaFragment) content();
            root.onItemClick(null, 4);
            pickAction(1);
            await("server picker", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // video/mp4 here, against the first cast's HLS type, is what tells the two casts
            // apart, since the URL is the same.
            await("original cast", () -> tv.getMedia() != null && "video/mp4".equals(tv.getMedia().getMimeType()));
            assertEquals(mediaUrl("clip.mp4"), tv.getMedia().getUrl());
        } finally {
            // Cleared even when the test fails, so later tests do not pick up this devices file.
            System.clearProperty("connectsdk.devices");
        }
    }

    @Test
    public void downloadsServerVideoIntoDownloadsWithStatusAndNotificationAndCancels() throws Exception {
        fillVendorServer();
        // Seed 7 makes the 300000 bytes the same on every run; they replace the 4096-byte
        // another.mp4, so the byte comparison checks real content.
        byte[] video = new byte[300000];
        new Random(7).nextBytes(video);
        Files.write(new File(mUpnp.folder(), "another.mp4").toPath(), video);
        openServerAtRoot();
        final List<String> snackbars = new ArrayList<>();
        // @Subscribe marks the method the Otto bus calls with each SnackbarEvent posted while this
        // object is registered.
        Object listener = new Object() {
            @Subscribe
            public void snackbar(SnackbarEvent event) {
                snackbars.add(event.getMessage());
            }
        };
        EventBus.getInstance().register(listener);
        DmsMediaFragment root = (DmsMediaFragment) content();

        // Row 3 is another.mp4; action 2 asks to download it, behind the confirm dialog.
        root.onItemClick(null, 3);
        pickAction(2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "another.mp4");
        // Status and notification are keyed by the hash of the target's absolute path, so the test
        // derives the same key from the expected Downloads file.
        final int tag = file.getAbsolutePath().hashCode();
        await("downloaded", () -> DivXMobileApp.getInstance().getFileStatus(tag) == 1);
        EventBus.getInstance().unregister(listener);
        // Unregistering first means no later event adds to the list; the first snackbar must end
        // with the file's name.
        assertTrue(snackbars.get(0), snackbars.get(0).endsWith("another.mp4"));
        assertTrue(Arrays.equals(video, Files.readAllBytes(file.toPath())));
        NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(tag) != null);

        // a big one, cancelled while it runs: the partial file goes, the status says cancelled
        RandomAccessFile big = new RandomAccessFile(new File(mUpnp.folder(), "Holidays/beach.mp4"), "rw");
        // 512 MiB, that is 536870912 bytes, set by length alone so the download runs long enough
        // to be cancelled while running.
        big.setLength(512L * 1024 * 1024);
        big.close();
        // Row 1 is Holidays, whose row 0 is beach.mp4, the enlarged file.
        root.onItemClick(null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        runScans();
        await("folder browsed", () -> content() != root && browser().getAdapter().getItemCount() == 2);
        ((DmsMediaFragment) content()).onItemClick(null, 0);
        pickAction(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Same name in the same Downloads folder, so this path's hash is the key for both status
        // and cancel.
        final File partial = new File(file.getParentFile(), "beach.mp4");
        final int bigTag = partial.getAbsolutePath().hashCode();
        await("download running", () -> DivXMobileApp.getInstance().getFileStatus(bigTag) == 2);
        // Cancels by key and path; the next wait expects status 4, which the test labels
        // cancelled, and the partial file must be gone.
        Media.requestCancelAction(bigTag, 2, partial.getAbsolutePath());
        await("cancelled", () -> DivXMobileApp.getInstance().getFileStatus(bigTag) == 4);
        assertFalse(partial.exists());
    }
}
