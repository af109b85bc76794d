/*
 * Checks Dropbox browsing end to end through MainActivity under Robolectric. Files are first
 * written into mCloud's Dropbox folder. The drawer then opens the cloud storage list, and after
 * sign-in the test reads the DropboxBrowser's RecyclerView through its DropboxAdapter. Background
 * work is awaited with StandInCloudRule.waitFor polls, and the main looper is idled after each
 * click so that posted UI work has run before the next check. The second test registers the test
 * object itself on the EventBus to collect SnackbarEvents while a revoked token is used.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.storage.StandInCloudRule;

import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * From the drawer's cloud storage screen into Dropbox: sign-in, the listing over several pages with
 * folders first and thumbnails, into a folder and back, and a file downloaded into Downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxBrowseTest {

    @Rule
    public final AppStart mStart = new AppStart();
    @Rule
    public final StandInCloudRule mCloud = new StandInCloudRule();

    /**
     * Set by each test from mStart.toHome(); every helper below reads through it, so none may run
     * before that call.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * Filled by snackbar() only while the test object is registered on the EventBus, which happens
     * only in the token test.
     */
    private final List<SnackbarEvent> mSnackbars = new ArrayList<>();

    /**
     * Looked up on every call because the view may not exist yet. Before the browser fragment is
     * shown this returns null, which is why the first listing wait checks for null.
     */
    private RecyclerView list() {
        return (RecyclerView) mMain.get().findViewById(R.id.dropbox_files_recycler_view);
    }

    /**
     * Names come back in adapter order, so assertions on this list check the browser's sort order
     * as well as its contents.
     */
    private List<String> names() {
        DropboxAdapter adapter = (DropboxAdapter) list().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getMetadata().name);
        }
        return names;
    }

    private void tap(int position) throws Exception {
        // findViewHolderForAdapterPosition returns null until a layout pass has bound that row, so
        // the click waits for it.
        StandInCloudRule.waitFor("row " + position, () -> list().findViewHolderForAdapterPosition(position) != null);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs the work the click posted, such as a folder load or a dialog, before the
        // caller checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void browsePagesFoldersFirstThumbnailsFolderAndBackThenDownload() throws Exception {
        File root = mCloud.dropboxFolder();
        // The root gets four entries: Trips (holding Rome and notes.txt), beach.jpg, clip.mp4 and
        // Albums.
        new File(root, "Trips/Rome").mkdirs();
        Files.write(new File(root, "Trips/notes.txt").toPath(), "ciao".getBytes());
        // beach.jpg is a real JPEG image, the kind of file the later wait expects a get_thumbnail
        // call for.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "beach.jpg"));
        // 3000 bytes of 7; the download counts as done once the local file reaches this length,
        // and is then compared byte for byte.
        byte[] clip = new byte[3000];
        Arrays.fill(clip, (byte) 7);
        Files.write(new File(root, "clip.mp4").toPath(), clip);
        new File(root, "clip.mp4").setLastModified(1262304000000L);     // 2010, before beach.jpg
        new File(root, "Albums").mkdir();
        // With a page size of 2 and four root entries, the listing needs a second page, so
        // list_folder/continue must be called.
        mCloud.dropbox().setPageSize(2);

        Application app = (Application) RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity starts, so no grant step stands between the
        // screens and the account and storage code.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mMain = mStart.toHome();
        NavigationView drawer = (NavigationView) mMain.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_cloud_storage, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView services = (ListView) mMain.get().findViewById(R.id.storage_listview);
        // Two services are listed; row 0, clicked next, is the Dropbox entry.
        assertEquals(2, services.getAdapter().getCount());
        services.performItemClick(services.getChildAt(0), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // allowDropboxAccess finishes the sign-in. The pause and resume that follow let the
        // resumed screen take up the finished sign-in, as the connect test also relies on.
        mCloud.allowDropboxAccess(mMain.get());
        mMain.pause().resume();

        // The count only reaches 4 once both pages have been merged into the adapter.
        StandInCloudRule.waitFor("listing", () -> list() != null && list().getAdapter().getItemCount() == 4);
        // Folders come before files, and each group is in name order: Albums before Trips,
        // beach.jpg before clip.mp4.
        assertEquals(Arrays.asList("Albums", "Trips", "beach.jpg", "clip.mp4"), names());
        assertTrue(mCloud.dropbox().getCalls().contains("2/files/list_folder/continue"));
        // The thumbnail request arrives after the listing is shown, so it is polled rather than
        // asserted.
        StandInCloudRule.waitFor("thumbnail", () -> mCloud.dropbox().getCalls().contains("2/files/get_thumbnail"));

        // Position 1 is Trips in the order asserted above.
        tap(1);
        StandInCloudRule.waitFor("folder listing", () -> names().equals(Arrays.asList("Rome", "notes.txt")));
        // Going back must bring the root listing back with all four entries.
        mMain.get().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StandInCloudRule.waitFor("root listing again", () -> names().size() == 4);

        File downloads = StandInCloudRule.downloads();
        // Position 3 is clip.mp4. Tapping a file opens a confirmation dialog, and its positive
        // button starts the download.
        tap(3);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File downloaded = new File(downloads, "clip.mp4");
        // The download writes on another thread, so the local file's length is polled until it
        // matches.
        StandInCloudRule.waitFor("download", () -> downloaded.length() == clip.length);
        assertArrayEquals(clip, Files.readAllBytes(downloaded.toPath()));

        // More: sort by date, oldest first (files after folders), then the grid.
        DropboxBrowser browser = (DropboxBrowser) mMain.get().getSupportFragmentManager().findFragmentById(R.id.content_main);
        // Sheet row 4 sorts by date, oldest first. clip.mp4, dated back above, moves ahead of
        // beach.jpg, while the folders stay at positions 0 and 1; so subList(2, 4) holds just the
        // two files.
        moreAction(browser, 4);
        assertEquals(Arrays.asList("clip.mp4", "beach.jpg"), names().subList(2, 4));
        // Sheet row 1 switches the list to a GridLayoutManager.
        moreAction(browser, 1);
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        StandInCloudRule.waitFor("grid cell", () -> list().findViewHolderForAdapterPosition(2) != null);
        // A grid cell is inflated from the grid item layout, which holds the thumbnail image view.
        assertNotNull(list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.dms_gridview_thumbnail_imageview));

        // Multi-select both files and download them: each gets its own name and notification.
        moreAction(browser, 0);
        // Sheet row 0 is used twice. First it starts selection, so taps on rows 2 and 3, the two
        // files after the date sort, select them. Then, with files selected, it asks to download
        // them.
        tap(2);
        tap(3);
        moreAction(browser, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // beach.jpg's expected size is read from the source file, since the JPEG encoder decides
        // it. Three files are expected because clip.mp4 was already downloaded once, and the
        // second copy must land under another name rather than overwrite it.
        File beach = new File(downloads, "beach.jpg");
        StandInCloudRule.waitFor("both downloads", () -> beach.length() == new File(root, "beach.jpg").length()
                && downloads.list().length == 3);
        // each file's notification ends as complete
        NotificationManager notifications = (NotificationManager) mMain.get().getSystemService(Context.NOTIFICATION_SERVICE);
        for (File file : downloads.listFiles()) {
            // The notification id the test expects for each file is the hashCode of its local
            // path.
            int tag = file.getPath().hashCode();
            StandInCloudRule.waitFor(file.getName() + " complete", () -> shadowOf(notifications).getNotification(tag) != null
                    && "Dropbox download complete".equals(shadowOf(shadowOf(notifications).getNotification(tag)).getContentText()));
        }
    }

    /** Picks the row at {@code index} of the browser's "more" action sheet. */
    private void moreAction(DropboxBrowser browser, int index) {
        // The RoboMenuItem carries only the action_more id, which is all onOptionsItemSelected
        // needs to open the sheet.
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        ListView sheet = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_listview);
        // No row view is passed; the sheet's item listener has to act on the position alone.
        sheet.performItemClick(null, index, index);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Otto calls this for every SnackbarEvent posted while the test object is registered.
     */
    @Subscribe
    public void snackbar(SnackbarEvent event) {
        mSnackbars.add(event);
    }

    @Test
    public void aTokenTheServerRefusesIsDroppedForGoodAndTheErrorShown() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        mMain = mStart.toHome();
        // The browser is put into content_main directly instead of through the drawer; commitNow
        // attaches it before sign-in completes.
        mMain.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, DropboxBrowser.newInstance("")).commitNow();
        String token = mCloud.allowDropboxAccess(mMain.get());
        // The token is revoked after it has been stored, so the browser's next request with it is
        // refused.
        mCloud.dropbox().revokeToken(token);     // unlinked on the web site meanwhile
        // Only the resume and the wait are inside the registration. unregister sits in finally, so
        // a failed wait does not leave the test subscribed on the shared bus.
        EventBus.getInstance().register(this);
        try {
            mMain.pause().resume();
            StandInCloudRule.waitFor("error shown", () -> !mSnackbars.isEmpty());
        } finally {
            EventBus.getInstance().unregister(this);
        }
        // Clearing the token is polled separately, since it may happen after the snackbar is
        // posted.
        StandInCloudRule.waitFor("token dropped", () -> AppPrefs.getDropboxAccessToken() == null);
        // A further resume must not store the refused token again.
        mMain.pause().resume();
        assertNull(AppPrefs.getDropboxAccessToken());
    }
}
