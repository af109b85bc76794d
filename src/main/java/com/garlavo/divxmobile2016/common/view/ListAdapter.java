/*
 * Feeds a ListView from ListItem objects. Each item reports its own view type and builds or
 * refills its own row, and the adapter only forwards position lookups and one shared inflater to
 * the items.
 */
package com.garlavo.divxmobile2016.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter for a ListView of ListItems: each row draws itself through ListItem.getView, and its
 * view type (HEADER or ITEM) decides which recycled views it may be given.
 */
public class ListAdapter extends ArrayAdapter<ListItem> {

    private final LayoutInflater mInflater;

    public ListAdapter(Context context, int layoutRes, List<ListItem> items) {
        super(context, layoutRes, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ItemType constant, so every getViewType() result must lie in
        // 0..count-1 for the ListView recycler.
        return ListItem.ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView, when not null, was recycled from a row of this item's view type, so the
        // item may refill it.
        return getItem(position).getView(mInflater, convertView, parent);
    }
}
