/*
 * Stand-in config/CDN server (the app maker's CDN can't be had here). It serves a data folder over
 * HTTP: a GET for <mount>/<path> answers with the file <folder>/<path> (404 when there is none), so
 * with the folder stubs/config and the mount "/media" it serves what ConfigManager fetches from
 * http://cdn.app-vendor.example/media: config/android/DivXMobileConfig_1.1.json and
 * images/sponsorLogoSideMenu.jpg. serve(path, file) answers one path with another file (e.g. the
 * kill-switch config). The host name points here through a setting (the JVM's jdk.net.hosts.file),
 * not through code. Run alone: java standin.config.ConfigServer <port> <folder> <mount>.
 */
package standin.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves only files, and answers non-GET requests and any path containing ".." with 404, not with
 * a method or request error.
 */
public class ConfigServer {

    private final File mFolder;
    private final String mMount;
    private final Map<String, File> mServed = new ConcurrentHashMap<>();
    private HttpServer mServer;

    public ConfigServer(File folder, String mount) {
        mFolder = folder;
        mMount = mount;
    }

    /** Answers GET <mount>/<path> with file from now on. */
    public void serve(String path, File file) {
        mServed.put(path, file);
    }

    public ConfigServer start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(mMount.isEmpty() ? "/" : mMount, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
        return this;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(mMount.length()).replaceFirst("^/+", "");
        File file = mServed.containsKey(path) ? mServed.get(path) : new File(mFolder, path);
        boolean found = !path.contains("..") && file.isFile()
                && "GET".equals(exchange.getRequestMethod());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : "application/octet-stream");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        new ConfigServer(new File(args[1]), args[2]).start(Integer.parseInt(args[0]));
    }
}
