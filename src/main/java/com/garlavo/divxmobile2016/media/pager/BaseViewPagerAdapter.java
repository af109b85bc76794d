/*
 * Generic FragmentStatePagerAdapter over a list held by reference: the page count and each
 * position's item come straight from that list, and subclasses turn an item into a Fragment.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * A ViewPagerAdapter
 *
 */
public abstract class BaseViewPagerAdapter<Item> extends FragmentStatePagerAdapter {
    private List<Item> mItems;

    public BaseViewPagerAdapter(FragmentManager fm, List<Item> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        // Position must be within the current list size, because the item is looked up before any
        // fragment is built.
        return getFragmentForItem(mItems.get(position));
    }

    protected abstract Fragment getFragmentForItem(Item item);

    @Override
    public float getPageWidth(int position) {
        return 1.0f;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Swaps in a new list and notifies the pager; a caller that mutates the held list instead must
     * call notifyDataSetChanged itself.
     */
    public void setItems(List<Item> items) {
        mItems = items;
        notifyDataSetChanged();
    }


    public Item getListItem(int position) {
        return mItems.get(position);
    }


}
