/*
 * Drives the photo edit screen end to end under Robolectric with native graphics, so bitmaps are
 * really drawn, compressed and decoded. setUp writes a solid orange 160x120 JPEG into the
 * MediaStore and names a device file in the connectsdk.devices property. It then starts at home,
 * replaces content_main with the editor and waits for the preview and the five-item filter strip.
 * Tests tap tools in the strip and actions in the bottom menu, collect snackbar messages from the
 * EventBus, and compare colors with a tolerance because JPEG shifts them. tearDown disconnects any
 * TV, clears the property and unregisters the collector.
 */
package com.garlavo.divxmobile2016.media.photo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.MediaQuery;
import com.garlavo.divxmobile2016.media.photo.edit.PhotoEditLayout;
import com.garlavo.divxmobile2016.media.photo.stickers.EditTextStickerView;
import com.garlavo.divxmobile2016.media.photo.stickers.StickerView;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The photo edit screen, opened from the app's start over the home screen as PhotoViewFragment's
 * edit command opens it, on a photo from the MediaStore: filters, sepia intensity, stickers, save,
 * cancel, cast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditFragmentTest {
    /**
     * The same orange as in the filter unit tests, so the expected filtered colors carry over:
     * grayscale 118 gray, sepia 165/147/114, invert 55/155/205.
     */
    static final int ORANGE = Color.rgb(200, 100, 50);
    /**
     * The photo's size. The preview and the saved edit keep it, while strip thumbnails come out
     * 640 wide.
     */
    static final int WIDTH = 160;
    static final int HEIGHT = 120;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    @Rule
    public final AppStart mStart = new AppStart();

    /**
     * Set in setUp. Every view lookup goes through it, since the editor lives in content_main.
     */
    MainActivity mActivity;
    /**
     * Snackbar messages in arrival order. Tests check that there are none, look for one by its
     * text, or read the first.
     */
    final List<String> mSnackbars = new ArrayList<>();

    /**
     * An inner class, so its subscriber method writes into this test's list. It is registered in
     * setUp and unregistered in tearDown.
     */
    public class SnackbarCollector {
        @Subscribe
        public void snackbar(SnackbarEvent event) {
            mSnackbars.add(event.getMessage());
        }
    }

    private final SnackbarCollector mCollector = new SnackbarCollector();

    /** A solid orange JPEG in Pictures, listed in the MediaStore and read back as the app reads it. */
    static MediaResource photoFromMediaStore(ContentResolver resolver) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "beach.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // Inserted into the same content uri the app queries, with a display name, a type and a
        // Pictures path.
        android.net.Uri uri = resolver.insert(MediaQuery.Photos.CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(ORANGE);
        try (java.io.OutputStream out = resolver.openOutputStream(uri)) {
            // Quality 100 keeps the colors close to ORANGE, though assertColor still allows a
            // small drift.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Read back with the app's own projection and sort order, then turned into a MediaResource
        // by MediaUtil, so the editor receives a resource built the way the app builds it.
        Cursor cursor = resolver.query(MediaQuery.Photos.CONTENT_URI, MediaQuery.Photos.PROJECTION,
                null, null, MediaQuery.Photos.SORT_ORDER);
        assertTrue(cursor.moveToNext());
        return MediaUtil.photoResourceFromCursor(cursor);
    }

    /** Opens the edit screen in content_main as PhotoViewFragment's mPhotoEditCommand does. */
    static void openEditor(MainActivity activity, MediaResource photo) {
        // Added to the back stack, so Done or Cancel pops back and content_main stops holding a
        // PhotoEditFragment. The tests check this after idling a second for the fade.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.content_main, PhotoEditFragment.newInstance(photo))
                .addToBackStack(null)
                .commit();
    }

    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // runMainUntil runs the main looper until the condition holds; if it never does, the
        // message names what was awaited.
        assertTrue("timed out waiting for " + what, mStart.runMainUntil(done));
    }

    static int centerPixel(Bitmap bitmap) {
        // For the 160x120 photo this is (80, 60), the spot the hat is dragged onto in the save
        // test.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static void assertColor(int expected, int actual) {
        // Passes when each channel is within 6 of the expected value. Alpha is ignored and is
        // masked out of the hex message.
        assertTrue(String.format("expected #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF),
                Math.abs(Color.red(expected) - Color.red(actual)) <= 6
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= 6
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 6);
    }

    @Before
    public void setUp() throws Exception {
        // Registered before the editor opens, so snackbars posted while the photo loads are caught
        // too.
        EventBus.getInstance().register(mCollector);
        MediaResource photo = photoFromMediaStore(
                org.robolectric.RuntimeEnvironment.getApplication().getContentResolver());
        // One stand-in TV on the network, found when the home screen starts discovery.
        File devices = mFolder.newFile("devices.properties");
        Files.write(devices.toPath(), ("device.lounge.name=Lounge TV\n"
                + "device.lounge.service=DLNA\n").getBytes(StandardCharsets.UTF_8));
        // Set before toHome, because the home screen's discovery is what finds the device.
        System.setProperty("connectsdk.devices", devices.getPath());
        mActivity = mStart.toHome().get();
        openEditor(mActivity, photo);
        // The strip needs an item laid out as well as a count of 5, or tool() has no view holder
        // to return.
        waitFor("the photo and the filter strip", () -> previewBitmap() != null
                && tools().getAdapter().getItemCount() == 5 && tools().getChildCount() > 0);
    }

    @After
    public void tearDown() {
        // Only the cast test connects a TV. It is disconnected here and the main looper is idled
        // before the property and the bus subscription are undone.
        ConnectableDevice tv = ConnectManager.getInstance().getConnectedDevice();
        if (tv != null) {
            tv.disconnect();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("connectsdk.devices");
        EventBus.getInstance().unregister(mCollector);
    }

    RecyclerView tools() {
        return (RecyclerView) mActivity.findViewById(R.id.photo_edit_tools_recycler_view);
    }

    PhotoEditLayout photoLayout() {
        return (PhotoEditLayout) mActivity.findViewById(R.id.photo_edit_layout);
    }

    /**
     * Returns null until the ImageView holds a BitmapDrawable. chooseFilter and the intensity test
     * treat a different Bitmap object as the sign of a new render.
     */
    Bitmap previewBitmap() {
        ImageView view = (ImageView) mActivity.findViewById(R.id.photo_edit_imageview);
        return view == null || !(view.getDrawable() instanceof BitmapDrawable)
                ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Where Done and cast write the edit; both tests expect exactly one file in it afterwards.
     */
    static File editCache() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".tmp/edit");
    }

    void clickAction(int id) {
        ActionMenuView menu = (ActionMenuView) mActivity.findViewById(R.id.photo_edit_bottom_actionmenu);
        // The bottom menu items are action views, so the click goes to the view itself.
        menu.getMenu().findItem(id).getActionView().performClick();
    }

    View tool(int position) {
        // A RecyclerView only has view holders for laid-out positions. Scrolling and a 50 ms idle
        // lay the item out; otherwise findViewHolderForAdapterPosition returns null.
        tools().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return tools().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a filter and waits until the preview has been rendered through it. */
    Bitmap chooseFilter(int position) throws Exception {
        // Kept so it can be compared by identity: any other Bitmap in the preview means the
        // filter's render has arrived.
        final Bitmap before = previewBitmap();
        tool(position).performClick();
        waitFor("the preview through the filter", () -> previewBitmap() != null && previewBitmap() != before);
        return previewBitmap();
    }

    void openMarkup() throws Exception {
        clickAction(R.id.action_photo_edit_markup);
        // The markup strip replaces the 5 filters with 17 tools.
        waitFor("the markup tools", () -> tools().getAdapter().getItemCount() == 17 && tools().getChildCount() > 0);
    }

    List<View> stickers() {
        List<View> stickers = new ArrayList<>();
        // Only sticker children count, in child order; the layout's other children are skipped.
        for (int i = 0; i < photoLayout().getChildCount(); i++) {
            View child = photoLayout().getChildAt(i);
            if (child instanceof StickerView || child instanceof EditTextStickerView) {
                stickers.add(child);
            }
        }
        return stickers;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Dispatched straight to the view, so x and y are in that view's own coordinates. The down
        // time and event time are the same instant, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the obtained event to the pool once dispatch is done.
        event.recycle();
    }

    @Test
    public void filterStripShowsThumbnailsOfThePhotoAndRendersThroughTheChosenFilter() throws Exception {
        // Listed in strip order. A solid photo has no edges, so Sketch turns its center white.
        String[] titles = {"None", "Grayscale", "Sepia", "Invert", "Sketch"};
        int[] centers = {ORANGE, Color.rgb(118, 118, 118), Color.rgb(165, 147, 114), Color.rgb(55, 155, 205), Color.WHITE};
        for (int i = 0; i < titles.length; i++) {
            View item = tool(i);
            assertEquals(titles[i], ((TextView) item.findViewById(R.id.filter_name_textview)).getText().toString());
            Bitmap thumb = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.photo_filter_imageview)).getDrawable()).getBitmap();
            // Thumbnails are 640 wide even though the photo is only 160.
            assertEquals(640, thumb.getWidth());
            assertColor(centers[i], centerPixel(thumb));
        }
        // The strip renders thumbnails only; the preview stays plain until a filter is tapped.
        assertColor(ORANGE, centerPixel(previewBitmap()));

        Bitmap gray = chooseFilter(1);
        // The render happens at the photo's own width, not the thumbnail's.
        assertEquals(WIDTH, gray.getWidth());
        assertColor(centers[1], centerPixel(gray));

        // None takes the filter off: the plain photo again, and Done just closes the screen.
        assertColor(ORANGE, centerPixel(chooseFilter(0)));
        clickAction(R.id.action_photo_edit_done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(mActivity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof PhotoEditFragment);
        // No snackbar appears: with no edit left, Done closes the screen without saving.
        assertTrue(mSnackbars.isEmpty());
    }

    @Test
    public void sepiaIntensityBarShowsForSepiaOnlyAndRendersAtTheChosenIntensity() throws Exception {
        final View adjuster = mActivity.findViewById(R.id.seek_bar_layout);
        SeekBar seekBar = (SeekBar) mActivity.findViewById(R.id.seek_bar);
        // Taken from the shadow so the test can end a drag directly. onStopTrackingTouch is what
        // asks for a render at the bar's current progress.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Released before any filter is chosen: nothing to render.
        listener.onStopTrackingTouch(seekBar);

        assertColor(Color.rgb(165, 147, 114), centerPixel(chooseFilter(2)));
        waitFor("the intensity bar", () -> adjuster.getVisibility() == View.VISIBLE);
        // Sepia starts at 50, the full-sepia intensity that gives 165/147/114.
        assertEquals(50, seekBar.getProgress());

        seekBar.setProgress(0);
        final Bitmap before = previewBitmap();
        // Progress 0 means no sepia, so the new render is plain orange again.
        listener.onStopTrackingTouch(seekBar);
        waitFor("the preview at intensity 0", () -> previewBitmap() != null && previewBitmap() != before);
        assertColor(ORANGE, centerPixel(previewBitmap()));

        chooseFilter(3);
        // Invert has no intensity, and choosing it hides the bar.
        waitFor("the intensity bar to hide", () -> adjuster.getVisibility() != View.VISIBLE);
    }

    @Test
    public void stickersAreAddedDraggedScaledRotatedAndDeleted() throws Exception {
        openMarkup();
        // Markup tool 0 adds an editable text sticker first.
        tool(0).performClick();
        assertTrue(stickers().get(0) instanceof EditTextStickerView);
        EditTextStickerView text = (EditTextStickerView) stickers().get(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A tap puts it in edit mode.
        touch(text, MotionEvent.ACTION_DOWN, 5, 5);
        touch(text, MotionEvent.ACTION_UP, 5, 5);
        // A down and an up without any move count as a tap.
        assertTrue(text.isFocused());

        for (int position : new int[] {2, 5, 9}) { // beard, glasses, hat
            tool(position).performClick();
        }
        assertEquals(4, stickers().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The hat was added last, so it is the fourth child, after the text sticker, the beard and
        // the glasses.
        StickerView hat = (StickerView) stickers().get(3);

        touch(hat, MotionEvent.ACTION_DOWN, 75, 50); // on the picture, between the handles
        // A move of (40, 30) from the down point becomes margins of 40 and 30, so the hat started
        // at 0, 0 and follows the finger's raw offset.
        touch(hat, MotionEvent.ACTION_MOVE, 115, 80);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) hat.getLayoutParams();
        assertEquals(40, params.leftMargin);
        assertEquals(30, params.topMargin);

        int width = hat.getWidth();
        View scale = hat.findViewById(R.id.sticker_scale_button);
        touch(scale, MotionEvent.ACTION_DOWN, 100, 100);
        touch(scale, MotionEvent.ACTION_MOVE, 130, 100);
        // A 30-pixel drag to the right grows the width by 60, twice the drag.
        assertEquals(width + 60, hat.getLayoutParams().width);

        View rotate = hat.findViewById(R.id.sticker_rotate_button);
        touch(rotate, MotionEvent.ACTION_DOWN, 300, 100);
        touch(rotate, MotionEvent.ACTION_MOVE, 100, 300);
        // Dragging the rotate handle from (300, 100) to (100, 300) sweeps an angle, so any
        // non-zero rotation passes.
        assertTrue(hat.getRotation() != 0f);

        // turned a quarter, the sticker grows taller from a sideways drag of the scale handle
        hat.setRotation(90f);
        shadowOf(Looper.getMainLooper()).idle();
        int height = hat.getHeight();
        touch(scale, MotionEvent.ACTION_DOWN, 100, 100);
        touch(scale, MotionEvent.ACTION_MOVE, 70, 100);
        // At 90 degrees, a 30-pixel drag to the left acts along the sticker's height and adds
        // twice that, 60.
        assertEquals(height + 60, hat.getLayoutParams().height);

        hat.findViewById(R.id.sticker_delete_button).performClick();
        // Delete removes only the hat; the other three stickers stay.
        assertEquals(3, stickers().size());
        assertFalse(stickers().contains(hat));
    }

    @Test
    public void mustacheWithoutAFaceSaysSoAndAddsAPlainMustache() throws Exception {
        openMarkup();
        tool(1).performClick();
        // A solid orange photo has no face, so detection fails. The sticker still arrives once
        // detection has run.
        waitFor("face detection", () -> !stickers().isEmpty());
        assertTrue(mSnackbars.contains("Error detecting face(s)"));
        // This checks the exact class: the fallback is a plain StickerView.
        assertEquals(StickerView.class, stickers().get(0).getClass());
    }

    @Test
    public void doneWritesTheFlattenedPhotoIntoTheMediaStore() throws Exception {
        chooseFilter(3);
        openMarkup();
        tool(9).performClick();
        final StickerView hat = (StickerView) stickers().get(0);
        // Waits for the hat's picture so it is there to be drawn into the save.
        waitFor("the hat picture", () -> ((ImageView) hat.findViewById(R.id.sticker_imageview)).getDrawable() != null);
        // Dragged by its middle onto the middle of the photo.
        touch(hat, MotionEvent.ACTION_DOWN, hat.getWidth() / 2, hat.getHeight() / 2);
        touch(hat, MotionEvent.ACTION_MOVE, photoLayout().getWidth() / 2, photoLayout().getHeight() / 2);
        shadowOf(Looper.getMainLooper()).idle();

        clickAction(R.id.action_photo_edit_done);
        // The save ends with a snackbar, whose text is checked at the end.
        waitFor("the save", () -> !mSnackbars.isEmpty());
        File[] written = editCache().listFiles();
        assertEquals(1, written.length);
        Bitmap saved = BitmapFactory.decodeFile(written[0].getPath());
        // The saved edit keeps the photo's 160x120 size.
        assertEquals(WIDTH, saved.getWidth());
        assertEquals(HEIGHT, saved.getHeight());
        // A corner the hat does not reach shows the inverted orange.
        assertColor(Color.rgb(55, 155, 205), saved.getPixel(4, 4));
        // The hat, a dark triangle, covers the middle.
        assertTrue(Color.red(centerPixel(saved)) < 80 && Color.blue(centerPixel(saved)) < 80);
        // The message includes the external images uri.
        assertTrue(mSnackbars.get(0), mSnackbars.get(0).contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void stickersAloneAreAnEditThatCancelAsksBeforeDiscarding() throws Exception {
        openMarkup();
        tool(9).performClick();
        // Markup tool 9 is the hat, as in the save test.
        assertEquals(1, stickers().size());
        // A filter, then None: only the filter goes; the sticker stays and is still an edit.
        clickAction(R.id.action_photo_edit_filter);
        waitFor("the filter strip", () -> tools().getAdapter().getItemCount() == 5 && tools().getChildCount() > 0);
        chooseFilter(1);
        assertColor(ORANGE, centerPixel(chooseFilter(0)));
        assertEquals(1, stickers().size());

        // Cancel asks first because the sticker still counts as an edit. Pressing the positive
        // button discards the stickers but leaves the editor open.
        clickAction(R.id.action_photo_edit_cancel);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stickers().isEmpty());

        // Nothing left to lose: Cancel closes the screen without asking.
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        clickAction(R.id.action_photo_edit_cancel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The latest dialog is still the earlier one, so Cancel showed no new confirmation.
        assertEquals(asked, ShadowDialog.getLatestDialog());
        Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertFalse(shown instanceof PhotoEditFragment);
    }

    @Test
    public void castWritesTheEditAndTheTvShowsIt() throws Exception {
        // On Wi-Fi, with this machine's loopback as the phone's address: the app's HTTP service
        // (port 6661) serves the edit to the TV.
        Context context = mActivity.getApplicationContext();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The one device listed in the properties file written in setUp.
        ConnectableDevice tv = DiscoveryManager.getInstance().getAllDevices().get(0);
        // Connected before the edit, so the cast action has a TV to send to.
        ConnectManager.getInstance().connectToDevice(tv);
        chooseFilter(3);

        clickAction(R.id.action_photo_edit_cast);
        final DeviceService screen = tv.getServiceByName("DLNA");
        final MediaControl.PlayStateStatus[] state = new MediaControl.PlayStateStatus[1];
        // Asks the TV's DLNA service for its play state on each loop pass, and stops once a reply
        // reports Playing.
        waitFor("the TV to show the edit", () -> {
            screen.getPlayState(new MediaControl.PlayStateListener() {
                @Override
                public void onSuccess(MediaControl.PlayStateStatus status) {
                    state[0] = status;
                }

                @Override
                public void onError(ServiceCommandError error) {
                }
            });
            return state[0] == MediaControl.PlayStateStatus.Playing;
        });
        // One-element arrays let the anonymous listeners hand their results back.
        final MediaInfo[] shown = new MediaInfo[1];
        screen.getMediaInfo(new MediaPlayer.MediaInfoListener() {
            @Override
            public void onSuccess(MediaInfo info) {
                shown[0] = info;
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        // Lets the media info reply arrive before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String[] written = editCache().list();
        assertEquals(1, written.length);
        // Cast writes the edit into the same cache as Done, under a name of edit_ followed by
        // digits and .jpg.
        assertTrue(written[0], written[0].matches("edit_\\d+\\.jpg"));
        assertTrue(shown[0].getMimeType(), shown[0].getMimeType().startsWith("image/"));
        // Fetches the image from the url the TV was given, served by the app's HTTP service on
        // loopback.
        HttpURLConnection connection = (HttpURLConnection) new URL(shown[0].getUrl()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Bitmap cast = BitmapFactory.decodeStream(in);
            // CastImageTask fits a landscape photo into a 16:9 frame of its width: 160x90.
            assertEquals(HEIGHT * 90 / 120, cast.getHeight());
            // The center still shows the inverted orange, so the cast carries the filter.
            assertColor(Color.rgb(55, 155, 205), centerPixel(cast));
        }
    }
}
