package com.garlavo.divxmobile2016.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.database.MediaQuery;
import com.garlavo.divxmobile2016.media.carousel.Carousel;
import com.garlavo.divxmobile2016.media.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Casting from the start: pick a TV, cast videos and photos, control playback (issue 14). */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {

    @Rule
    public final AppStart mStart = new AppStart();
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    private static final String TVS = "device.lounge.name=Lounge TV\ndevice.lounge.service=DLNA\ndevice.lounge.ip=127.0.0.2\n"
            + "device.dup.name=Zz Lounge again\ndevice.dup.service=DLNA\ndevice.dup.ip=127.0.0.2\n"
            + "device.den.name=Den Apple TV\ndevice.den.service=AirPlay\ndevice.den.ip=127.0.0.3\ndevice.den.pin=4321\n"
            + "device.attic.name=attic stick\ndevice.attic.service=FireTV\ndevice.attic.ip=127.0.0.4\n"
            + "device.box.name=Box\ndevice.box.service=DIAL\ndevice.box.ip=127.0.0.5\n";

    /** the one video the stand-in media store lists */
    static File sVideo;

    private File mVideo;

    @Before
    public void setUp() throws Exception {
        ConnectableDevice left = ConnectManager.getInstance().getConnectedDevice();
        if (left != null) left.disconnect(); // the process-wide manager outlives other tests' TVs
        mVideo = new File(mFolder.newFolder("Movies"), "clip.mp4");
        Files.write(mVideo.toPath(), mp4(60));
        sVideo = mVideo;
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
    }

    @After
    public void tearDown() {
        ConnectableDevice device = ConnectManager.getInstance().getConnectedDevice();
        if (device != null) device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("connectsdk.devices");
    }

    private ActivityController<MainActivity> start(String tvs) throws Exception {
        File devices = mFolder.newFile("devices.properties");
        Files.write(devices.toPath(), tvs.getBytes(StandardCharsets.UTF_8));
        System.setProperty("connectsdk.devices", devices.getPath());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return mStart.toHome();
    }

    /** The cast action of My videos: the carousel opens on the video and casts it. */
    private void castFromMyVideos(MainActivity main) throws Exception {
        Carousel.transitionToCarousel(main, main.getSupportFragmentManager(),
                Carousel.createMyVideosCastArgs(0, false, false));
    }

    private ListView awaitSheet() throws Exception {
        assertTrue(mStart.runMainUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(com.garlavo.divxmobile2016.R.id.bottom_sheet_listview) != null));
        return (ListView) ShadowDialog.getLatestDialog().findViewById(com.garlavo.divxmobile2016.R.id.bottom_sheet_listview);
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ConnectableDevice) list.getAdapter().getItem(i)).getFriendlyName());
        }
        return names;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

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

    private static String tvMedia(ConnectableDevice device) {
        final String[] url = new String[1];
        device.getCapability(MediaPlayer.class).getMediaInfo(new MediaPlayer.MediaInfoListener() {
            @Override
            public void onSuccess(com.connectsdk.core.MediaInfo info) {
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
        assertEquals(java.util.Arrays.asList("attic stick", "Den Apple TV", "Lounge TV"), rows(sheet));

        tap(sheet, 1);
        assertTrue(mStart.runMainUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog passcode = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(ConnectManager.getInstance().isConnected());
        ((EditText) shadowOf(passcode).getView()).setText("4321");
        passcode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(mStart.runMainUntil(() -> ConnectManager.getInstance().isConnected()));
        assertEquals("Den Apple TV", ConnectManager.getInstance().getConnectedDevice().getFriendlyName());
    }

    static byte[] box(String type, byte[]... children) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] child : children) body.write(child, 0, child.length);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    /** An MP4 of the given seconds with its moov after the media data, as cameras write it. */
    static byte[] mp4(int seconds) {
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isom".getBytes(StandardCharsets.US_ASCII));
        byte[] mdat = box("mdat", new byte[4096]);
        byte[] mvhd = box("mvhd", ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt(seconds * 1000).array());
        byte[] stco = box("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(ftyp.length + 8).array());
        byte[] moov = box("moov", mvhd, box("trak", box("mdia", box("minf", box("stbl", stco)))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp, 0, ftyp.length);
        out.write(mdat, 0, mdat.length);
        out.write(moov, 0, moov.length);
        return out.toByteArray();
    }

    /** The phone's media store, listing the test's one video (there is no thumbnail). */
    public static class StandInMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaQuery.Videos.CONTENT_URI) && sVideo != null) {
                cursor.addRow(new Object[]{1, sVideo.getPath(), "clip", 0, 0, "video/mp4", 60000, 0, 0, sVideo.length()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
