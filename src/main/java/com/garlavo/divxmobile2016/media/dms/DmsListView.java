/*
 * A ListView that, once registered with DmsProvider, lists only the servers whose devices pass the
 * provider's isDivx check. Each onDmsListUpdated call posts work to the UI thread. There the item
 * list is rebuilt from the new server list and the adapter is notified. Only the (Context, int)
 * constructor creates the adapter and sets the row layout, so rows appear only in a view built
 * that way.
 */
package com.garlavo.divxmobile2016.media.dms;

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

    private final List<ListItem> mListItems = new ArrayList<ListItem>();
    private ListAdapter mAdapter;
    private int mLayoutId;

    public DmsListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DmsListView(final Context context, final int layoutId) {
        // Chains to the attribute constructors with no attributes and default style 0, then sets
        // up the adapter.
        this(context, null);

        mLayoutId = layoutId;
        mAdapter = new ListAdapter(context, layoutId, mListItems);
        setAdapter(mAdapter);
    }

    public DmsListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onDmsListUpdated(final List<Dms> dmsList) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mListItems) {
                    // The list is rebuilt from each update, so a server missing from the latest
                    // list drops out of the view.
                    mListItems.clear();
                    for (final Dms dms : dmsList) {
                        // Only DivX servers are listed
                        final Device dmsDevice =
                                DmsProvider.getInstance().getDeviceFromDms(dms);
                        if (DmsProvider.getInstance().isDivx(dmsDevice)) {
                            mListItems.add(new DmsListItem(dms, null, mLayoutId));
                        }
                    }
                    // Notifying inside the lock means the adapter sees the rebuilt list only after
                    // it is complete.
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
