/*
 * Copies the direct children of one media server folder into the local media database, running on
 * the IntentService worker thread. It reads a Dms from the intent and asks DmsServiceConnection to
 * browse the container on top of that Dms's navigation stack. Each returned container and item is
 * stored through MediaDbHelper. The browse answers asynchronously through a listener, so the
 * worker thread blocks on a semaphore that onBrowseComplete releases; this keeps the intent from
 * finishing until the results are stored and an INSERT event has been broadcast.
 */
package com.garlavo.divxmobile2016.media.dms;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.data.Dms;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.Media;

import java.util.concurrent.Semaphore;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class DmsMediaScanner extends IntentService {
    private static final String TAG = DmsMediaScanner.class.getSimpleName();
    public static final String EXTRA_DMS = TAG + ".dms";

    private Dms mDms;
    /**
     * Starts with zero permits, so acquire blocks until onBrowseComplete releases one. Each browse
     * that was started leads to exactly one release, on success or failure, matching the single
     * acquire per intent.
     */
    private Semaphore mSema = new Semaphore(0);
    private int mItemCount;

    public DmsMediaScanner() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The listener callbacks below read mDms from another thread after browse returns.
            // IntentService handles intents one at a time and waits on the semaphore, so the field
            // is not replaced while a started browse is still running.
            mDms = (Dms) intent.getSerializableExtra(EXTRA_DMS);
            if (mDms == null) {
                Log.w(TAG, "onHandleIntent: dms is null");
            }
            else {
                long t1 = System.currentTimeMillis();
                Log.d(TAG, "container scan start");

                Device device = DmsProvider.getInstance().getDeviceFromDms(mDms);
                // The top of the Dms navigation stack names the container whose direct children
                // are scanned.
                String containerId = mDms.navStackPeek();
                mItemCount = 0;

                boolean browsing = DmsServiceConnection.getInstance().browse(device, containerId, new DmsServiceConnection.BrowseListener() {
                    @Override
                    public void onBrowseContainer(Container container) {
                        long t1 = System.currentTimeMillis();
                        Log.d(TAG, "onBrowseContainer: start");

                        MediaDbHelper mediaDbHelper = MediaDbHelper.getInstance();
                        SQLiteDatabase database = mediaDbHelper.getWritableDatabase();
                        // Each stored container is tied to this server through the Dms id, so
                        // entries from different servers are kept apart.
                        mediaDbHelper.insertIfNotExists(database, mDms.getId(), container, true);

                        long t2 = System.currentTimeMillis();
                        Log.d(TAG, "onBrowseContainer: end: time = [" + ((t2 - t1) / 1000.0f) + " sec]");
                    }

                    @Override
                    public void onBrowseItem(Item item) {
                        long t1 = System.currentTimeMillis();
                        Log.d(TAG, "onBrowseItem: start");

                        MediaDbHelper mediaDbHelper = MediaDbHelper.getInstance();
                        SQLiteDatabase database = mediaDbHelper.getWritableDatabase();
                        mediaDbHelper.insertIfNotExists(database, mDms.getId(), item, true);
                        DmsServiceConnection.dumpItem(item);

                        long t2 = System.currentTimeMillis();
                        Log.d(TAG, "onBrowseItem: end: time = [" + ((t2 - t1) / 1000.0f) + " sec]");

                        Intent looperIntent = LocalBroadcaster.newIntent();
                        looperIntent.addCategory(LocalBroadcaster.CATEGORY_DMS);
                        looperIntent.putExtra(LocalBroadcaster.EXTRA_MEDIA_DATABASE_EVENT, "");
                    }

                    @Override
                    public void onBrowseComplete() {
                        Log.d(TAG, "onBrowseContainer: complete");
                        // One INSERT broadcast is sent per browse, after every container and item
                        // has been stored, rather than one per row.
                        LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.INSERT);

                        MediaDbHelper mediaDbHelper = MediaDbHelper.getInstance();
                        mediaDbHelper.setDmsMediaItemCountToOne();

                        // Wakes the worker thread blocked in mSema.acquire. The connection's
                        // failure path also calls onBrowseComplete, so a failed browse ends the
                        // wait too.
                        mSema.release();
                    }
                });

                // Wait for the browse to complete, only if it was actually started
                if (browsing) {
                    try {
                        mSema.acquire();
                    } catch (InterruptedException e) {
                        // After an interrupt the wait ends early; the scan is then logged as
                        // complete even though callbacks may still arrive.
                        e.printStackTrace();
                    }
                }

                long t2 = System.currentTimeMillis();
                Log.d(TAG, "container scan complete: time = [" + ((t2 - t1) / 1000.0f) + " sec]");
            }
        }
    }
}
