/*
 * Opens My photos from app start with one MediaStore image under Download, then adds three more
 * while the screen is showing. It checks the empty message and that the Download image never
 * appears. It also checks the default newest-first order by the timestamp argument, the switch to
 * oldest first with its preview text, and that the grid layout keeps the order.
 */
package com.garlavo.divxmobile2016.media.photo.view;

import static com.garlavo.divxmobile2016.media.MediaScreens.recycler;
import static com.garlavo.divxmobile2016.media.MediaScreens.awaitRows;
import static com.garlavo.divxmobile2016.media.MediaScreens.more;
import static com.garlavo.divxmobile2016.media.MediaScreens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.MediaScreens;
import com.garlavo.divxmobile2016.media.TestMediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** My photos from the start: empty at first, then the MediaStore's photos outside Downloads, sorted, as list and grid. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {

    @Rule
    public final AppStart mStart = new AppStart();

    @Test
    public void emptyMessageThenPhotosSortedAsListAndGrid() throws Exception {
        MediaScreens.grantStorage();
        TestMediaStore store = TestMediaStore.install();
        // The only image lies under Download, which the list leaves out, so the screen must still
        // show the empty message.
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Download/saved.jpg", "image/jpeg", 1720000000L, 0, new byte[5]);
        ActivityController<MainActivity> main = mStart.toHome();
        MyPhotosFragment photos = MediaScreens.open(mStart, main.get(), R.id.nav_photos, MyPhotosFragment.class, 0);
        TextView empty = (TextView) photos.getView().findViewById(R.id.myphotos_empty_textview);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.get().getString(R.string.message_no_photos), empty.getText().toString());

        // These are added after the screen is open, and the list picks them up without being
        // reopened.
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/tree.jpg", "image/jpeg", 1600000000L, 0, new byte[10]);
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/lake.png", "image/png", 1650000000L, 0, new byte[20]);
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/moon.jpg", "image/jpeg", 1610000000L, 0, new byte[30]);
        RecyclerView list = recycler(photos);
        // Three rows, not four, because the Download image stays out.
        awaitRows(mStart, list, 3);
        assertEquals(View.GONE, empty.getVisibility());
        // Newest first by timestamp: lake 1650000000, moon 1610000000, tree 1600000000.
        assertEquals(List.of("lake.png", "moon.jpg", "tree.jpg"), titles(list, R.id.photo_title_textview));

        more(mStart, photos, R.string.action_sort_date, 0, 3); // oldest first
        assertEquals(List.of("tree.jpg", "moon.jpg", "lake.png"), titles(list, R.id.photo_title_textview));
        // Position 1 after the resort is moon, so this preview text is built from moon's
        // timestamp.
        assertEquals("Jan 2021", ((RecyclerPhotosAdapter) list.getAdapter()).getPreviewText(1));

        more(mStart, photos, R.string.action_layout_grid, 0, 3);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // Grid cells use their own title view id, which is why titles reads a different id here.
        assertEquals(List.of("tree.jpg", "moon.jpg", "lake.png"), titles(list, R.id.photos_gridview_title_textview));
    }
}
