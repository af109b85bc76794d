package com.garlavo.divxmobile2016.storage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.dropbox.core.android.AuthActivity;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.util.UploadPicker;
import com.garlavo.divxmobile2016.settings.CloudStorageFragment;
import com.garlavo.divxmobile2016.upload.FileUploadService;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.cloud.DriveApiServer;
import standin.cloud.DropboxApiServer;
import standin.cloud.LocalHttpsServer;

/**
 * Test helper: the stand-in Dropbox and Drive servers on 127.0.0.1:443 (the hosts file points the
 * SDKs' host names there), each serving a folder of its own, and the browser's part of Dropbox's
 * OAuth2 sign-in. Use inside a Robolectric test, in the tests' network namespace.
 */
public class StandInCloudRule extends ExternalResource {
    public static final String DROPBOX_EMAIL = "ann@example.com";
    public static final String DRIVE_EMAIL = "bob@example.com";

    private final TemporaryFolder mFolder = new TemporaryFolder();
    private LocalHttpsServer mServer;
    private DropboxApiServer mDropbox;
    private DriveApiServer mDrive;

    @Override
    protected void before() throws Throwable {
        AuthActivity.result = null;     // a new process: no sign-in finished yet (the SDK keeps it static)
        // The folder must exist before newFolder can make the subfolders.
        mFolder.create();
        // 100L << 20 evaluates to 104,857,600.
        mDropbox = new DropboxApiServer(mFolder.newFolder("dropbox"), DROPBOX_EMAIL, "Ann Example", 100L << 20);
        mDrive = new DriveApiServer(mFolder.newFolder("drive"), DRIVE_EMAIL, "Bob Example");
        // One HTTPS server carries both services. It is started last, once both have their
        // folders.
        mServer = new LocalHttpsServer(mDropbox, mDrive).start();
    }

    @Override
    protected void after() {
        try {
            // A failure to stop fails the test with an AssertionError. The throw then skips the
            // folder deletion.
            mServer.stop();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        mFolder.delete();
    }

    /**
     * As on a phone, the public Downloads folder lies in external storage, where the app's
     * FileProvider serves from (Robolectric keeps the two apart by default).
     */
    public static File downloads() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Moves Robolectric's external storage root to the Downloads folder's parent, so Downloads
        // lies inside it for the rest of the test.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        return downloads;
    }

    public DropboxApiServer dropbox() {
        return mDropbox;
    }

    public DriveApiServer drive() {
        return mDrive;
    }

    public File dropboxFolder() {
        // The same path before() created, so it is valid only after before() has run.
        return new File(mFolder.getRoot(), "dropbox");
    }

    public File driveFolder() {
        return new File(mFolder.getRoot(), "drive");
    }

    /**
     * Does what the browser does after the app started Dropbox's sign-in from {@code from}: the
     * user allows access and Dropbox redirects to db-<app key>://1/connect with a new token and
     * the sign-in's state. The redirect is delivered to the SDK's AuthActivity, which then ends.
     * Returns the token.
     */
    public String allowDropboxAccess(Activity from) {
        Intent start;
        // Skips earlier started activities that have no component or belong to another class. It
        // stops at AuthActivity, or fails once the queue is empty.
        do {
            start = shadowOf(from).getNextStartedActivity();
            assertNotNull("sign-in not started", start);
        } while (start.getComponent() == null || !start.getComponent().getClassName().equals(AuthActivity.class.getName()));
        // setup takes the activity through create, start and resume, and the idle then lets it
        // start the browser.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(auth.get()).getNextStartedActivity();
        assertNotNull("no browser opened", browser);
        // The browser intent's data is the sign-in page URI, and its k and state query parameters
        // are read from it.
        Uri page = browser.getData();
        String token = mDropbox.issueToken();
        // The redirect carries the token as oauth_token_secret and a fixed uid. Its state is
        // copied from the page so that it matches the sign-in that was started.
        Uri redirect = Uri.parse("db-" + page.getQueryParameter("k") + "://1/connect").buildUpon()
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", "12345")
                .appendQueryParameter("state", page.getQueryParameter("state"))
                .build();
        // newIntent hands the redirect to the running AuthActivity, as the browser's return would.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        // Pause, stop and destroy end the activity the way the system would after the redirect.
        auth.pause().stop().destroy();
        return token;
    }

    /** Opens Settings from the drawer and in it the cloud storage screen. */
    public static CloudStorageFragment openCloudStorageSettings(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The idle lets the drawer's navigation run its fragment transaction before content_main
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        settings.findPreference("cloud_storage").performClick();
        // Pending transactions run and the looper idles so that the fragment the preference click
        // put in place is found. The cast fails if it is not a CloudStorageFragment.
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (CloudStorageFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * Shows the app's upload picker for the resources over the activity and picks the row at
     * {@code option}; returns the upload service's intents that this started.
     */
    public static List<Intent> pickUploadTarget(Activity activity, List<MediaResource> resources, int option) {
        new UploadPicker(activity).upload(resources);
        // option is the index of the row in the picker dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> intents = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop drains the queue.
        // Intents for services other than FileUploadService are dropped.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(FileUploadService.class.getName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The upload service handles the intents, one after the other, as the phone's would. */
    public static void runUploads(List<Intent> intents) {
        for (Intent intent : intents) {
            // Each intent is handled synchronously on the test thread, through create and then
            // handleIntent, in list order. All uploads are therefore done when this method
            // returns.
            Robolectric.buildIntentService(FileUploadService.class, intent).create().handleIntent();
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper idles before every check so that work posted to the main thread runs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The time check comes after the condition check, so the condition gets one last check
            // even at the deadline. The 5 ms sleep gives background threads time, and an exception
            // from the condition ends the wait.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
