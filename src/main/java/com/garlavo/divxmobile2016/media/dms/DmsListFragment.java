/*
 * Lists the media servers that answer on the network and opens a server's media when the user
 * picks one. DmsProvider hands discovered servers to onDmsListUpdated, which starts a DmsChecker.
 * The checker clears the list, then fetches each server's device descriptor over HTTP in the
 * background and sends a local broadcast for every server that answers 200 OK. DmsReceiver,
 * registered from onStart to onStop, saves each broadcast server in the media database, adds it to
 * mListItems and re-sorts the list on the UI thread. Picking a row resets the server's navigation
 * stack, starts DmsMediaScanner, sends a tracking event and replaces this fragment with
 * DmsMediaFragment.
 */
package com.garlavo.divxmobile2016.media.dms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.data.Dms;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.util.PublisherAd;
import com.garlavo.divxmobile2016.common.view.ListAdapter;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.common.view.ViewAnimator;
import com.garlavo.divxmobile2016.database.MediaDbHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDeviceIdentity;

public class DmsListFragment extends Fragment implements DmsProvider.DmsProviderCallback {

    @SuppressWarnings("unused")
    private final static String TAG = DmsListFragment.class.getSimpleName();

    /**
     * List behind mListAdapter, filled by DmsReceiver and emptied by DmsChecker. Both change it
     * only on the UI thread, through onPreExecute or runOnUiThread.
     */
    private final List<ListItem> mListItems = new ArrayList<ListItem>();
    private ListAdapter mListAdapter;
    private TextView mEmptyMessage;
    private DmsReceiver mDmsReceiver;
    private PublisherAd mPublisherAd;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps mListItems, the adapter and the receiver across configuration
        // changes, so onCreate runs only once for the instance.
        setRetainInstance(true);
        mDmsReceiver = new DmsReceiver();
        final String title = getString(R.string.title_media_servers);
        // The title is posted here and again in onResume, so it is set on first creation and
        // whenever the fragment comes back into view.
        EventBus.getInstance().post(new SetActionBarTitleEvent(title));

