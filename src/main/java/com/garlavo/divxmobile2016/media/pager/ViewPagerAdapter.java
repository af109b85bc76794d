/*
 * Creates a fresh PosterFragment for each page the pager requests and gives it the item before
 * returning it, so the fragment has its poster before its view is built.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class ViewPagerAdapter extends BaseViewPagerAdapter<PosterListItem> {
    public ViewPagerAdapter(FragmentManager fm, List<PosterListItem> items) {
        super(fm, items);
    }


    @Override
    protected Fragment getFragmentForItem(PosterListItem posterItem) {
        Fragment fragment = new PosterFragment();
        ((PosterFragment) fragment).setPosterListItem(posterItem);
        return fragment;
    }

}
