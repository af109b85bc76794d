/*
 * Points Connect SDK discovery at a properties file of TVs through the connectsdk.devices system
 * property and starts it through CastDiscoveryWorkaround. A DiscoveryManager listener must then
 * receive each configured device with its named service. One device is connected through the
 * ConnectManager singleton, and the test waits for its ready callback. The main looper is idled
 * after each step because the callbacks are delivered there. tearDown stops discovery and clears
 * the property.
 */
package com.garlavo.divxmobile2016.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Discovery started from the home screen reports the configured TVs; picking one connects it. */
@RunWith(RobolectricTestRunner.class)
public class CastDiscoveryTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * One instance per test; tearDown stops whatever discovery it started.
     */
    private CastDiscoveryWorkaround mDiscovery = new CastDiscoveryWorkaround();

    @After
    public void tearDown() {
        mDiscovery.stopDiscovery();
        // Cleared so the next test's discovery does not read this test's temporary file.
        System.clearProperty("connectsdk.devices");
    }

    @Test
    public void configuredTvsReachTheListenersAndConnect() throws Exception {
        // Two devices, each described by name, service, model and IP keys under its own id.
        File devices = mFolder.newFile("devices.properties");
        Files.write(devices.toPath(), ("device.lounge.name=Lounge TV\n"
                + "device.lounge.service=DLNA\n"
                + "device.lounge.model=Renderer 1\n"
                + "device.lounge.ip=127.0.0.2\n"
                + "device.den.name=Den Stick\n"
                + "device.den.service=Roku\n"
                + "device.den.model=Roku Stick\n"
                + "device.den.ip=127.0.0.3\n").getBytes(StandardCharsets.UTF_8));
        // Set before startDiscovery so the file is in place when discovery runs.
        System.setProperty("connectsdk.devices", devices.getPath());

        mDiscovery.startDiscovery();
        mDiscovery.startDiscovery(); // on resume again: discovery is not started twice

        final List<ConnectableDevice> found = new ArrayList<>();
        DiscoveryManager.getInstance().addListener(new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                found.add(device);
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            }
        });
        // The listener is added only after discovery has started, yet idling still delivers both
        // devices.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, found.size());
        // Den Stick arrives first even though it is second in the file.
        assertEquals("Den Stick", found.get(0).getFriendlyName());
        assertNotNull(found.get(0).getServiceByName("Roku"));
        assertEquals("Lounge TV", found.get(1).getFriendlyName());
        assertNotNull(found.get(1).getServiceByName("DLNA"));

        final List<ConnectableDevice> ready = new ArrayList<>();
        ConnectManager.OnConnectionListener listener = new ConnectManager.OnConnectionListener() {
            @Override
            public void onDeviceReady(ConnectableDevice device) {
                ready.add(device);
            }

            @Override
            public void onDisconnected() {
            }
        };
        // ConnectManager is shared through getInstance, so the listener is removed in finally to
        // keep it from hearing later tests.
        ConnectManager.getInstance().addOnConnectListener(listener);
        try {
            ConnectManager.getInstance().connectToDevice(found.get(1));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ready.size());
            // The connected device is the same object that discovery reported.
            assertSame(found.get(1), ConnectManager.getInstance().getConnectedDevice());
        } finally {
            ConnectManager.getInstance().removeOnConnectListener(listener);
        }
    }
}
