/*
 * Stand-in DLNA/UPnP media server (a vendor media server can't be had here). It serves a folder of
 * files to the app's UPnP code on this machine: SSDP search answers, a device description with
 * the manufacturer string DmsProvider.isDivx compares, a friendlyName with ':' (UploadPicker shows
 * the part after it) and an icon; a ContentDirectory with Browse over the folder (folders, videos,
 * photos), CreateObject, ImportResource (it fetches SourceURI into the folder) and
 * GetTransferProgress; media (with Range) and thumbnails over HTTP on the description's host:port.
 * A CreateObject whose item already names a source url is a transcode request: it answers with a
 * ladder of resources in the formats and qualities the app matches, all pointing at the source
 * url. It does not transcode. Start it only inside a network namespace (tools/netns-test.sh).
 */
package standin.dms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves one folder to UPnP control points through SSDP search replies, a device description, an
 * SCPD and a ContentDirectory control URL, and keeps pending imports, transfers and transcode
 * items only in memory. Unlike a full UPnP device, it never multicasts ssdp:alive or ssdp:byebye
 * NOTIFY messages, so a control point finds it only by sending an M-SEARCH.
 */
public class DlnaMediaServer {

    /** The manufacturer string DmsProvider.isDivx compares. */
    public static final String MANUFACTURER = "DivX";
    public static final String CDS_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final String SSDP_GROUP = "239.255.255.250";
    /** The container the vendor's server imports into (the app sends "101"), a folder here. */
    private static final String IMPORT_CONTAINER = "101";
    private static final String IMPORT_FOLDER = "Uploads";
    /** Transcode ladder: heights and bitrates of the app's TranscodePreference classes. */
    private static final int[][] LADDER = {{720, 250000}, {720, 500000}, {1080, 750000}, {1080, 1000000}};
    private static final String[] TRANSCODE_FORMATS = {"video/mpeg", "video/mp4", "application/vnd.apple.mpegurl"};

    private final File mRoot;
    private final String mFriendlyName;
    private final String mManufacturer;
    /**
     * Each instance draws a new random UDN, so every start looks like a different device, whereas
     * a UPnP device keeps its UDN the same over time.
     */
    private final String mUdn = "uuid:" + UUID.randomUUID();
    private InetAddress mAddress;
    private HttpServer mHttp;
    private MulticastSocket mSsdp;
    private final Map<String, File> mPendingImports = new ConcurrentHashMap<>();
    private final Map<String, Transfer> mTransfers = new ConcurrentHashMap<>();
    private final Map<String, Item> mTranscodes = new ConcurrentHashMap<>();
    private final AtomicInteger mIds = new AtomicInteger();

    private static class Transfer {
        volatile String status = "IN_PROGRESS";
        final AtomicLong length = new AtomicLong();
        volatile long total = -1;
    }

    public DlnaMediaServer(File root, String friendlyName) {
        this(root, friendlyName, MANUFACTURER);
    }

    /** A server of another maker (any other manufacturer string), which the app lists after the vendor's. */
    public DlnaMediaServer(File root, String friendlyName, String manufacturer) {
        mRoot = root;
        mFriendlyName = friendlyName;
        mManufacturer = manufacturer;
    }

    /** Folder to serve, e.g. {@code java standin.dms.DlnaMediaServer /srv/media}. */
    public static void main(String[] args) throws IOException {
        DlnaMediaServer server = new DlnaMediaServer(new File(args[0]), "Stand-in DMS: " + new File(args[0]).getName());
        server.start();
        System.out.println(server.getDescriptionUrl());
    }