        mListAdapter = new ListAdapter(getActivity(), R.layout.listview_item_dms, mListItems);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_dms, container, false);

        final ListView dmsListView = (ListView) rootView.findViewById(R.id.dms_listview);
        dmsListView.setAdapter(mListAdapter);
        dmsListView.setOnItemClickListener(mOnItemClickListener);

        dmsListView.setEmptyView(mEmptyMessage);

        // Add ad placeholder
        final FrameLayout adContainer =
                (FrameLayout) rootView.findViewById(R.id.publisher_ad_container);
        // A layout without the ad container gets no ad.
        if (adContainer != null) {
            mPublisherAd = new PublisherAd();
            mPublisherAd.injectAd(getContext(), adContainer);
        }

        mEmptyMessage = (TextView) rootView.findViewById(R.id.dms_empty_textview);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPublisherAd.destroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver and the provider registration last from onStart to onStop, so the receiver
        // is live before the probe that registering starts can broadcast.
        final IntentFilter intentFilter = new IntentFilter(LocalBroadcaster.ACTION_BROADCAST);
        intentFilter.addCategory(LocalBroadcaster.CATEGORY_DMS);
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mDmsReceiver, intentFilter);
        DmsProvider dmsProvider = DmsProvider.getInstance();
        dmsProvider.register(this);
    }

    @Override
    public void onStop() {
        // Tear-down runs in the reverse order of onStart.
        DmsProvider.getInstance().unregister(this);
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(mDmsReceiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause clears the list, so each resume starts empty and refills from a new search.
        DmsProvider.getInstance().search();
        Tracking.sendScreenName("android-media-servers");
        final String title = getString(R.string.title_media_servers);
        EventBus.getInstance().post(new SetActionBarTitleEvent(title));
        // Ad placeholder
        mPublisherAd.resume();
    }

    @Override
    public void onPause() {
        // Ad placeholder
        mPublisherAd.pause();
        mListAdapter.clear();
        super.onPause();
    }

    @Override
    public void onDmsListUpdated(final List<Dms> dmsList) {
        // Provider callbacks can arrive when the fragment is not attached and getActivity() would
        // return null; those are dropped.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fades the empty message in over 600 ms. The receiver hides it as soon as the
                    // first reachable server arrives.
                    ViewAnimator.showViewFade(mEmptyMessage, 600L);
                    // AsyncTask.execute must be called on the UI thread, which this runnable runs
                    // on.
                    new DmsChecker(dmsList).execute();
                }
            });
        }
    }

    /**
     * Keeps only reachable servers in the list by probing each one and broadcasting those that
     * answer; the list itself is filled by DmsReceiver, not here.
     */
    private class DmsChecker extends AsyncTask<Void, Void, Void> {
        private final List<Dms> mDmsList;

        public DmsChecker(final List<Dms> dmsList) {
            mDmsList = dmsList;
        }

        @Override
        protected void onPreExecute() {
            if (isAdded()) {
                // Runs on the UI thread before any probe, so old rows are gone before new
                // broadcasts add to the list.
                mListItems.clear();
                mListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Servers are probed one at a time. With 10-second connect and read timeouts, one
            // server that never answers can hold up the rest for up to 20 seconds.
            for (final Dms dms : mDmsList) {
                try {
                    final Device device = DmsProvider.getInstance().getDeviceFromDms(dms);
                    final URL url = getDmsUrlFromDevice(device);
                    if (url != null) {
                        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.connect();
                        // Any other status, such as 404 or 500, leaves the server out of the list
                        // without logging anything.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            final Intent intent = LocalBroadcaster.newIntent();
                            intent.addCategory(LocalBroadcaster.CATEGORY_DMS);
                            // DmsReceiver reads the server back with getSerializableExtra under
                            // the same "dms" key.
                            intent.putExtra("dms", dms);
                            LocalBroadcaster.getInstance().sendBroadcast(intent);
                        }
                        connection.disconnect();
                    }
                } catch (final Exception e) {
                    // A failed probe, from an unreachable host to a timeout, is only logged, and
                    // the loop moves on to the next server.
                    Log.e("DmsChecker", "doInBackground: caught exception: ", e);
                }
            }
            return null;
        }
    }

    /**
     * Returns the device's descriptor URL, or null when the device or its identity is null. The
     * identity is cast to RemoteDeviceIdentity, so any other identity type throws
     * ClassCastException, which the probe loop catches for that server.
     */
    private static URL getDmsUrlFromDevice(final Device device) {
        return device != null ? device.getIdentity() != null ? ((RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL() : null : null;
    }

    /**
     * Receives DmsChecker's broadcasts only while registered, between onStart and onStop.
     */
    public class DmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isAdded()) {
                // The intent is handled only for its CATEGORY_DMS category, the one DmsChecker
                // adds.
                for (final String category : intent.getCategories()) {
                    if (LocalBroadcaster.CATEGORY_DMS.equals(category)) {
                        final Dms dms = (Dms) intent.getSerializableExtra("dms");
                        if (dms != null) {
                            // The server's id and URL are saved to the media database in
                            // onReceive, before the row is added on the UI thread.
                            SQLiteDatabase db = MediaDbHelper.getInstance().getWritableDatabase();
                            MediaDbHelper.getInstance().insertOrUpdateMediaServer(db, dms.getId(), dms.getUrl());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mListItems.add(new DmsListItem(dms, null, R.layout.listview_item_dms));
                                    mEmptyMessage.setVisibility(View.GONE);
                                    // DivX servers come first, and each group is ordered by
                                    // friendly name. A DivX "Zeta" therefore sorts before a
                                    // non-DivX "Alpha". A server that the provider no longer
                                    // resolves sorts last.
                                    Collections.sort(mListItems, new Comparator<ListItem>() {
                                        @Override
                                        public int compare(final ListItem lhs, final ListItem rhs) {
                                            // The casts hold because only DmsListItem objects are
                                            // added to mListItems.
                                            final DmsListItem itemL = (DmsListItem) lhs;
                                            final DmsListItem itemR = (DmsListItem) rhs;
                                            final Device devL = DmsProvider.getInstance().getDeviceFromDms(itemL.getDms());
                                            final Device devR = DmsProvider.getInstance().getDeviceFromDms(itemR.getDms());
                                            // If either device is missing, the missing one sorts
                                            // after the present one, and two missing devices
                                            // compare equal. With devL null and devR present the
                                            // result is 1, so the left item moves later.
                                            if (devL == null || devR == null) {
                                                return devL == null ? (devR == null ? 0 : 1) : -1;
                                            }
                                            if (DmsProvider.getInstance().isDivx(devL)
                                                    && DmsProvider.getInstance().isDivx(devR)) {
                                                return devL.getDetails().getFriendlyName()
                                                        .compareTo(devR.getDetails().getFriendlyName());
                                            } else if (DmsProvider.getInstance().isDivx(devL)) {
                                                return -1;
                                            } else if (DmsProvider.getInstance().isDivx(devR)) {
                                                return 1;
                                            } else {
                                                return devL.getDetails().getFriendlyName()
                                                        .compareTo(devR.getDetails().getFriendlyName());
                                            }
                                        }
                                    });
                                    // Sorting comes before the notify, so the adapter redraws
                                    // once, already in final order.
                                    mListAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Adding the transaction to the back stack lets Back pop DmsMediaFragment and show this list
     * again.
     */
    private void transition() {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.translate_slide_in_right,  // From the right
                        R.anim.translate_slide_out_left_100pct, // Out to left
                        R.anim.slide_in_left,     // When popped - left
                        R.anim.slide_out_right)   // When popped - out to right
                .replace(R.id.content_main, new DmsMediaFragment())
                .addToBackStack(null)
                .commit();
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                                        final int position, final long id) {
                    final DmsListItem item =
                            (DmsListItem) mListAdapter.getItem(position);
                    final Dms dms = item != null ? item.getDms() : null;
                    // A null item or a null server is only logged, and the click goes no further.
                    if (dms == null) {
                        Log.e(TAG, "onItemClick: dms is null");
                    } else {
                        // The stack is reset on every pick, so browsing starts at the server's
                        // root even if this Dms was browsed before.
                        dms.navStackClear();
                        dms.navStackPush("0");  // Push root directory object ID
                        DmsProvider.getInstance().onDmsSelected(dms);

                        // Start the DmsMediaScanner service for the selected server
                        Intent intent = new Intent(DmsListFragment.this.getContext(), DmsMediaScanner.class);
                        intent.putExtra(DmsMediaScanner.EXTRA_DMS, dms);
                        getContext().startService(intent);

                        // The provider may no longer resolve this server's device; its details are
                        // read below only when it does.
                        final Device device =
                                DmsProvider.getInstance().getDeviceFromDms(dms);

                        // Send metrics to track usage
                        final String serverInfo = device == null ? "" : device.getDetails().getFriendlyName()
                                + ", " + device.getDetails().getManufacturerDetails().getManufacturer()
                                + ", " + device.getDetails().getModelDetails().getModelName()
                                + ", " + device.getDetails().getModelDetails().getModelNumber();
                        // serverInfo joins friendly name, manufacturer, model name and model
                        // number with ", ", e.g. "Den, Maker, Box, 12". It is empty when the
                        // provider no longer resolves the device.
                        Log.d(TAG, "serverInfo: " + serverInfo);

                        // The event value is the number of servers listed when the pick was made.
                        new Tracking.Builder(DivXMobileApp.getContext())
                                .setCategory("android-ui-media-servers")
                                .setAction("android-ui-select-server")
                                .setLabel(serverInfo)
                                .setValue(mListAdapter.getCount())
                                .build()
                                .send();

                        transition();
                    }
                }
            };
}
