/*
 * Tests that start the app to MainActivity's home through the AppStart rule, then drive the shell
 * the way a user and the app's own components do: drawer menu actions, back presses, event bus
 * posts, permission results, preference clicks and activity results. Each test reads the outcome
 * from the fragment in the content container, from Robolectric's shadows (toasts, dialogs,
 * requested permissions) and from the views themselves. The EventBus singleton, the AppPrefs
 * counts and the shadows' "latest" toast and dialog are shared state, so each step asserts right
 * after the action that produced it. The static helpers at the bottom are package-visible so other
 * shell tests can reuse them. select and clickPreference idle the main looper after acting, so
 * fragment transactions and posted work have run before shown() is read.
 */
package com.garlavo.divxmobile2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.DownloadCounterUpdateEvent;
import com.garlavo.divxmobile2016.common.event.EnableActionBarSelectEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.event.ToastEvent;
import com.garlavo.divxmobile2016.common.view.WebView;
import com.garlavo.divxmobile2016.media.download.view.DownloadsTabbedFragment;
import com.garlavo.divxmobile2016.media.photo.view.MyPhotosFragment;
import com.garlavo.divxmobile2016.media.video.view.MyVideosFragment;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.settings.CloudStorageFragment;
import com.garlavo.divxmobile2016.settings.SettingsFragment;
import com.garlavo.divxmobile2016.storage.StorageFragment;
import com.garlavo.divxmobile2016.storage.googledrive.GoogleServiceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** MainActivity's shell from the start: drawer, badges, permissions and the bus-driven UI. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Home requests exactly this pair, in this order, with request code 1. The permission test
     * compares the arrays in order and sets the rationale flag on the first entry only.
     */
    static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Requested on its own with request code 2 when the cloud storage preference is tapped.
     */
    static final String ACCOUNTS = "android.permission.GET_ACCOUNTS";

    /**
     * Starts the app for each test; toHome() gives the controller of MainActivity once the home
     * screen is up.
     */
    @Rule
    public final AppStart mStart = new AppStart();

    @Test
    public void drawerOpensEachScreenAndBackExitsOnlyOnSecondPressWithinTwoSeconds() throws Exception {
        // Granting before the start lets every screen open without the permission path; only the
        // permission test leaves this out, to watch the requests happen.
        grant(STORAGE);
        grant(ACCOUNTS);
        MainActivity main = mStart.toHome().get();

        select(main, R.id.nav_downloads);
        Fragment downloads = shown(main);
        assertTrue(downloads instanceof DownloadsTabbedFragment);
        // Selecting the screen already shown keeps the same fragment instance and adds no back
        // stack entry, so the count is still 1 after two selects.
        select(main, R.id.nav_downloads);
        assertSame("re-selecting does nothing", downloads, shown(main));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        select(main, R.id.nav_videos);
        assertTrue(shown(main) instanceof MyVideosFragment);
        select(main, R.id.nav_photos);
        assertTrue(shown(main) instanceof MyPhotosFragment);
        select(main, R.id.nav_cloud_storage);
        assertTrue(shown(main) instanceof StorageFragment);
        select(main, R.id.nav_settings);
        assertTrue(shown(main) instanceof SettingsFragment);
        // Going home empties the back stack rather than pushing a new entry, so the count drops
        // from 1 to 0.
        select(main, R.id.nav_home);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shown(main) instanceof MainFragment);

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // With the drawer open, back only closes it: no toast is shown and the exit countdown does
        // not start.
        main.onBackPressed();
        // 20 steps of 50 ms give the drawer 1 s of looper time, and computeScroll advances its
        // scroller on each step.
        for (int i = 0; i < 20; i++) { // the drawer slides on frames, which nothing draws here
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse("the drawer closes first", drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(0, ShadowToast.shownToastCount());

        String pressAgain = main.getString(R.string.toast_message_press_again_to_exit);
        // First press on home with the drawer closed: a warning toast, no finish.
        main.onBackPressed();
        assertEquals(pressAgain, ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the 2 s window, so the next press counts as a first press again and warns
        // a second time (toast count 2). The press right after it falls inside the new window and
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse("a second press after 2 s only warns again", main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerBadgesFollowTheCountsOnResumeBroadcastAndDownloadEvent() throws Exception {
        // The counts are stored before the start, so the badges read at resume already hold them:
        // downloads 2, videos 1, photos 0.
        grant(STORAGE);
        AppPrefs.addNewDownloadMediaCount(2);
        AppPrefs.addNewVideoCount(1);
        MainActivity main = mStart.toHome().get();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        TextView downloads = (TextView) nav.getMenu().findItem(R.id.nav_downloads).getActionView();
        TextView videos = (TextView) nav.getMenu().findItem(R.id.nav_videos).getActionView();
        TextView photos = (TextView) nav.getMenu().findItem(R.id.nav_photos).getActionView();

        assertEquals("2", downloads.getText().toString());
        assertEquals(View.VISIBLE, downloads.getVisibility());
        // A text colour of 0 is fully transparent, so the badge view is visible but shows no
        // digit.
        assertEquals("a dot: no number shows", 0, videos.getCurrentTextColor());
        assertEquals(View.VISIBLE, videos.getVisibility());
        assertEquals(View.GONE, photos.getVisibility());
        // While any badge is shown, the toolbar's menu icon is the variant with a badge.
        assertEquals(R.drawable.ic_menu_white_with_badge_24dp, navigationIcon(main));

        // No idle is needed: the bus delivers on the posting thread, and the downloads count goes
        // from 2 to 3.
        EventBus.getInstance().post(new DownloadCounterUpdateEvent());
        assertEquals("3", downloads.getText().toString());

        AppPrefs.addNewPhotoCount(4); // broadcasts the badges refresh
        // Lets the broadcast sent by addNewPhotoCount reach the activity on the main looper.
        idle();
        assertEquals(View.VISIBLE, photos.getVisibility());

        // Visiting each counted screen clears its badge. Once all three are gone, the toolbar
        // falls back to the plain menu icon.
        select(main, R.id.nav_downloads);
        select(main, R.id.nav_videos);
        select(main, R.id.nav_photos);
        assertEquals(View.GONE, downloads.getVisibility());
        assertEquals(View.GONE, videos.getVisibility());
        assertEquals(View.GONE, photos.getVisibility());
        assertEquals(R.drawable.ic_menu_white_24dp, navigationIcon(main));
    }

    /**
     * Storage and accounts are asked for with their rationale; the accounts result of the cloud
     * storage entry arrives, and the account picker GoogleServiceHelper starts reports back to it.
     */
    @Test
    public void permissionsAskedWithRationaleAndResultsReachWhoAsked() throws Exception {
        // Nothing is granted here, so home itself requests storage as soon as it is shown.
        MainActivity main = mStart.toHome().get();
        ShadowActivity.PermissionsRequest home = shadowOf(main).getLastRequestedPermission();
        assertEquals("home asks for storage", 1, home.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(home.requestedPermissions));

        // Moving to settings first makes the refused switch visible: the content stays on
        // SettingsFragment instead of opening videos.
        select(main, R.id.nav_settings);
        // With the rationale flag set for storage, the shell shows its explanation dialog before
        // requesting again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        select(main, R.id.nav_videos);
        assertTrue("no access, no screen", shown(main) instanceof SettingsFragment);
        okOnRationale(main.getString(R.string.rationale_external_storage_permission));
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        grant(STORAGE);
        // Both entries are 0, PackageManager.PERMISSION_GRANTED. The last tracker hit's screen
        // field shows which pending action the code-1 result ran: the home screen's, which asked
        // first, not the videos entry's.
        main.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});
        List<Map<String, String>> hits = DivXMobileApp.getInstance().getDefaultTracker().getSentHits();
        assertEquals("the home screen's first grant runs", "android-home", hits.get(hits.size() - 1).get("&cd"));

        // Same rationale path for accounts, started from the cloud storage preference instead of
        // the drawer.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS, true);
        clickPreference(main, "cloud_storage");
        okOnRationale(main.getString(R.string.rationale_get_accounts_permission));
        ShadowActivity.PermissionsRequest accounts = shadowOf(main).getLastRequestedPermission();
        assertEquals(2, accounts.requestCode);
        // Until the accounts result comes in, the preference screen stays shown.
        assertTrue(shown(main) instanceof SettingsFragment);
        grant(ACCOUNTS);
        main.onRequestPermissionsResult(2, accounts.requestedPermissions, new int[]{0});
        // Tapping the row again now finds accounts granted, and the cloud storage screen opens.
        clickPreference(main, "cloud_storage");
        assertTrue(shown(main) instanceof CloudStorageFragment);

        // Puts one account of type com.google on the shadow AccountManager, so the picker has
        // something to return.
        shadowOf(AccountManager.get(main)).addAccount(new Account("someone@example.com", "com.google"));
        // A one-element array, because the anonymous delegate can only capture effectively final
        // locals. The "cancelled" marker would tell the cancel callback apart from a picked name.
        final String[] picked = new String[1];
        GoogleServiceHelper helper = new GoogleServiceHelper(main, new GoogleServiceHelper.Delegate() {
            @Override
            public void didSelectAccount(String accountName) {
                picked[0] = accountName;
            }

            @Override
            public void didCancelAccountSelection() {
                picked[0] = "cancelled";
            }
        });
        // chooseAccount starts the picker for a result on main. The test takes that intent and
        // feeds back RESULT_OK with the account name in KEY_ACCOUNT_NAME. The result goes back
        // through main and reaches the helper, which both calls its delegate and keeps the name.
        helper.chooseAccount();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.com"));
        idle();
        assertEquals("someone@example.com", picked[0]);
        assertEquals("someone@example.com", helper.getSelectedAccountName());
    }

    @Test
    public void busEventsDriveToastSnackbarAlertProgressTitleAndSelectMode() throws Exception {
        grant(STORAGE);
        MainActivity main = mStart.toHome().get();

        // The test expects the second argument, 1, to give a Toast.LENGTH_LONG toast.
        EventBus.getInstance().post(new ToastEvent("long toast", 1));
        assertEquals("long toast", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // The snackbar is attached somewhere in the window's view tree, so the test searches the
        // whole decor view for its text after idling.
        EventBus.getInstance().post(new SnackbarEvent("a snack"));
        idle();
        assertNotNull(findText(main.getWindow().getDecorView(), "a snack"));

        View progress = main.findViewById(R.id.app_bar_progress);
        EventBus.getInstance().post(new ShowProgressIndicatorEvent());
        assertEquals(View.VISIBLE, progress.getVisibility());
        EventBus.getInstance().post(new HideProgressIndicatorEvent());
        assertEquals(View.GONE, progress.getVisibility());

        EventBus.getInstance().post(new SetActionBarTitleEvent("Title"));
        assertEquals("Title", main.getSupportActionBar().getTitle());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Select mode clears the title, shows the select layout and locks the drawer closed.
        // Leaving it restores the earlier title and unlocks the drawer.
        EventBus.getInstance().post(new EnableActionBarSelectEvent(true));
        assertNull(main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_select_layout).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        EventBus.getInstance().post(new EnableActionBarSelectEvent(false));
        assertEquals("Title", main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_select_layout).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // An alert that carries a help link shows a framework AlertDialog, not the support one
        // used for rationales, with a Help positive button. Pressing it opens that link in the web
        // view screen.
        EventBus.getInstance().post(new AlertDialogEvent(-1, "Alert", "Look here", "http://www.app-vendor.example/help.html", null));
        android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.button_help), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertWebView(main, "http://www.app-vendor.example/help.html");
    }

    // ---- helpers shared by the shell's job tests

    static void grant(String... permissions) {
        // Granted on the application shadow, so permission checks from the activity and its
        // fragments all see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void idle() {
        // Runs only the main looper tasks that are due now; delayed ones wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainActivity main) {
        // Whatever fragment currently occupies the content container, or null if none does.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** picks a drawer item as a tap on it does */
    static void select(MainActivity main, int itemId) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's selection listener, the same one the drawer
        // calls on a tap.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** taps the row of the shown preference screen whose key is given */
    static void clickPreference(MainActivity main, String key) {
        ((PreferenceFragmentCompat) shown(main)).findPreference(key).performClick();
        // The click may post a fragment transaction or a permission request, so the looper is
        // drained before the caller reads the result.
        idle();
    }

    /**
     * The screen is the app's own WebView fragment, and its root view is a platform
     * android.webkit.WebView, whose shadow records the last URL it loaded.
     */
    static void assertWebView(MainActivity main, String url) {
        Fragment page = shown(main);
        assertTrue(page instanceof WebView);
        assertEquals(url, shadowOf((android.webkit.WebView) page.getView()).getLastLoadedUrl());
    }

    static TextView findText(View root, final String text) {
        // Matches the whole text exactly and returns the first hit of find's walk, or null when no
        // TextView has that text.
        return (TextView) find(root, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
    }

    /** the first view of the tree that matches, depth first */
    static View find(View view, Predicate<View> match) {
        // The node is tested before its children, and children are visited in index order, so a
        // match on a parent wins over its descendants. An empty tree yields null.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks the message of the latest dialog, then presses its positive button. The cast assumes
     * a support AlertDialog, which is what the rationale dialogs are. Idling lets the permission
     * request that follows the press be made.
     */
    private static void okOnRationale(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int navigationIcon(MainActivity main) {
        // Gives the drawable resource the toolbar's navigation icon was created from, which is how
        // the badge and plain menu icons are told apart.
        return shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }
}
