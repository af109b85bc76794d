/*
 * Tests uploads to Dropbox through the upload picker and the upload service. pickDropbox returns
 * the service intents the picker produces, and StandInCloudRule.runUploads runs them so the bytes
 * reach mCloud's Dropbox folder. The @Before method stores a freshly issued token, so every test
 * starts linked. The first test checks the stored free-space gate and the split between a single
 * upload call and an upload session. The second listens to FileStatusBroadcaster broadcasts to see
 * how a refused upload is reported.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.storage.StandInCloudRule;
import com.garlavo.divxmobile2016.upload.FileStatusBroadcaster;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Upload to Dropbox through the upload picker and the upload service. */
@RunWith(RobolectricTestRunner.class)
public class DropboxUploadTest {

    @Rule
    public final AppStart mStart = new AppStart();
    @Rule
    public final StandInCloudRule mCloud = new StandInCloudRule();
    @Rule
    public final TemporaryFolder mLocal = new TemporaryFolder();

    private MainActivity mActivity;
    /**
     * Collects AlertDialogEvents only while the test object is registered on the EventBus.
     */
    private final List<Object> mAlerts = new ArrayList<>();

    @Before
    public void signedIn() throws Exception {
        // The token is stored before toHome, so the activity starts with Dropbox already linked.
        AppPrefs.storeDropboxAccessToken(mCloud.dropbox().issueToken());
        mActivity = mStart.toHome().get();
    }

    @Subscribe
    public void alert(AlertDialogEvent event) {
        mAlerts.add(event);
    }

    private MediaResource video(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so the content is repeatable from run to run, and
        // files of different sizes differ.
        new Random(size).nextBytes(data);
        File file = mLocal.newFile(name);
        Files.write(file.toPath(), data);
        // The size given to the builder equals the file's real length, which the free-space check
        // compares against.
        return new VideoResource.Builder().localUrl(file.getPath()).mimeType("video/mp4").size(size).title(name).build();
    }

    /** Picks Dropbox in the picker; returns the upload service's intents. */
    private List<Intent> pickDropbox(MediaResource... resources) {
        // An empty list means the picker refused the upload and started no service work.
        return StandInCloudRule.pickUploadTarget(mActivity, Arrays.asList(resources), 0);
    }

    @Test
    public void refusedWhenStoredFreeSpaceIsTooSmallElseSmallInOneCallLargeInASession() throws Exception {
        MediaResource file = video("big.mp4", 2000);
        // Free space exactly equal to the 2000-byte file is refused, so the check needs more than
        // size <= free space.
        AppPrefs.setDropboxFreeSpaceAvailable(2000);
        EventBus.getInstance().register(this);
        try {
            assertTrue(pickDropbox(file).isEmpty());
        } finally {
            EventBus.getInstance().unregister(this);
        }
        // The refusal is reported through a single AlertDialogEvent, and nothing reaches the
        // Dropbox folder.
        assertEquals(1, mAlerts.size());
        assertFalse(new File(mCloud.dropboxFolder(), "big.mp4").exists());

        AppPrefs.setDropboxFreeSpaceAvailable(100L << 20);
        MediaResource small = video("small.mp4", 1000);
        // 11 << 20 = 11,534,336 bytes. The 1000-byte file goes up in one call and this one through
        // an upload session, so the split falls somewhere between those sizes.
        MediaResource large = video("large.mp4", 11 << 20);
        List<Intent> intents = pickDropbox(small, large);
        assertEquals(2, intents.size());
        StandInCloudRule.runUploads(intents);

        File root = mCloud.dropboxFolder();
        assertArrayEquals(Files.readAllBytes(new File(small.getLocalUrl()).toPath()), Files.readAllBytes(new File(root, "small.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(large.getLocalUrl()).toPath()), Files.readAllBytes(new File(root, "large.mp4").toPath()));
        // Exactly one plain upload call shows the large file did not use it; the finish call shows
        // it went through a session.
        assertEquals(1, java.util.Collections.frequency(mCloud.dropbox().getCalls(), "2/files/upload"));
        assertTrue(mCloud.dropbox().getCalls().contains("2/files/upload_session/finish"));
    }

    @Test
    public void aRefusedUploadIsReportedAsAnErrorNotComplete() throws Exception {
        AppPrefs.setDropboxFreeSpaceAvailable(100L << 20);
        MediaResource file = video("taken.mp4", 1000);
        // A one-byte file with the same name already exists in the Dropbox folder.
        Files.write(new File(mCloud.dropboxFolder(), "taken.mp4").toPath(), new byte[]{1});
        final List<Integer> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileStatusBroadcaster.ACTION_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Matches the broadcaster's action and default category. Statuses are appended in arrival
        // order, so the list shows the sequence and not just the set.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(FileStatusBroadcaster.EXTENDED_DATA_STATUS, 0));
            }
        }, filter);

        StandInCloudRule.runUploads(pickDropbox(file));     // the name is taken: Dropbox refuses (write mode add)
        // Idling delivers the local broadcasts queued on the main looper during the upload.
        shadowOf(Looper.getMainLooper()).idle();

        // Each status arrives as it was sent: started, then the error, and never complete.
        assertEquals(Arrays.asList(3, -1), statuses);
        // The existing file still holds its single byte, so the refused upload changed nothing
        // there.
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(mCloud.dropboxFolder(), "taken.mp4").toPath()));
    }
}
