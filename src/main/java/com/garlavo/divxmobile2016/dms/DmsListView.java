/*
 * Shows the media servers reported by DmsProvider as a list, keeping only those whose device the
 * provider accepts through isDivx. The provider calls onDmsListUpdated with its full list. The
 * view then rebuilds its items on the UI thread and notifies the adapter, which reads the same
 * mListItems list.
 */
package com.garlavo.divxmobile2016.dms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.data.Dms;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.ListAdapter;
import com.garlavo.divxmobile2016.common.view.ListItem;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.Device;

public class DmsListView extends ListView implements DmsProvider.DmsProviderCallback {
    private final List<ListItem> mListItems = new ArrayList<>();
    private int mLayoutId;
    private ListAdapter mAdapter;

    public DmsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This constructor creates the adapter and sets the layout id used for every row. The adapter
     * wraps mListItems itself, so later changes to that list reach it once notifyDataSetChanged
     * runs.
     */
    public DmsListView(Context context, int layoutId) {
        this(context, (AttributeSet) null);
        mLayoutId = layoutId;
        mAdapter = new ListAdapter(context, layoutId, mListItems);
        setAdapter(mAdapter);
    }

    public DmsListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onDmsListUpdated(final List<Dms> dmsList) {
        // ListView data and adapter notifications belong on the UI thread, so the rebuild is
        // posted there whatever thread the provider calls from.
        Util.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (mListItems) {
                    // Each update replaces the whole list rather than merging it, so servers
                    // absent from dmsList disappear from the view.
                    mListItems.clear();
                    for (Dms dms : dmsList) {
                        Device device = DmsProvider.getInstance().getDeviceFromDms(dms);
                        if (DmsProvider.getInstance().isDivx(device))
                            mListItems.add(new DmsListItem(dms, null, mLayoutId));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
