/*
 * Drives ListAdapter with stub rows that return a fixed View and report their ItemType ordinal as
 * the view type. It checks that the adapter asks each row for its view and passes the row's type
 * through unchanged.
 */
package com.garlavo.divxmobile2016.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Action sheets and server lists mix header and item rows; each row draws itself. */
@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    /**
     * Stub ListItem: it ignores the inflater and convert view and always returns the View it was
     * built with, so identity checks can prove the adapter used it.
     */
    private static class Row implements ListItem {
        final ItemType mType;
        final View mView;

        Row(ItemType type, View view) {
            mType = type;
            mView = view;
        }

        @Override
        public Object getData() {
            return null;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            return mView;
        }

        @Override
        public int getViewType() {
            // The ordinal serves as the view type, the same value the test expects back from
            // getItemViewType.
            return mType.ordinal();
        }
    }

    @Test
    public void rowsDrawThemselvesAndKeepTheirViewType() {
        Context context = RuntimeEnvironment.getApplication();
        View header = new TextView(context);
        List<ListItem> rows = new ArrayList<>();
        rows.add(new Row(ListItem.ItemType.HEADER, header));
        rows.add(new Row(ListItem.ItemType.ITEM, new TextView(context)));
        // Resource id 0 is passed because every row supplies its own View.
        ListAdapter adapter = new ListAdapter(context, 0, rows);

        assertSame(header, adapter.getView(0, null, new FrameLayout(context)));
        assertEquals(2, adapter.getViewTypeCount());
        assertEquals(ListItem.ItemType.HEADER.ordinal(), adapter.getItemViewType(0));
        assertEquals(ListItem.ItemType.ITEM.ordinal(), adapter.getItemViewType(1));
    }
}
