package com.landatix.bl.provider;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.dms.DlnaMediaServer;

/**
 * Test helper: the stand-in media server serving a folder with a subfolder, a video and a photo,
 * started; only inside the network namespace of
 * tools/netns-test.sh (UPnP multicasts on every interface). Use inside a Robolectric test.
 */
public class StandInUpnpRule extends ExternalResource {

    private final TemporaryFolder mFolder = new TemporaryFolder();
    private DlnaMediaServer mServer;

    @Override
    protected void before() throws Throwable {
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Any other interface fails the test before the server starts, so the server never
            // multicasts outside the namespace.
            assertTrue("not in the test network namespace: " + n, n.isLoopback() || n.getName().startsWith("upnp"));
        }
        mFolder.create();
        File root = mFolder.getRoot();
        new File(root, "Holidays").mkdir();
        Files.write(new File(root, "clip.mp4").toPath(), new byte[1024]);
        // Written through ImageIO, so photo.png is a real PNG image rather than arbitrary bytes.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(root, "photo.png"));
        mServer = new DlnaMediaServer(root, "Stand-in: Media");
        mServer.start();
    }

    @Override
    protected void after() {
        // Only a started server is stopped.
        if (mServer != null) mServer.stop();
        mFolder.delete();
    }

    public DlnaMediaServer server() {
        return mServer;
    }

    /** the folder it serves (files added later are served too) */
    public File folder() {
        return mFolder.getRoot();
    }

}
