/*
 * Inflates the video controller layout, takes the ViewPager that the layout's ImagePagerContainer
 * hands out, and checks that a page selection made on that pager reaches a listener set on a
 * ViewPagerHandler. The handler is built around the pager, holds the listener, and is itself
 * installed as the pager's listener. All three links must be in place before setCurrentItem is
 * called.
 */
package com.garlavo.divxmobile2016.media.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.divxmobile2016.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** ImagePager finds its pager through the container and listens to it through the handler. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerContainerTest {

    @Test
    public void theLayoutsPagerIsFoundAndItsPageChangesReachTheListener() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fragment_video_controller, null);
        ImagePagerContainer container = (ImagePagerContainer) root.findViewById(R.id.image_pager_container);
        ViewPager pager = container.getViewPager();
        assertNotNull(pager);

        // ViewPager clamps setCurrentItem to the adapter's count, so with three pages index 2 is
        // the last valid target.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            // Each page is a bare View that serves as its own key, which is what the identity
            // check in isViewFromObject expects.
            @Override public Object instantiateItem(ViewGroup parent, int position) {
                View page = new View(parent.getContext());
                parent.addView(page);
                return page;
            }
            @Override public void destroyItem(ViewGroup parent, int position, Object object) {
                parent.removeView((View) object);
            }
        });
        final List<Integer> selected = new ArrayList<>();
        ViewPagerHandler handler = new ViewPagerHandler(pager);
        handler.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        pager.setOnPageChangeListener(handler);

        // Without smooth scrolling the selection is reported at once, and moving from page 0 to
        // page 2 yields exactly one onPageSelected(2).
        pager.setCurrentItem(2, false);
        assertEquals(1, selected.size());
        assertEquals(2, (int) selected.get(0));
    }
}
