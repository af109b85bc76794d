/*
 * Runs the app under Robolectric from its start and drives the Downloads screen and the My videos
 * screen through taps, sheets and dialogs, then checks the outcome on disk, in the UPnP rule's
 * server folder, in notifications and in the app's per-file status. The helpers build the setup in
 * a fixed order: phone() sets up storage, the media store and Wi-Fi, then the app is started, then
 * the screen is opened. Services the app starts are not run by Robolectric on their own, so
 * runServices() drains them, with uploads running on a separate thread. Each file's status and
 * notification are keyed by the hash of its absolute path, which the tests compute to poll
 * progress.
 */
package com.garlavo.divxmobile2016.media.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.MediaPlayerActivity;
import com.garlavo.divxmobile2016.media.MediaScreens;
import com.garlavo.divxmobile2016.media.TestMediaStore;
import com.garlavo.divxmobile2016.common.util.Downloader;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.garlavo.divxmobile2016.media.CastFragment;
import com.garlavo.divxmobile2016.media.download.view.DownloadsVideoAdapter;
import com.garlavo.divxmobile2016.media.download.view.PhotosFragment;
import com.garlavo.divxmobile2016.media.download.view.VideosFragment;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.media.video.view.MyVideosFragment;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.garlavo.divxmobile2016.upload.FileUploadService;
import com.landatix.bl.provider.DmsProvider;
import com.landatix.bl.provider.StandInUpnpRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.dms.DlnaMediaServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The Downloads screen and uploads to the vendor's media server (the stand-in) from it and from My videos, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsUploadJobsTest {

    /**
     * Supplies the UPnP media server on the "upnp0" interface. Its folder receives uploads under
     * "Uploads/", and it is the source for the download test.
     */
    @Rule
    public final StandInUpnpRule mUpnp = new StandInUpnpRule();
    /**
     * Starts the app and pumps its main looper until a condition holds (runMainUntil).
     */
    @Rule
    public final AppStart mStart = new AppStart();
    /**
     * Root for the shadowed external storage, so the Downloads folder is created fresh for each
     * test.
     */
    @Rule
    public final TemporaryFolder mStorage = new TemporaryFolder();

    private MainActivity mActivity;
    private TestMediaStore mStore;
    /**
     * Latest upload service built by runServices. It is volatile so a write is visible to any
     * thread reading it; the cancel test waits for it to be non-null before reading its tracking
     * field.
     */
    private volatile FileUploadService mUploads;

    /**
     * Fails with the given message if the condition is still false when runMainUntil gives up.
     */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        assertTrue(what, mStart.runMainUntil(done));
    }

    /** the phone on the test network's Wi-Fi, at this machine's address there */
    private void onWifi() throws Exception {
        // Marks the active network as connected Wi-Fi and gives the WifiInfo the IPv4 address of
        // "upnp0", where the server listens. Without that interface getByName returns null and
        // setup fails. If it has several IPv4 addresses, the last one listed is kept.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(cm).setActiveNetworkInfo(info);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        for (InetAddress address : Collections.list(NetworkInterface.getByName("upnp0").getInetAddresses())) {
            if (address instanceof Inet4Address) shadowOf(wifi).setInetAddress(address);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /**
     * Drains every service start queued so far. The download listing service runs to completion
     * inline. Each upload service is created on this thread, but its onHandleIntent runs on a new
     * thread, so the main looper stays free while the transfer runs. It always returns true so it
     * can lead an && chain and pump services on each poll.
     */
    private boolean runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (EnumDownloadsService.class.getName().equals(name)) {
                Robolectric.buildIntentService(EnumDownloadsService.class, started).handleIntent();
            } else if (FileUploadService.class.getName().equals(name)) {
                // the service is made on the main thread; its worker polls the transfer on its own
                final Intent upload = started;
                final FileUploadService service = Robolectric.buildIntentService(FileUploadService.class, upload).create().get();
                mUploads = service;
                new Thread(() -> {
                    try {
                        // onHandleIntent is protected, so it is called through reflection with the
                        // intent the service was started with.
                        Method handle = FileUploadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, upload);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }).start();
            }
        }
        return true;
    }

    /**
     * The top-level fragment in the main content area, whose child fragments are the screen's
     * tabs.
     */
    private Fragment content() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private VideosFragment videosTab() {
        return tab(VideosFragment.class);
    }

    /**
     * Returns the first child fragment of the given class, or null while the tabs are not attached
     * yet; callers poll until it is non-null.
     */
    private <F extends Fragment> F tab(Class<F> type) {
        for (Fragment f : content().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private RecyclerView videoRows() {
        return (RecyclerView) videosTab().getView().findViewById(R.id.downloads_videos_recycler_view);
    }

    /**
     * Selects Downloads in the navigation drawer, idles the main looper so the fragment
     * transaction runs, then runs the services it started.
     */
    private void openDownloads() throws Exception {
        NavigationView nav = (NavigationView) mActivity.findViewById(R.id.nav_view);
        mActivity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_downloads));
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /**
     * Clicks a row of the latest bottom-sheet dialog. On the video sheet, the tests below show row
     * 0 plays, 1 casts, 2 uploads and 3 deletes.
     */
    private void pickAction(int row) {
        ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_listview);
        actions.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the phone: its storage with a Downloads folder and a media store, storage access granted, on Wi-Fi */
    private File phone() throws Exception {
        // Storage must read as mounted before the app starts, or it would not scan it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // outside Robolectric's folder, whose name (this test's) would match the app's "Download" filters
        ShadowEnvironment.setExternalStorageDirectory(mStorage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(mStorage.getRoot().toPath());
        // With both directories pointed at the temporary root, this resolves to <root>/Download.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The media store and the storage grant are installed before the app starts, so its first
        // queries see them.
        mStore = TestMediaStore.install();
        MediaScreens.grantStorage();
        onWifi();
        return downloads;
    }

    /** the app started and its Downloads screen listing the given number of videos */
    private void toDownloads(final int videos) throws Exception {
        // Each poll reruns the services, so the listing catches up with files added after the
        // screen opened.
        mActivity = mStart.toHome().get();
        openDownloads();
        await("videos tab lists the downloads", () -> runServices() && videosTab() != null && videosTab().getView() != null
                && videoRows().getAdapter().getItemCount() == videos);
    }

    /** a video in Downloads, the phone on Wi-Fi, the app started and its Downloads screen listing the video */
    private File downloadsWithVideo(byte[] video) throws Exception {
        final File file = new File(phone(), "trip.mp4");
        Files.write(file.toPath(), video);
        toDownloads(1);
        return file;
    }

    /** Upload from the video's sheet, confirmed */
    private void upload() {
        // Row 0 opens the sheet, row 2 is Upload, and the positive button confirms. After this,
        // the latest dialog is either the target picker or an error.
        videosTab().onItemClick(null, 0);
        pickAction(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadWithoutAnyTargetSaysStorageNotFound() throws Exception {
        // Stopped before the app starts, so no media server is found, and no cloud keys are
        // stored, leaving no upload target.
        mUpnp.server().stop();
        downloadsWithVideo(new byte[1000]);
        upload();
        assertEquals(mActivity.getString(R.string.dialog_title_storage_not_found),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void uploadPickerOffersTheTargetsSetUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These preference values make the two cloud targets appear as set up. They are committed
        // before the app starts so it reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dropbox-access-key", "token").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("accountName", "someone@example.com").commit();
        // a second vendor server, named without a colon
        DlnaMediaServer den = new DlnaMediaServer(new File(mUpnp.folder(), "Holidays"), "Den");
        den.start();
        try {
            downloadsWithVideo(new byte[1000]);
            // Both servers must be found before Upload, or the picker would be built from a
            // partial list.
            await("vendor servers found", () -> DmsProvider.getInstance().getDivxServers().size() == 2);
            upload();
        } finally {
            // Stopped once the picker is built; the assertions only read the dialog.
            den.stop();
        }
        ListView targets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            offered.add(targets.getAdapter().getItem(i).toString());
        }
        // Den is removed wherever it appears, so its position among the servers is not asserted.
        // The rest must be exactly the two cloud names followed by the rule's server as the list
        // labels it.
        assertTrue(offered.remove("Den"));
        assertEquals("[" + app.getString(R.string.dropbox_display_name) + ", " + app.getString(R.string.google_drive_display_name)
                + ", Stand-in:\n Media]", offered.toString());
    }

    @Test
    public void uploadsDownloadedVideoToVendorServerByteForByte() throws Exception {
        // Seeded random bytes give the same 200000-byte content on every run, so the byte-for-byte
        // comparison cannot pass on zero-filled data.
        byte[] video = new byte[200000];
        new Random(3).nextBytes(video);
        File file = downloadsWithVideo(video);
        await("vendor server found", () -> DmsProvider.getInstance().getDivxServers().size() == 1);
        upload();
        ListView targets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No cloud keys are stored here, so the only target is the one server.
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        final File uploaded = new File(mUpnp.folder(), "Uploads/trip.mp4");
        // The completion notification is posted under the same path-hash id that the file status
        // uses.
        final int tag = file.getAbsolutePath().hashCode();
        awaitUploaded(file);
        assertArrayEquals(video, Files.readAllBytes(uploaded.toPath()));
        NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion text is formatted with the server's display name.
        assertEquals(mActivity.getString(R.string.notification_message_fmt_upload_complete, mActivity.getString(R.string.title_dms_display_name)),
                shadowOf(shadowOf(notifications).getNotification(tag)).getContentText().toString());
    }

    @Test
    public void uploadsVideoOver2GiBToVendorServerComplete() throws Exception {
        File file = downloadsWithVideo(new byte[1000]);
        RandomAccessFile big = new RandomAccessFile(file, "rw");
        // Integer.MAX_VALUE + 1001 is 2147484648 bytes, which is 2^31 + 1000. This is past what a
        // signed int can count, so the copied length shows whether sizes and offsets were kept in
        // longs. The file is extended after listing, so the app sees its new length only at upload
        // time.
        big.setLength(Integer.MAX_VALUE + 1001L);
        big.close();
        await("vendor server found", () -> DmsProvider.getInstance().getDivxServers().size() == 1);
        upload();
        pickVendorServer();
        File uploaded = new File(mUpnp.folder(), "Uploads/trip.mp4");
        try {
            awaitUploaded(file);
            assertEquals(file.length(), uploaded.length());
        } finally {
            // Removes the copy of more than 2 GiB from the server folder even when the test fails.
            uploaded.delete();
        }
    }

    @Test
    public void tappingTheUploadingVideoCancelsItsUpload() throws Exception {
        File file = downloadsWithVideo(new byte[1000]);
        RandomAccessFile big = new RandomAccessFile(file, "rw");
        // 256 MiB, which is 268435456 bytes, is large enough that the transfer is still running
        // when the row is tapped.
        big.setLength(256L * 1024 * 1024);
        big.close();
        final int tag = file.getAbsolutePath().hashCode();
        await("vendor server found", () -> DmsProvider.getInstance().getDivxServers().size() == 1);
        upload();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        await("upload running", () -> runServices() && mUploads != null);
        // Private field of the upload service; when it equals this file's tag, the service has
        // started tracking this upload, so the list shows it as uploading.
        Field current = FileUploadService.class.getDeclaredField("mCurrentTrackingTag");
        current.setAccessible(true);
        await("upload polled", () -> {
            try {
                return current.getInt(mUploads) == tag;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // the list shows it uploading: a tap asks to cancel
        videosTab().onItemClick(null, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for status 4, the value this test and the download test both wait for under the
        // label "cancelled".
        await("cancelled", () -> DivXMobileApp.getInstance().getFileStatus(tag) == 4);
    }

    @Test
    public void downloadedVideoPlaysOnPhoneAndShowsItsInfo() throws Exception {
        final File file = downloadsWithVideo(new byte[1000]);

        // Play is row 0. It must start the player activity with the file's absolute path as
        // "videoUrl".
        videosTab().onItemClick(null, 0);
        pickAction(0);
        Intent player = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), player.getStringExtra("videoUrl"));

        // Counts dialogs first, so a long press is shown to add exactly one dialog whatever was
        // shown before.
        int dialogs = ShadowDialog.getShownDialogs().size();
        videosTab().onItemLongPress(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void photosTabListsTheStorePhotosUnderDownloadsAndUploadsOne() throws Exception {
        phone();
        byte[] photo = new byte[3000];
        new Random(5).nextBytes(photo);
        // Only the store entry under "Download/" belongs on the Downloads photos tab. The
        // "Pictures/" entry must stay out, so the tab lists exactly one title.
        File cat = mStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Download/cat.jpg", "image/jpeg", 1600000000L, 0, photo);
        mStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/lake.png", "image/png", 1600000001L, 0, new byte[10]);
        toDownloads(0);
        await("photos tab shown", () -> tab(PhotosFragment.class) != null && tab(PhotosFragment.class).getView() != null);
        RecyclerView photos = MediaScreens.recycler(tab(PhotosFragment.class));
        MediaScreens.awaitRows(mStart, photos, 1);
        assertEquals(Collections.singletonList("cat.jpg"), MediaScreens.titles(photos, R.id.photo_title_textview));

        await("vendor server found", () -> DmsProvider.getInstance().getDivxServers().size() == 1);
        // The photo's sheet is matched by its Upload label rather than by row index, then
        // confirmed. With no cloud keys, the server is the first target.
        photos.getChildAt(0).performClick();
        MediaScreens.tapSheet(mActivity.getString(R.string.action_upload), 0);
        MediaScreens.confirm();
        pickVendorServer();
        awaitUploaded(cat);
        assertArrayEquals(photo, Files.readAllBytes(new File(mUpnp.folder(), "Uploads/cat.jpg").toPath()));
    }

    @Test
    public void downloadedVideoDeletesFromDiskAndListAndTheOtherCasts() throws Exception {
        File downloads = phone();
        // Two files are present, and the assertions do not depend on the list's order.
        Files.write(new File(downloads, "a.mp4").toPath(), new byte[1000]);
        Files.write(new File(downloads, "b.mp4").toPath(), new byte[1000]);
        toDownloads(2);
        // The file behind row 0 is read from the adapter; the other of the two names is the one
        // expected to remain.
        File gone = new File(((MediaCursorWrapper) ((DownloadsVideoAdapter) videoRows().getAdapter()).getItemAt(0)).getLocalUrl());
        File kept = new File(downloads, gone.getName().equals("a.mp4") ? "b.mp4" : "a.mp4");

        videosTab().onItemClick(null, 0);
        // Delete is row 3 and needs a confirmation. Afterwards the list shrinks to one row, the
        // file is gone from disk, and the other file stays.
        pickAction(3);
        MediaScreens.confirm();
        await("deleted", () -> videoRows().getAdapter().getItemCount() == 1);
        assertFalse(gone.exists());
        assertTrue(kept.exists());

        // Cast opens the carousel on the video, which hands it to the cast session
        videosTab().onItemClick(null, 0);
        // Cast is row 1 of the remaining row's sheet. It opens CastFragment, and the cast session
        // must hold the file's path as its media resource.
        pickAction(1);
        await("cast", () -> content() instanceof CastFragment && SessionManager.getInstance().getMediaResource() != null);
        assertEquals(kept.getAbsolutePath(), SessionManager.getInstance().getMediaResource().getLocalUrl());
    }

    @Test
    public void videoBeingDownloadedShowsItsBadgeAndATapCancelsIt() throws Exception {
        File downloads = phone();
        RandomAccessFile big = new RandomAccessFile(new File(mUpnp.folder(), "big.mp4"), "rw");
        // 512 MiB, which is 536870912 bytes, in the server folder keeps the download running long
        // enough to list and cancel it.
        big.setLength(512L * 1024 * 1024);
        big.close();
        mActivity = mStart.toHome().get();
        // The media URL is built from the server's description URL by replacing "/description.xml"
        // with "/media/big.mp4", so the file is fetched from the folder written above.
        new Downloader(mActivity).download(new VideoResource.Builder().title("big.mp4").mimeType("video/mp4")
                .publicUrl(mUpnp.server().getDescriptionUrl().replace("/description.xml", "/media/big.mp4")).build(), true);
        // The download target carries the same name in Downloads; its path hash is the tag the app
        // uses for this file's status.
        final File partial = new File(downloads, "big.mp4");
        final int tag = partial.getAbsolutePath().hashCode();
        // Status 2 is what the test waits for under the label "download running" before opening
        // the screen.
        await("download running", () -> DivXMobileApp.getInstance().getFileStatus(tag) == 2);
        openDownloads();
        await("listed", () -> runServices() && videosTab() != null && videosTab().getView() != null
                && videoRows().getAdapter().getItemCount() == 1);
        MediaScreens.awaitRows(mStart, videoRows(), 1);
        // A row being downloaded shows the badge view visible, with the system download icon as
        // its drawable.
        ImageView badge = (ImageView) videoRows().getChildAt(0).findViewById(R.id.downloads_animated_progress_imageview);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.drawable.stat_sys_download, shadowOf(badge.getDrawable()).getCreatedFromResId());

        // Tapping a downloading row asks to cancel. After confirming, the status reaches the
        // cancelled value and the partial file is removed from disk.
        videosTab().onItemClick(null, 0);
        MediaScreens.confirm();
        await("cancelled", () -> DivXMobileApp.getInstance().getFileStatus(tag) == 4);
        assertFalse(partial.exists());
    }

    /** runs the upload service until the file's status is complete */
    private void awaitUploaded(File file) throws InterruptedException {
        // Polls for up to 30000 ms until status 1, the complete status. Each pass runs newly
        // started services and idles the main looper so the app's callbacks run, then sleeps 50
        // ms.
        final int tag = file.getAbsolutePath().hashCode();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && DivXMobileApp.getInstance().getFileStatus(tag) != 1; ) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If the deadline passes, this assertion fails with the last status seen.
        assertEquals(1, DivXMobileApp.getInstance().getFileStatus(tag));
    }

    /** picks the vendor server in the upload picker */
    private void pickVendorServer() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Idles the main looper so the choice starts the upload before the test polls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myVideosUploadOneFromItsSheetAndTwoSelectedToVendorServer() throws Exception {
        phone();
        List<byte[]> bytes = new ArrayList<>();
        List<File> videos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Sizes 50000, 50001 and 50002, each filled from a seed equal to its index, so every
            // uploaded copy can be matched to its own source.
            byte[] video = new byte[50000 + i];
            new Random(i).nextBytes(video);
            bytes.add(video);
            videos.add(mStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/v" + i + ".mp4", "video/mp4",
                    1700000000L + i, 1000, video));
        }
        mActivity = mStart.toHome().get();
        // Opens My videos from the drawer and waits for the three store videos to be listed.
        MyVideosFragment myVideos = MediaScreens.open(mStart, mActivity, R.id.nav_videos, MyVideosFragment.class, 3);
        RecyclerView list = MediaScreens.recycler(myVideos);
        await("vendor server found", () -> DmsProvider.getInstance().getDivxServers().size() == 1);

        // The first video is uploaded on its own, from its sheet.
        list.getChildAt(0).performClick();
        MediaScreens.tapSheet(mActivity.getString(R.string.action_upload), 0);
        MediaScreens.confirm();
        pickVendorServer();

        // Enters select mode from the more menu, then selects the other two rows. The rows are
        // waited for between the taps so the second tap hits a bound view.
        MediaScreens.more(mStart, myVideos, R.string.action_select, 0, 3);
        list.getChildAt(1).performClick();
        MediaScreens.awaitRows(mStart, list, 3);
        list.getChildAt(2).performClick();
        // The more menu now acts on the selection, so one Upload sends both selected videos to the
        // server.
        myVideos.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        MediaScreens.tapSheet(mActivity.getString(R.string.action_upload), 0);
        MediaScreens.confirm();
        pickVendorServer();

        // Each of the three videos must reach the server folder with identical bytes, whichever
        // way it was sent.
        for (int i = 0; i < 3; i++) {
            awaitUploaded(videos.get(i));
            assertArrayEquals(bytes.get(i), Files.readAllBytes(new File(mUpnp.folder(), "Uploads/v" + i + ".mp4").toPath()));
        }
    }
}
