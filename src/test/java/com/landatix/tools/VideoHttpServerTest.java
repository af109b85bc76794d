package com.landatix.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** The app's HTTP server hands a registered file to a renderer, whole or from a range start. */
@RunWith(RobolectricTestRunner.class)
public class VideoHttpServerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private VideoHttpServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    private static byte[] get(String url, String range, int expectedCode, String[] contentRange) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        assertEquals(expectedCode, connection.getResponseCode());
        if (contentRange != null) contentRange[0] = connection.getHeaderField("Content-Range");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (expectedCode < 300) {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
        }
        connection.disconnect();
        return body.toByteArray();
    }

    @Test
    public void servesRegisteredFileWholeAndRanged() throws Exception {
        byte[] content = new byte[1000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        File file = mFolder.newFile("clip.mp4");
        Files.write(file.toPath(), content);

        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        mServer = new VideoHttpServer(port);
        mServer.start();
        VideoResource resource = new VideoResource();
        resource.setLocalUrl(file.getPath());
        resource.setNetworkPath(file.getPath());
        resource.setContentType("video/mp4");
        mServer.addResource(resource);
        String url = "http://127.0.0.1:" + port + file.getPath();

        assertArrayEquals(content, get(url, null, 200, null));

        String[] contentRange = new String[1];
        byte[] ranged = get(url, "bytes=200-499", 206, contentRange);
        // Only the start is honoured: the body runs to the end of the file.
        assertArrayEquals(Arrays.copyOfRange(content, 200, 1000), ranged);
        assertEquals("bytes 200-999/1000", contentRange[0]);

        // A path that was never registered is not served.
        get("http://127.0.0.1:" + port + "/storage/none.mp4", null, 204, null);
    }
}
