/*
 * Checks what My videos lists and how. It lists MediaStore videos but leaves out the one under
 * Download, sorts by name or date both ways, shows size and duration in the subtitle, and switches
 * to a grid. It also keeps the reverse-sort choice in default shared preferences across pause and
 * resume. The test adds four videos, opens the screen expecting three rows, then uses the more
 * helper for each sort and layout choice, reading the titles back after every step.
 */
package com.garlavo.divxmobile2016.media.video.view;

import static com.garlavo.divxmobile2016.media.MediaScreens.recycler;
import static com.garlavo.divxmobile2016.media.MediaScreens.more;
import static com.garlavo.divxmobile2016.media.MediaScreens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garlavo.divxmobile2016.AppStart;
import com.garlavo.divxmobile2016.MainActivity;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.MediaScreens;
import com.garlavo.divxmobile2016.media.TestMediaStore;
import com.garlavo.divxmobile2016.media.util.MediaUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** My videos from the start: the MediaStore's videos outside Downloads, sorted, as list and grid. */
@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    @Rule
    public final AppStart mStart = new AppStart();

    private TestMediaStore mStore;

    @Before
    public void setUp() throws Exception {
        MediaScreens.grantStorage();
        mStore = TestMediaStore.install();
    }

    @Test
    public void videosAreListedSortedBothWaysAndShownAsGrid() throws Exception {
        // By date added, alps is newest, then beach, then city. The date sorts below are checked
        // against this order.
        mStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/beach.mp4", "video/mp4", 1700000000L, 61000, new byte[10]);
        // A duration of 0 leaves the subtitle with the size alone, 20 B.
        mStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/alps.mp4", "video/mp4", 1710000000L, 0, new byte[20]);
        mStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/city.mkv", "video/x-matroska", 1690000000L, 5000, new byte[30]);
        // This one lies under Download, so it is not listed and the screen shows three rows.
        mStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Download/film.mp4", "video/mp4", 1720000000L, 1000, new byte[40]);
        ContentValues big = new ContentValues();
        // 3,000,000,000 bytes does not fit an int, hence the long. This SIZE replaces the 30-byte
        // file's size and is shown as 3.00 GB, in decimal units with two decimals.
        big.put(MediaStore.Video.Media.SIZE, 3000000000L);
        // Rows are selected by title, which the store took from the file name without its
        // extension.
        mStore.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big, "title = 'city'", null);
        ActivityController<MainActivity> main = mStart.toHome();

        MyVideosFragment videos = MediaScreens.open(mStart, main.get(), R.id.nav_videos, MyVideosFragment.class, 3);
        RecyclerView list = recycler(videos);
        // The default order is by name, A to Z.
        assertEquals(List.of("alps", "beach", "city"), titles(list, R.id.video_title_textview));
        assertEquals(List.of("20 B", "10 B, " + MediaUtil.formatTime(61000), "3.00 GB, " + MediaUtil.formatTime(5000)),
                titles(list, R.id.video_subtitle_textview));

        // Index 1 of the date choice puts the newest first, giving alps, beach, city.
        more(mStart, videos, R.string.action_sort_date, 1, 3); // date, newest first
        assertEquals(List.of("alps", "beach", "city"), titles(list, R.id.video_title_textview));
        // Under the date sort, the adapter's preview text for row 0 gives alps's date as a short
        // month name and a year.
        assertEquals("Mar 2024", ((MyVideosAdapter) list.getAdapter()).getPreviewText(0));
        more(mStart, videos, R.string.action_sort_date, 0, 3);
        // Index 0 puts the oldest first, which reverses the order.
        assertEquals(List.of("city", "beach", "alps"), titles(list, R.id.video_title_textview));
        // Name Z to A happens to give the same order here as oldest first.
        more(mStart, videos, R.string.action_sort_name, 1, 3); // name, Z to A
        assertEquals(List.of("city", "beach", "alps"), titles(list, R.id.video_title_textview));

        // The grid uses its own title view id, so the titles are read through that id.
        more(mStart, videos, R.string.action_layout_grid, 0, 3);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(List.of("city", "beach", "alps"), titles(list, R.id.video_gridview_title_textview));

        // The last sort choice was index 1, reversed, so after the pause and resume the saved flag
        // must be true.
        main.pause().resume();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("MyVideosFragment-savedReverseSort", false));
    }
}
