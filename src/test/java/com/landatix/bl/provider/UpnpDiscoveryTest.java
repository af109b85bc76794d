package com.landatix.bl.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDAServiceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.dms.DlnaMediaServer;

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
    public TemporaryFolder mFolder = new TemporaryFolder();

    private DlnaMediaServer mServer;
    private ServiceController<AndroidUpnpServiceImpl> mService;

    @Before
    public void setUp() throws Exception {
        // UPnP multicasts on every interface: only inside the namespace of tools/netns-test.sh.
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertTrue("not in the test network namespace: " + n, n.isLoopback() || n.getName().startsWith("upnp"));
        }
        File root = mFolder.getRoot();
        new File(root, "Holidays").mkdir();
        Files.write(new File(root, "clip.mp4").toPath(), new byte[1024]);
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(root, "photo.png"));
        mServer = new DlnaMediaServer(root, "Stand-in: Media");
        mServer.start();
        mService = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
    }

    @After
    public void tearDown() {
        mService.destroy();
        mServer.stop();
    }

    @Test
    public void contentDirectorySearchFindsServerAndBrowseListsRoot() throws Exception {
        AndroidUpnpService upnp = (AndroidUpnpService) mService.get().onBind(null);
        // jUPnP 3.0.3's AndroidUpnpServiceImpl.onCreate builds the stack but does not start it
        // (jupnp issue #273); Cling's did.
        upnp.get().startup();
        final AtomicReference<RemoteDevice> found = new AtomicReference<>();
        final CountDownLatch added = new CountDownLatch(1);
        upnp.getRegistry().addListener(new DefaultRegistryListener() {
            @Override
            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                found.set(device);
                added.countDown();
            }
        });
        upnp.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("ContentDirectory")));
        assertTrue("no media server found", added.await(20, TimeUnit.SECONDS));
        RemoteDevice device = found.get();
        assertEquals("DivX", device.getDetails().getManufacturerDetails().getManufacturer());
        assertEquals(mServer.getDescriptionUrl(), device.getIdentity().getDescriptorURL().toString());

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
