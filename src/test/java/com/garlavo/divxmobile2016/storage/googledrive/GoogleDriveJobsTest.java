/*
 * Exercises Google Drive from the drawer's cloud storage screen. The test picks an account,
 * answers the account picker's result, then lists the root over several pages, downloads a file,
 * opens a folder, uploads through the picker, and finally checks the screen shows Drive as
 * connected. A second test links an account from Settings and checks that disconnecting revokes
 * its token. Unlike the Dropbox test, titles() sorts the names, so these assertions check contents
 * and not display order, and tap() finds rows by title.
 */
package com.garlavo.divxmobile2016.storage.googledrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.garlavo.divxmobile2016.settings.CloudStorageFragment;
import com.garlavo.divxmobile2016.storage.StandInCloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive from the drawer's cloud storage screen: the picked account reaches the helper and is
 * kept where the upload reads it; the root listing over several pages, into a folder, a download
 * into Downloads, and an upload into the root.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveJobsTest {

    @Rule
    public final AppStart mStart = new AppStart();
    @Rule
    public final StandInCloudRule mCloud = new StandInCloudRule();
    @Rule
    public final TemporaryFolder mLocal = new TemporaryFolder();

    /**
     * The activity itself rather than its controller, because these tests never pause or resume
     * it.
     */
    private MainActivity mMain;

    private RecyclerView list() {
        return (RecyclerView) mMain.findViewById(R.id.google_drive_files_recycler_view);
    }

    /**
     * Sorting makes the assertions independent of the order the browser shows.
     */
    private List<String> titles() {
        FileAdapter adapter = (FileAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    private void tap(String title) throws Exception {
        FileAdapter adapter = (FileAdapter) list().getAdapter();
        // The row is found by title, since the adapter's order is not assumed here.
        int position = 0;
        while (!adapter.getItem(position).getTitle().equals(title)) {
            position++;
        }
        // A final copy, so the lambda below can capture the position.
        final int at = position;
        StandInCloudRule.waitFor("row " + title, () -> list().findViewHolderForAdapterPosition(at) != null);
        list().findViewHolderForAdapterPosition(at).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooseAccountBrowseDownloadUpload() throws Exception {
        // The Drive root gets four entries: the Trips folder holding rome.jpg, clip.mp4 (4096
        // bytes), photo.png and notes.txt.
        java.io.File root = mCloud.driveFolder();
        new java.io.File(root, "Trips").mkdir();
        Files.write(new java.io.File(root, "Trips/rome.jpg").toPath(), new byte[]{1, 2, 3});
        byte[] clip = new byte[4096];
        Arrays.fill(clip, (byte) 9);
        Files.write(new java.io.File(root, "clip.mp4").toPath(), clip);
        Files.write(new java.io.File(root, "photo.png").toPath(), new byte[]{4});
        Files.write(new java.io.File(root, "notes.txt").toPath(), new byte[]{5});
        // With a page size of 2, the four root entries span two pages.
        mCloud.drive().setPageSize(2);

        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The account is added to the shadow AccountManager before the activity starts, so the
        // picker and the helper can find it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(StandInCloudRule.DRIVE_EMAIL, "com.google"));
        mMain = mStart.toHome().get();
        ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cloud_storage, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither Dropbox nor Drive is linked at the start.
        assertEquals(Arrays.asList("Tap to connect", "Tap to connect"), rows());
        ListView services = (ListView) mMain.findViewById(R.id.storage_listview);
        // Row 1 is Google Drive.
        services.performItemClick(services.getChildAt(1), 1, 1);

        // Picking Drive starts the account picker for a result; the test answers it with the
        // account name, as a real pick would.
        Intent picker = shadowOf(mMain).getNextStartedActivityForResult().intent;
        shadowOf(mMain).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, StandInCloudRule.DRIVE_EMAIL));
        shadowOf(Looper.getMainLooper()).idle();

        // Three rows are expected from four root entries: notes.txt is left out of this listing.
        // The count is reached only after both pages have loaded.
        StandInCloudRule.waitFor("root listing", () -> list() != null && list().getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Trips", "clip.mp4", "photo.png"), titles());

        java.io.File downloads = StandInCloudRule.downloads();
        // Tapping a file opens the confirmation dialog; its positive button starts the download.
        tap("clip.mp4");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        java.io.File downloaded = new java.io.File(downloads, "clip.mp4");
        // The download runs in the background, so the length is polled before the bytes are
        // compared.
        StandInCloudRule.waitFor("download", () -> downloaded.length() == clip.length);
        assertArrayEquals(clip, Files.readAllBytes(downloaded.toPath()));

        // Opening the folder replaces the listing with its one child.
        tap("Trips");
        StandInCloudRule.waitFor("folder listing", () -> titles().equals(Collections.singletonList("rome.jpg")));

        java.io.File local = mLocal.newFile("holiday.mp4");
        Files.write(local.toPath(), new byte[]{7, 7, 7});
        // The upload lands in the Drive root, even though the browser is inside Trips.
        StandInCloudRule.runUploads(StandInCloudRule.pickUploadTarget(mMain, Collections.<MediaResource>singletonList(
                new VideoResource.Builder().localUrl(local.getPath()).mimeType("video/mp4").size(3).title("holiday.mp4").build()), 0));
        assertArrayEquals(new byte[]{7, 7, 7}, Files.readAllBytes(new java.io.File(root, "holiday.mp4").toPath()));

        // The first back leaves Trips; the second leaves the browser for the cloud storage list,
        // which now shows Drive as connected.
        mMain.onBackPressed();
        mMain.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Tap to connect", "Connected"), rows());
    }

    /** The cloud storage screen's rows, Dropbox then Drive: connected or tap to connect. */
    private List<String> rows() {
        ListView services = (ListView) mMain.findViewById(R.id.storage_listview);
        List<String> rows = new ArrayList<>();
        // Only child views that have been laid out are read; both rows fit, so the list has two
        // entries.
        for (int i = 0; i < services.getChildCount(); i++) {
            rows.add(((TextView) services.getChildAt(i).findViewById(R.id.storage_subtitle_textview)).getText().toString());
        }
        return rows;
    }

    @Test
    public void settingsLinkTheChosenAccountAndDisconnectRevokesItsToken() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(StandInCloudRule.DRIVE_EMAIL, "com.google"));
        mMain = mStart.toHome().get();
        CloudStorageFragment settings = StandInCloudRule.openCloudStorageSettings(mMain);
        // The Drive preference is found by its key from a string resource.
        Preference drive = settings.findPreference(mMain.getString(R.string.pref_cloud_storage_account_google_drive));

        drive.performClick();
        Intent picker = shadowOf(mMain).getNextStartedActivityForResult().intent;
        shadowOf(mMain).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, StandInCloudRule.DRIVE_EMAIL));
        // The summary shows the chosen email as soon as the picker result is handled, with no
        // waiting.
        assertTrue(String.valueOf(drive.getSummary()).contains(StandInCloudRule.DRIVE_EMAIL));
        // The token is read before disconnecting, so revocation can be checked against the server
        // afterwards.
        String token = new GoogleServiceHelper(mMain, null).getCredential().getToken();

        drive.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlinking finishes in the background, so it is polled through a fresh helper.
        StandInCloudRule.waitFor("account unlinked", () -> !new GoogleServiceHelper(mMain, null).isAccountLinked());
        // The server must list the old token as revoked, not merely forget the account locally.
        assertTrue(mCloud.drive().isRevoked(token));
        assertEquals(mMain.getString(R.string.pref_summary_tap_to_connect), drive.getSummary());
    }
}
