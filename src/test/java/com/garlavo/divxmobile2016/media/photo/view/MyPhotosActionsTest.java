/*
 * Exercises the My photos actions from app start: opening one photo in the viewer, sharing and
 * deleting it from the viewer's action bar, and multi-select with its selection toolbar and its
 * delete and upload sheet. setUp grants storage and installs a TestMediaStore holding three images
 * with distinct byte sizes and timestamps. The list orders them newest first by that timestamp
 * argument, so rows 0, 1 and 2 are lake, moon and tree. Tests drive the UI through the
 * MediaScreens helpers and check both the views and the files on disk.
 */
package com.garlavo.divxmobile2016.media.photo.view;

import static com.garlavo.divxmobile2016.media.MediaScreens.awaitRows;
import static com.garlavo.divxmobile2016.media.MediaScreens.more;
import static com.garlavo.divxmobile2016.media.MediaScreens.recycler;
import static com.garlavo.divxmobile2016.media.MediaScreens.sheetRows;
import static com.garlavo.divxmobile2016.media.MediaScreens.tapSheet;
import static com.garlavo.divxmobile2016.media.MediaScreens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.MediaScreens;
import com.garlavo.divxmobile2016.media.TestMediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** The actions on My photos, from the start: the photo viewer and multi-select. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotosActionsTest {

    @Rule
    public final AppStart mStart = new AppStart();

    /**
     * Files returned by the store, used to check which photos still exist after a delete.
     */
    private TestMediaStore mStore;
    private File mLake;
    private File mMoon;
    private File mTree;

    @Before
    public void setUp() throws Exception {
        MediaScreens.grantStorage();
        mStore = TestMediaStore.install();
        // Byte sizes of 10, 20 and 30 tell the photos apart when a shared stream is read back;
        // moon is the 30-byte one.
        mTree = mStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/tree.jpg", "image/jpeg", 1600000000L, 0, new byte[10]);
        mLake = mStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/lake.png", "image/png", 1650000000L, 0, new byte[20]);
        mMoon = mStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/moon.jpg", "image/jpeg", 1610000000L, 0, new byte[30]);
    }

    @Test
    public void viewOpensTheCarouselOnThatPhotoWhichSharesAndDeletes() throws Exception {
        ActivityController<MainActivity> main = mStart.toHome();
        RecyclerView list = recycler(MediaScreens.open(mStart, main.get(), R.id.nav_photos, MyPhotosFragment.class, 3));

        list.getChildAt(1).performClick(); // moon
        // The sheet for the tapped row offers viewing on the phone, which should open the viewer
        // on moon.
        tapSheet(main.get().getString(R.string.action_view_on_phone), 0);
        PhotoViewFragment[] viewer = new PhotoViewFragment[1];
        // Pumps the main looper until content_main holds a resumed PhotoViewFragment. The
        // one-element array lets the lambda hand that fragment out, since a captured local must be
        // effectively final.
        assertTrue(mStart.runMainUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.content_main)
                instanceof PhotoViewFragment && (viewer[0] = (PhotoViewFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_main)).isResumed()));
        ActionMenuView bar = find(viewer[0].getView(), ActionMenuView.class);
        assertNotNull(bar.getMenu().findItem(R.id.action_photo_cast));

        // Sharing yields a FileProvider content uri rather than a file path, and reading it
        // through the resolver must give moon's 30 bytes.
        Uri shared = share(main.get(), bar);
        assertEquals(photo(main.get(), mMoon), shared);
        try (InputStream in = main.get().getContentResolver().openInputStream(shared)) {
            assertEquals(30, in.readAllBytes().length);
        }

        bar.getMenu().performIdentifierAction(R.id.action_photo_delete, 0);
        MediaScreens.confirm();
        assertFalse(mMoon.exists());
        // Deleting moon leaves the viewer on lake. The check repeats Share until that has
        // happened, and each pass starts a new chooser.
        assertTrue(mStart.runMainUntil(() -> photo(main.get(), mLake).equals(share(main.get(), bar))));
    }

    @Test
    public void multiSelectCountsTheSelectionOffersDeleteAndUploadAndDeletesIt() throws Exception {
        ActivityController<MainActivity> main = mStart.toHome();
        MyPhotosFragment photos = MediaScreens.open(mStart, main.get(), R.id.nav_photos, MyPhotosFragment.class, 3);
        RecyclerView list = recycler(photos);
        RecyclerPhotosAdapter adapter = (RecyclerPhotosAdapter) list.getAdapter();
        // Shown only while multi-select is on, as the visibility checks below expect.
        View toolbar = main.get().findViewById(R.id.toolbar_select_layout);

        more(mStart, photos, R.string.action_select, 0, 3);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // With multi-select on, a tap selects the row instead of opening its sheet.
        list.getChildAt(0).performClick();
        assertEquals(1, adapter.getSelectedItemCount());
        // Cancel both hides the toolbar and switches the adapter out of multi-select.
        main.get().findViewById(R.id.toolbar_cancel).performClick();
        assertEquals(View.GONE, toolbar.getVisibility());
        assertFalse(adapter.isMultiSelectEnabled());

        more(mStart, photos, R.string.action_select, 0, 3);
        list.getChildAt(0).performClick(); // lake
        // Waits for all three rows again before tapping the third, so that getChildAt(2) is tree.
        awaitRows(mStart, list, 3);
        list.getChildAt(2).performClick(); // tree
        assertEquals(2, adapter.getSelectedItemCount());
        // With a selection made, the more menu's sheet offers exactly Delete and then Upload.
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        assertEquals(List.of(main.get().getString(R.string.action_delete), main.get().getString(R.string.action_upload)), sheetRows());
        tapSheet(main.get().getString(R.string.action_delete), 0);
        MediaScreens.confirm();

        // Only moon remains, both in the list and on disk, and a finished delete also ends
        // multi-select.
        awaitRows(mStart, list, 1);
        assertEquals(List.of("moon.jpg"), titles(list, R.id.photo_title_textview));
        assertFalse(mLake.exists());
        assertFalse(mTree.exists());
        assertTrue(mMoon.exists());
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    /** taps Share and returns the photo the send intent carries, readable by the receiver */
    private static Uri share(MainActivity main, ActionMenuView bar) {
        bar.getMenu().performIdentifierAction(R.id.action_photo_share, 0);
        // Share starts a chooser, and the actual ACTION_SEND intent rides in its EXTRA_INTENT. The
        // read grant flag lets the receiving app open the content uri.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** the photo's uri from the app's file provider */
    private static Uri photo(MainActivity main, File file) {
        // The authority must match the one the app's FileProvider is registered under, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(main, main.getPackageName() + ".provider", file);
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * match, or null when the tree has none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
