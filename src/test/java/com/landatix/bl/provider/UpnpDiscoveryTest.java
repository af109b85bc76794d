package com.landatix.bl.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDAServiceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The discovery path the app's DMS code takes, through jUPnP's Android service, run inside the
 * network namespace of tools/netns-test.sh: the ContentDirectory search that DmsProvider sends
 * finds the stand-in media server, and a Browse of its root, as DmsServiceConnection sends it,
 * lists the folder. The same through DmsProvider and DmsServiceConnection is in
 * src/test/pending (it needs DivXMobileApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until DivXMobileApp compiles
public class UpnpDiscoveryTest {

    @Rule
    public StandInUpnpRule mUpnpRule = new StandInUpnpRule();

    @Test
    public void contentDirectorySearchFindsServerAndBrowseListsRoot() throws Exception {
        AndroidUpnpService upnp = mUpnpRule.upnp();
        // The stack's start-up search may have found it already, as DmsProvider allows for.
        upnp.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("ContentDirectory")));
        for (long end = System.currentTimeMillis() + 20000;
             upnp.getRegistry().getRemoteDevices().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals("media servers found", 1, upnp.getRegistry().getRemoteDevices().size());
        RemoteDevice device = upnp.getRegistry().getRemoteDevices().iterator().next();
        assertEquals("DivX", device.getDetails().getManufacturerDetails().getManufacturer());
        assertEquals(mUpnpRule.server().getDescriptionUrl(), device.getIdentity().getDescriptorURL().toString());

        Service<?, ?> cds = device.findService(new UDAServiceType("ContentDirectory"));
        assertNotNull(cds);
        final List<String> titles = new ArrayList<>();
        final CountDownLatch browsed = new CountDownLatch(1);
        upnp.getControlPoint().execute(new Browse(cds, "0", BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                for (DIDLObject o : didl.getContainers()) titles.add("folder " + o.getTitle());
                for (DIDLObject o : didl.getItems()) titles.add(o.getClazz().getValue() + " " + o.getTitle());
                browsed.countDown();
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                titles.add("failure " + defaultMsg);
                browsed.countDown();
            }
        });
        assertTrue("no browse answer", browsed.await(20, TimeUnit.SECONDS));
        assertEquals("[folder Holidays, folder Uploads, object.item.videoItem.movie clip.mp4, "
                + "object.item.imageItem.photo photo.png]", titles.toString());
    }
}
