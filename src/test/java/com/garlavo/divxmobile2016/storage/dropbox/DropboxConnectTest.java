/*
 * Links and unlinks Dropbox from the Settings cloud storage screen. Tapping the Dropbox preference
 * while unlinked starts sign-in; mCloud finishes it, and the pause and resume let the screen store
 * the token, then fetch the account email and free space. Tapping again while linked asks for
 * confirmation, and accepting revokes the token on the server and clears it from AppPrefs.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.settings.CloudStorageFragment;
import com.garlavo.divxmobile2016.storage.StandInCloudRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings (from the drawer), cloud storage: links Dropbox through its sign-in and unlinks it after asking. */
@RunWith(RobolectricTestRunner.class)
public class DropboxConnectTest {

    @Rule
    public final AppStart mStart = new AppStart();
    @Rule
    public final StandInCloudRule mCloud = new StandInCloudRule();

    @Test
    public void connectStoresTokenShowsEmailAndFreeSpaceThenDisconnectAsks() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<MainActivity> main = mStart.toHome();
        final CloudStorageFragment fragment = StandInCloudRule.openCloudStorageSettings(main.get());
        // The preference key comes from a string resource, so the lookup follows whatever the
        // resource holds.
        final Preference dropbox = fragment.findPreference(main.get().getString(R.string.pref_cloud_storage_account_dropbox));

        dropbox.performClick();
        String token = mCloud.allowDropboxAccess(main.get());
        // The resume is where the finished sign-in is taken up and the token stored, so the
        // assertion below needs it first.
        main.pause().resume();

        assertEquals(token, AppPrefs.getDropboxAccessToken());
        // The summary is filled from an account request that completes later, so it is polled for
        // the email.
        StandInCloudRule.waitFor("account summary", () -> String.valueOf(dropbox.getSummary()).contains(StandInCloudRule.DROPBOX_EMAIL));
        // The expected free space is 100 << 20 = 104,857,600 bytes, written as a long.
        assertEquals((100L << 20) - 0, AppPrefs.getDropboxFreeSpaceAvailable());

        dropbox.performClick();
        // The second tap on a linked account shows this confirmation rather than starting sign-in
        // again.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInCloudRule.waitFor("token revoked", () -> AppPrefs.getDropboxAccessToken() == null);
        // The token must be invalid on the server too, not merely gone from AppPrefs.
        assertFalse(mCloud.dropbox().isTokenValid(token));

        // The finished sign-in is not taken up again once the account is disconnected.
        main.pause().resume();
        // The earlier finished sign-in must not be taken up again on this resume, so no token
        // reappears and the summary shows the connect prompt.
        assertNull(AppPrefs.getDropboxAccessToken());
        assertEquals(main.get().getString(R.string.pref_summary_tap_to_connect), dropbox.getSummary());
    }
}