    public synchronized void start() throws IOException {
        NetworkInterface nif = null;
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!n.isUp() || n.isLoopback() || !n.supportsMulticast()) continue;
            for (InetAddress a : Collections.list(n.getInetAddresses())) {
                if (a instanceof Inet4Address && mAddress == null) {
                    mAddress = a;
                    nif = n;
                }
            }
        }
        if (mAddress == null) throw new IOException("no multicast interface with an IPv4 address");
        new File(mRoot, IMPORT_FOLDER).mkdirs();

        mHttp = HttpServer.create(new InetSocketAddress(mAddress, 0), 0);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.createContext("/", this::handleHttp);
        mHttp.start();

        mSsdp = new MulticastSocket(1900);
        mSsdp.joinGroup(new InetSocketAddress(SSDP_GROUP, 1900), nif);
        Thread ssdp = new Thread(this::answerSearches, "stand-in-ssdp");
        ssdp.setDaemon(true);
        ssdp.start();
    }

    public synchronized void stop() {
        if (mSsdp != null) mSsdp.close();
        if (mHttp != null) mHttp.stop(0);
    }

    public String getDescriptionUrl() {
        return base() + "/description.xml";
    }

    private String base() {
        return "http://" + mAddress.getHostAddress() + ":" + mHttp.getAddress().getPort();
    }

    //============================================================================================
    // SSDP
    //============================================================================================

    private void answerSearches() {
        byte[] buf = new byte[2048];
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(mAddress, 0))) {
            while (!mSsdp.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mSsdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (!msg.startsWith("M-SEARCH")) continue;
                String st = header(msg, "ST");
                List<String> targets = new ArrayList<>();
                if ("ssdp:all".equals(st)) {
                    targets.addAll(Arrays.asList("upnp:rootdevice", mUdn, DEVICE_TYPE, CDS_TYPE));
                } else if (Arrays.asList("upnp:rootdevice", mUdn, DEVICE_TYPE, CDS_TYPE).contains(st)) {
                    targets.add(st);
                }
                // Replies go out at once, and the MX and MAN headers are never read, whereas a
                // UPnP device waits a random delay of up to MX seconds before answering a search.
                for (String target : targets) {
                    String usn = target.equals(mUdn) ? mUdn : mUdn + "::" + target;
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: " + getDescriptionUrl() + "\r\nSERVER: Linux/1 UPnP/1.0 StandIn/1.0\r\n"
                            + "ST: " + target + "\r\nUSN: " + usn + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    out.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // socket closed by stop()
        }
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    //============================================================================================
    // HTTP
    //============================================================================================

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/description.xml")) {
                send(ex, 200, "text/xml; charset=\"utf-8\"", description().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/cds.xml")) {
                send(ex, 200, "text/xml; charset=\"utf-8\"", SCPD.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/icon.png")) {
                send(ex, 200, "image/png", icon());
            } else if (path.equals("/cds/control") && "POST".equals(ex.getRequestMethod())) {
                control(ex);
            } else if (path.startsWith("/media/")) {
                sendFile(ex, new File(mRoot, path.substring("/media/".length())));
            } else if (path.startsWith("/thumb/")) {
                sendThumbnail(ex, new File(mRoot, path.substring("/thumb/".length())));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile() || !inRoot(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] fromTo = range.substring(6).split("-", -1);
            if (!fromTo[0].isEmpty()) from = Long.parseLong(fromTo[0]);
            if (fromTo.length > 1 && !fromTo[1].isEmpty()) to = Math.min(to, Long.parseLong(fromTo[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", mimeType(file.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    /** Photos are scaled down; a video's thumbnail is the image of the same name beside it. */
    private void sendThumbnail(HttpExchange ex, File file) throws IOException {
        File image = mimeType(file.getName()).startsWith("video/") ? sidecarImage(file) : file;
        BufferedImage source = image != null && inRoot(image) ? ImageIO.read(image) : null;
        if (source == null) {
            send(ex, 404, "text/plain", "no thumbnail".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double scale = Math.min(1.0, 160.0 / Math.max(source.getWidth(), source.getHeight()));
        int w = Math.max(1, (int) (source.getWidth() * scale));
        int h = Math.max(1, (int) (source.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", bytes);
        send(ex, 200, "image/jpeg", bytes.toByteArray());
    }

    private static byte[] icon() throws IOException {
        BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * The description advertises /cds/event as the event URL, but handleHttp answers that path
     * with 404. So a GENA SUBSCRIBE fails, and SystemUpdateID, declared evented in SCPD, is never
     * sent, unlike a UPnP device, which accepts subscriptions to its evented variables.
     */
    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + DEVICE_TYPE + "</deviceType>"
                + "<friendlyName>" + esc(mFriendlyName) + "</friendlyName>"
                + "<manufacturer>" + esc(mManufacturer) + "</manufacturer>"
                + "<modelName>Stand-in media server</modelName><modelNumber>1</modelNumber>"
                + "<UDN>" + mUdn + "</UDN>"
                + "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height>"
                + "<depth>24</depth><url>/icon.png</url></icon></iconList>"
                + "<serviceList><service><serviceType>" + CDS_TYPE + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
                + "<SCPDURL>/cds.xml</SCPDURL><controlURL>/cds/control</controlURL>"
                + "<eventSubURL>/cds/event</eventSubURL></service></serviceList></device></root>";
    }

    //============================================================================================
    // SOAP CONTROL
    //============================================================================================

    private void control(HttpExchange ex) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body;
        try (InputStream in = ex.getRequestBody()) {
            body = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        }
        Element action = firstElement(body);
        Map<String, String> in = new HashMap<>();
        for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) in.put(n.getLocalName(), n.getTextContent());
        }
        String name = action.getLocalName();
        Map<String, String> out = new java.util.LinkedHashMap<>();
        int error;
        switch (name) {
            case "Browse": error = browse(in, out); break;
            case "CreateObject": error = createObject(in, out); break;
            case "ImportResource": error = importResource(in, out); break;
            case "GetTransferProgress": error = transferProgress(in, out); break;
            // GetSearchCapabilities, GetSortCapabilities and GetSystemUpdateID, which
            // ContentDirectory:1 requires of every server, are not served and fault here with 401,
            // like any other unknown action.
            default: error = 401;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        if (error == 0) {
            xml.append("<u:").append(name).append("Response xmlns:u=\"").append(CDS_TYPE).append("\">");
            for (Map.Entry<String, String> e : out.entrySet()) {
                xml.append('<').append(e.getKey()).append('>').append(esc(e.getValue()))
                        .append("</").append(e.getKey()).append('>');
            }
            xml.append("</u:").append(name).append("Response>");
        } else {
            xml.append("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>").append(error)
                    .append("</errorCode><errorDescription>").append(name).append(" failed</errorDescription>"
                    + "</UPnPError></detail></s:Fault>");
        }
        xml.append("</s:Body></s:Envelope>");
        ex.getResponseHeaders().set("EXT", "");
        send(ex, error == 0 ? 200 : 500, "text/xml; charset=\"utf-8\"", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private int browse(Map<String, String> in, Map<String, String> out) throws Exception {
        String id = in.get("ObjectID");
        DIDLContent didl = new DIDLContent();
        int total;
        if ("BrowseMetadata".equals(in.get("BrowseFlag"))) {
            DIDLObject object = mTranscodes.containsKey(id) ? mTranscodes.get(id) : describe(fileOf(id));
            if (object == null) return 701;
            add(didl, object);
            total = 1;
        } else {
            File dir = fileOf(id);
            if (dir == null || !dir.isDirectory()) return 710;
            List<DIDLObject> children = new ArrayList<>();
            File[] files = dir.listFiles();
            // Filter and SortCriteria are never read: children always come back with every
            // property, folders first and then by name ignoring case, whereas a ContentDirectory
            // server orders results by SortCriteria.
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                DIDLObject object = describe(f);
                if (object != null && !(f.isFile() && isSidecar(f))) children.add(object);
            }
            int start = Integer.parseInt(in.getOrDefault("StartingIndex", "0"));
            int count = Integer.parseInt(in.getOrDefault("RequestedCount", "0"));
            int end = count == 0 ? children.size() : Math.min(children.size(), start + count);
            for (int i = start; i < end; i++) add(didl, children.get(i));
            total = children.size();
        }
        out.put("Result", new DIDLParser().generate(didl));
        out.put("NumberReturned", String.valueOf(didl.getCount()));
        out.put("TotalMatches", String.valueOf(total));
        // UpdateID stays 0 even after an import adds a file, whereas a ContentDirectory server
        // changes it when a container's content changes.
        out.put("UpdateID", "0");
        return 0;
    }

    private static void add(DIDLContent didl, DIDLObject object) {
        if (object instanceof StorageFolder) didl.addContainer((StorageFolder) object);
        else didl.addItem((Item) object);
    }

    /** A folder, video or photo as a DIDL object; null for anything else. */
    private DIDLObject describe(File f) {
        if (f == null || !f.exists() || !inRoot(f)) return null;
        String id = idOf(f);
        String parentId = f.equals(mRoot) ? "-1" : idOf(f.getParentFile());
        String title = f.equals(mRoot) ? mFriendlyName : f.getName();
        if (f.isDirectory()) {
            String[] names = f.list();
            return new StorageFolder(id, parentId, title, null, names == null ? 0 : names.length, null);
        }
        String mime = mimeType(f.getName());
        Res res = new Res(new ProtocolInfo("http-get:*:" + mime + ":*"), f.length(), url("/media/", f));
        Item item;
        if (mime.startsWith("video/")) {
            item = new Movie(id, parentId, title, null, res);
            if (sidecarImage(f) != null) {
                item.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(url("/thumb/", f))));
            }
        } else if (mime.startsWith("image/")) {
            item = new Photo(id, parentId, title, null, null, res);
            item.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(url("/thumb/", f))));
        } else {
            return null;
        }
        item.addProperty(new DIDLObject.Property.DC.DATE(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(f.lastModified()))));
        return item;
    }

    private String url(String prefix, File f) {
        try {
            URL base = new URL(base());
            return new URI("http", null, base.getHost(), base.getPort(), prefix + relative(f), null, null).toASCIIString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int createObject(Map<String, String> in, Map<String, String> out) throws Exception {
        String containerId = in.get("ContainerID");
        File dir = fileOf(containerId);
        if (dir == null || !dir.isDirectory()) return 710;
        DIDLContent request = new DIDLParser().parse(in.get("Elements"));
        if (request.getItems().isEmpty()) return 712;
        Item item = request.getItems().get(0);
        Res source = item.getFirstResource();
        if (source != null && source.getValue() != null && source.getValue().startsWith("http")) {
            Item transcode = transcode(containerId, item, source);
            mTranscodes.put(transcode.getId(), transcode);
            out.put("ObjectID", transcode.getId());
            DIDLContent didl = new DIDLContent();
            didl.addItem(transcode);
            out.put("Result", new DIDLParser().generate(didl));
            return 0;
        }
        File target = new File(dir, new File(item.getTitle()).getName());
        for (int n = 1; target.exists() || mPendingImports.containsValue(target); n++) {
            target = new File(dir, n + "-" + new File(item.getTitle()).getName());
        }
        String mime = mimeType(target.getName());
        String importPath = "/import/" + mIds.incrementAndGet();
        mPendingImports.put(importPath, target);
        Res res = new Res(new ProtocolInfo("http-get:*:" + mime + ":*"), null, url("/media/", target));
        res.setImportUri(URI.create(base() + importPath));
        Item created = mime.startsWith("image/") ? new Photo(idOf(target), containerId, target.getName(), null, null, res)
                : new VideoItem(idOf(target), containerId, target.getName(), null, res);
        created.setRestricted(false);
        DIDLContent didl = new DIDLContent();
        didl.addItem(created);
        out.put("ObjectID", created.getId());
        out.put("Result", new DIDLParser().generate(didl));
        return 0;
    }

    /** The source itself, then per format a copy at the source's size and each ladder step not above it. */
    private Item transcode(String containerId, Item request, Res source) {
        String id = "transcode-" + mIds.incrementAndGet();
        VideoItem item = new VideoItem(id, containerId, request.getTitle(), null, source);
        int width = source.getResolution() == null ? 0 : source.getResolutionX();
        int height = source.getResolution() == null ? 0 : source.getResolutionY();
        for (String format : TRANSCODE_FORMATS) {
            String ci = format.endsWith("mpegurl") ? "*" : "DLNA.ORG_OP=01;DLNA.ORG_CI=1";
            // First the source's own size without a bitrate, as the app expects of a first copy.
            Res original = new Res(new ProtocolInfo("http-get:*:" + format + ":" + ci), null,
                    source.getDuration(), null, source.getValue());
            original.setResolution(source.getResolution());
            item.addResource(original);
            for (int[] step : LADDER) {
                if (height != 0 && step[0] > height) continue;
                Res res = new Res(new ProtocolInfo("http-get:*:" + format + ":" + ci), null,
                        source.getDuration(), (long) step[1], source.getValue());
                res.setResolution(height == 0 ? step[0] * 16 / 9 : width * step[0] / height, step[0]);
                item.addResource(res);
            }
        }
        return item;
    }

    private int importResource(Map<String, String> in, Map<String, String> out) {
        final File target = mPendingImports.remove(URI.create(in.get("DestinationURI").trim()).getPath());
        if (target == null) return 718;
        final String source = in.get("SourceURI").trim();
        final Transfer transfer = new Transfer();
        String transferId = String.valueOf(mIds.incrementAndGet());
        mTransfers.put(transferId, transfer);
        Thread fetch = new Thread(() -> {
            try {
                URLConnection connection = new URL(source).openConnection();
                transfer.total = connection.getContentLengthLong();
                try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(target)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = is.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                        transfer.length.addAndGet(n);
                    }
                }
                transfer.total = transfer.length.get();
                transfer.status = "COMPLETED";
            } catch (IOException e) {
                target.delete();
                transfer.status = "ERROR";
            }
        }, "stand-in-import-" + transferId);
        fetch.setDaemon(true);
        fetch.start();
        out.put("TransferID", transferId);
        return 0;
    }

    private int transferProgress(Map<String, String> in, Map<String, String> out) {
        Transfer transfer = mTransfers.get(in.get("TransferID").trim());
        if (transfer == null) return 717;
        out.put("TransferStatus", transfer.status);
        out.put("TransferLength", String.valueOf(transfer.length.get()));
        out.put("TransferTotal", String.valueOf(transfer.total));
        return 0;
    }

    //============================================================================================
    // FILES AND IDS: "0" is the folder, IMPORT_CONTAINER its upload folder, others relative paths
    //============================================================================================

    private File fileOf(String id) {
        if (id == null) return null;
        if ("0".equals(id)) return mRoot;
        if (IMPORT_CONTAINER.equals(id)) return new File(mRoot, IMPORT_FOLDER);
        File f = new File(mRoot, id);
        return inRoot(f) ? f : null;
    }

    private String idOf(File f) {
        String rel = relative(f);
        return rel.isEmpty() ? "0" : rel.equals(IMPORT_FOLDER) ? IMPORT_CONTAINER : rel;
    }

    private String relative(File f) {
        return mRoot.toPath().toAbsolutePath().normalize().relativize(f.toPath().toAbsolutePath().normalize())
                .toString().replace(File.separatorChar, '/');
    }

    private boolean inRoot(File f) {
        return f.toPath().toAbsolutePath().normalize().startsWith(mRoot.toPath().toAbsolutePath().normalize());
    }

    private static File sidecarImage(File video) {
        String base = video.getName().replaceFirst("\\.[^.]*$", "");
        for (String ext : new String[]{".jpg", ".jpeg", ".png"}) {
            File f = new File(video.getParentFile(), base + ext);
            if (f.isFile()) return f;
        }
        return null;
    }

    /** An image named like a video beside it is that video's thumbnail, not a photo. */
    private static boolean isSidecar(File image) {
        if (!mimeType(image.getName()).startsWith("image/")) return false;
        String base = image.getName().replaceFirst("\\.[^.]*$", "");
        File[] siblings = image.getParentFile().listFiles();
        for (File f : siblings) {
            if (mimeType(f.getName()).startsWith("video/") && f.getName().replaceFirst("\\.[^.]*$", "").equals(base)) {
                return true;
            }
        }
        return false;
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "mp4": case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "avi": return "video/x-msvideo";
            case "mov": return "video/quicktime";
            case "mpg": case "mpeg": case "ts": return "video/mpeg";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            default: return "application/octet-stream";
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final String SCPD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<actionList>"
            + action("Browse", "in:ObjectID:A_ARG_TYPE_ObjectID", "in:BrowseFlag:A_ARG_TYPE_BrowseFlag",
                    "in:Filter:A_ARG_TYPE_Filter", "in:StartingIndex:A_ARG_TYPE_Index",
                    "in:RequestedCount:A_ARG_TYPE_Count", "in:SortCriteria:A_ARG_TYPE_SortCriteria",
                    "out:Result:A_ARG_TYPE_Result", "out:NumberReturned:A_ARG_TYPE_Count",
                    "out:TotalMatches:A_ARG_TYPE_Count", "out:UpdateID:A_ARG_TYPE_UpdateID")
            + action("CreateObject", "in:ContainerID:A_ARG_TYPE_ObjectID", "in:Elements:A_ARG_TYPE_Result",
                    "out:ObjectID:A_ARG_TYPE_ObjectID", "out:Result:A_ARG_TYPE_Result")
            + action("ImportResource", "in:SourceURI:A_ARG_TYPE_URI", "in:DestinationURI:A_ARG_TYPE_URI",
                    "out:TransferID:A_ARG_TYPE_TransferID")
            + action("GetTransferProgress", "in:TransferID:A_ARG_TYPE_TransferID",
                    "out:TransferStatus:A_ARG_TYPE_TransferStatus", "out:TransferLength:A_ARG_TYPE_TransferLength",
                    "out:TransferTotal:A_ARG_TYPE_TransferTotal")
            + "</actionList><serviceStateTable>"
            + variable("A_ARG_TYPE_ObjectID", "string") + variable("A_ARG_TYPE_Filter", "string")
            + variable("A_ARG_TYPE_SortCriteria", "string") + variable("A_ARG_TYPE_Result", "string")
            + variable("A_ARG_TYPE_Index", "ui4") + variable("A_ARG_TYPE_Count", "ui4")
            + variable("A_ARG_TYPE_UpdateID", "ui4") + variable("A_ARG_TYPE_URI", "uri")
            + variable("A_ARG_TYPE_TransferID", "ui4") + variable("A_ARG_TYPE_TransferLength", "string")
            + variable("A_ARG_TYPE_TransferTotal", "string")
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_BrowseFlag</name><dataType>string</dataType>"
            + "<allowedValueList><allowedValue>BrowseMetadata</allowedValue>"
            + "<allowedValue>BrowseDirectChildren</allowedValue></allowedValueList></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_TransferStatus</name><dataType>string</dataType>"
            + "<allowedValueList><allowedValue>COMPLETED</allowedValue><allowedValue>ERROR</allowedValue>"
            + "<allowedValue>IN_PROGRESS</allowedValue><allowedValue>STOPPED</allowedValue></allowedValueList></stateVariable>"
            + "<stateVariable sendEvents=\"yes\"><name>SystemUpdateID</name><dataType>ui4</dataType></stateVariable>"
            + "</serviceStateTable></scpd>";

    private static String action(String name, String... args) {
        StringBuilder xml = new StringBuilder("<action><name>").append(name).append("</name><argumentList>");
        for (String arg : args) {
            String[] a = arg.split(":");
            xml.append("<argument><name>").append(a[1]).append("</name><direction>").append(a[0])
                    .append("</direction><relatedStateVariable>").append(a[2]).append("</relatedStateVariable></argument>");
        }
        return xml.append("</argumentList></action>").toString();
    }

    private static String variable(String name, String type) {
        return "<stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type + "</dataType></stateVariable>";
    }
}
