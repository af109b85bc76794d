/*
 * Covers the path from UPnP discovery to the database. StandInUpnpRule starts a media server on a
 * temporary folder; DmsProvider binds its discovery service and reports servers to a registered
 * callback; the server found is then selected and browsed by DmsMediaScanner, run inline as an
 * intent service. The test reads back with SQL the rows stored for the server's root container.
 * Discovery runs off the test thread, so the test polls the main looper until the callback fills
 * the list or 20 seconds pass.
 */
package com.landatix.bl.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;

import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.dms.DmsMediaScanner;
import com.garlavo.divxmobile2016.media.dms.DmsServiceConnection;
import com.landatix.data.Dms;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.landatix.tools.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PENDING (src/test/pending is not compiled): needs DivXMobileApp and the shared classes; move it
 * to src/test/java after the merge. DmsProvider discovers the stand-in media server through
 * jUPnP's Android service, and DmsMediaScanner, through DmsServiceConnection, browses its root
 * into the dms_media_item table. Runs only in the namespace of tools/netns-test.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class DmsDiscoveryBrowseTest {

    /**
     * The rule starts the server before the test, then stops it and deletes its folder afterwards.
     */
    @Rule
    public StandInUpnpRule mUpnpRule = new StandInUpnpRule();
    @Test
    public void discoversServerAndBrowsesRootIntoDatabase() throws Exception {
        // A thread-safe list, since the callback and the polling loop may run on different
        // threads.
        final List<Dms> found = new CopyOnWriteArrayList<>();
        DmsProvider provider = DmsProvider.getInstance();
        provider.register(new DmsProvider.DmsProviderCallback() {
            @Override
            public void onDmsListUpdated(List<Dms> aDmsList) {
                // Each update carries the whole current list, so it replaces the contents rather
                // than adding to them.
                found.clear();
                found.addAll(aDmsList);
            }
        });
        provider.bindToService();
        // Up to 20 seconds: idle() runs work posted to the main thread, and the sleep gives the
        // network threads time to find the server.
        for (long end = System.currentTimeMillis() + 20000; found.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(1, found.size());
        Dms dms = found.get(0);
        assertEquals("Stand-in: Media", dms.getTitle());
        assertEquals(1, provider.getDivxServers().size());

        // Bound and idled before the scan, so the connection the scanner browses through is in
        // place when it runs.
        DmsServiceConnection.getInstance().bindService(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        provider.onDmsSelected(dms);
        Intent scan = new Intent(RuntimeEnvironment.getApplication(), DmsMediaScanner.class)
                .putExtra(DmsMediaScanner.EXTRA_DMS, dms);
        // handleIntent runs the scan on the test thread, so the rows are stored by the time it
        // returns.
        Robolectric.buildIntentService(DmsMediaScanner.class, scan).handleIntent();

        List<String> rows = new ArrayList<>();
        // parent_container_id "0" selects the root's direct children, and ORDER BY title fixes the
        // order the assertion expects.
        Cursor c = MediaDbHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT item_type, title, public_url FROM dms_media_item WHERE server_id = ? AND parent_container_id = ?"
                        + " ORDER BY title", new String[]{dms.getId(), "0"});
        while (c.moveToNext()) {
            // Each row prints as item type, title and public URL; string concatenation prints a
            // missing URL as null.
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
        c.close();
        assertEquals("[DmsContainer Holidays null, DmsContainer Uploads null, DmsFile clip.mp4 /media/clip.mp4, "
                + "DmsFile photo.png /media/photo.png]", rows.toString());
    }
}
