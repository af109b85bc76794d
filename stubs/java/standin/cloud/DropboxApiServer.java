/*
 * Stand-in for the Dropbox API v2 servers (api.dropbox.com, api-content.dropbox.com, as
 * dropbox-core-sdk 2.0-beta-5 calls them), serving one account's files from a local folder: the
 * endpoints the app calls through the SDK (users get_current_account and get_space_usage; files
 * list_folder and list_folder/continue, download, get_thumbnail, upload and upload sessions) and
 * the v1 disable_access_token. Requests need a token that issueToken() gave and that is not
 * revoked. The JSON is written and read by the SDK's own classes. Mount it in LocalHttpsServer.
 */
package standin.cloud;

import com.dropbox.core.v2.DbxFiles;
import com.dropbox.core.v2.DbxUsers;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers each POST to a dropbox.com host from the folder tree under mRoot, holding tokens and
 * upload sessions only in memory, so a new instance knows none of them. Unlike the real service,
 * ids are hashes of the lower-case path, so they change when a file is renamed or moved, and
 * list_folder cursors are only Base64 of the path and the next offset.
 */
public class DropboxApiServer extends AbstractHandler {
    private final File mRoot;
    private final String mEmail;
    private final String mDisplayName;
    private final long mAllocated;
    private int mPageSize = 100;

    private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, File> mSessions = Collections.synchronizedMap(new HashMap<String, File>());
    private final List<String> mCalls = new CopyOnWriteArrayList<>();

    public DropboxApiServer(File root, String email, String displayName, long allocatedBytes) {
        mRoot = root;
        mEmail = email;
        mDisplayName = displayName;
        mAllocated = allocatedBytes;
    }

    /** The token the OAuth2 redirect would hand the app for this account. */
    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.add(token);
        return token;
    }

    /** What the account's owner does who unlinks the app on the web site. */
    public void revokeToken(String token) {
        mTokens.remove(token);
    }

    public boolean isTokenValid(String token) {
        return mTokens.contains(token);
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /** The endpoints called so far, e.g. "2/files/upload_session/start". */
    public List<String> getCalls() {
        return mCalls;
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String host = request.getServerName();
        if (!host.endsWith("dropbox.com") || !"POST".equals(request.getMethod())) {
            return;
        }
        base.setHandled(true);
        String endpoint = target.substring(1);
        mCalls.add(endpoint);
        String auth = request.getHeader("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (token == null || !mTokens.contains(token)) {
            // The real service answers a bad token with a JSON error body, where this stub sends
            // plain text.
            send(response, 401, "text/plain", "invalid_access_token");
            return;
        }
        try {
            String arg = request.getHeader("Dropbox-API-Arg");
            switch (endpoint) {
                case "1/disable_access_token":
                    mTokens.remove(token);
                    json(response, "{}");
                    break;
                case "2/users/get_current_account":
                    json(response, new DbxUsers.FullAccount("dbid:" + String.format("%35s", Integer.toHexString(mEmail.hashCode())).replace(' ', 'A'),
                            new DbxUsers.Name(mDisplayName.split(" ")[0], mDisplayName, mDisplayName, mDisplayName),
                            mEmail, true, "en", "https://db.tt/standin", false, DbxUsers.AccountType.basic(),
                            null, null).toJson(false));
                    break;
                case "2/users/get_space_usage":
                    json(response, new DbxUsers.SpaceUsage(used(mRoot), DbxUsers.SpaceAllocation.individual(
                            new DbxUsers.IndividualSpaceAllocation(mAllocated))).toJson(false));
                    break;
                case "2/files/list_folder":
                    // Only the path is read from the argument; recursive listing is not done here,
                    // unlike the real call.
                    listFolder(response, DbxFiles.ListFolderArg.fromJson(body(request)).path, 0);
                    break;
                case "2/files/list_folder/continue": {
                    String cursor = new String(java.util.Base64.getUrlDecoder().decode(
                            DbxFiles.ListFolderContinueArg.fromJson(body(request)).cursor), StandardCharsets.UTF_8);
                    int at = cursor.lastIndexOf('\n');
                    listFolder(response, cursor.substring(0, at), Integer.parseInt(cursor.substring(at + 1)));
                    break;
                }
                case "2/files/download": {
                    File file = find(DbxFiles.DownloadArg.fromJson(arg).path);
                    if (file == null || !file.isFile()) {
                        error(response, "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
                    } else {
                        content(response, file, Files.readAllBytes(file.toPath()), "application/octet-stream");
                    }
                    break;
                }
                case "2/files/get_thumbnail": {
                    DbxFiles.ThumbnailArg thumbnail = DbxFiles.ThumbnailArg.fromJson(arg);
                    File file = find(thumbnail.path);
                    BufferedImage image = file != null && file.isFile() ? ImageIO.read(file) : null;
                    if (image == null) {
                        error(response, "{\".tag\":\"unsupported_image\"}");
                    } else {
                        String format = thumbnail.format.isPng() ? "png" : "jpeg";
                        content(response, file, thumbnail(image, thumbnail.size.getTag().name(), format),
                                "image/" + format);
                    }
                    break;
                }
                case "2/files/upload": {
                    File temp = receive(request, null);
                    commit(response, temp, DbxFiles.CommitInfo.fromJson(arg));
                    break;
                }
                case "2/files/upload_session/start": {
                    String sessionId = UUID.randomUUID().toString();
                    mSessions.put(sessionId, receive(request, null));
                    json(response, new DbxFiles.UploadSessionStartResult(sessionId).toJson(false));
                    break;
                }
                case "2/files/upload_session/append": {
                    DbxFiles.UploadSessionCursor cursor = DbxFiles.UploadSessionCursor.fromJson(arg);
                    if (append(response, request, cursor)) {
                        json(response, "null");
                    }
                    break;
                }
                case "2/files/upload_session/finish": {
                    DbxFiles.UploadSessionFinishArg finish = DbxFiles.UploadSessionFinishArg.fromJson(arg);
                    if (append(response, request, finish.cursor)) {
                        // An unknown session id comes back as a top-level not_found, where the
                        // real finish call wraps that lookup error as lookup_failed.
                        commit(response, mSessions.remove(finish.cursor.sessionId), finish.commit);
                    }
                    break;
                }
                default:
                    send(response, 400, "text/plain", "Unknown endpoint " + endpoint);
            }
        } catch (com.dropbox.core.json.JsonReadException e) {
            send(response, 400, "text/plain", "Error in call to API function: " + e.getMessage());
        }
    }

    private void listFolder(HttpServletResponse response, String path, int offset) throws IOException {
        File folder = find(path);
        if (folder == null || !folder.isDirectory()) {
            error(response, "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
            return;
        }
        File[] children = folder.listFiles();
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        List<DbxFiles.Metadata> entries = new ArrayList<>();
        int end = Math.min(children.length, offset + mPageSize);
        for (int i = offset; i < end; i++) {
            entries.add(metadata(children[i]));
        }
        String cursor = java.util.Base64.getUrlEncoder().encodeToString(
                (path + "\n" + end).getBytes(StandardCharsets.UTF_8));
        json(response, new DbxFiles.ListFolderResult(entries, cursor, end < children.length).toJson(false));
    }

    private File receive(HttpServletRequest request, File appendTo) throws IOException {
        File file = appendTo != null ? appendTo : File.createTempFile("dropbox-upload", ".part");
        try (InputStream in = request.getInputStream(); OutputStream out = new FileOutputStream(file, appendTo != null)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private boolean append(HttpServletResponse response, HttpServletRequest request,
                           DbxFiles.UploadSessionCursor cursor) throws IOException {
        File part = mSessions.get(cursor.sessionId);
        if (part == null) {
            error(response, "{\".tag\":\"not_found\"}");
            return false;
        }
        if (part.length() != cursor.offset) {
            error(response, "{\".tag\":\"incorrect_offset\",\"correct_offset\":" + part.length() + "}");
            return false;
        }
        receive(request, part);
        return true;
    }

    private void commit(HttpServletResponse response, File temp, DbxFiles.CommitInfo commit) throws IOException {
        File target = new File(mRoot, commit.path);
        // Any existing target fails here unless the mode is overwrite. The real update mode
        // replaces the file when its rev matches, and the real service applies autorename, which
        // this stub ignores.
        if (target.exists() && !commit.mode.isOverwrite()) {
            temp.delete();
            error(response, "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}},"
                    + "\"upload_session_id\":\"\"}");
            return;
        }
        if (used(mRoot) + temp.length() > mAllocated) {
            temp.delete();
            error(response, "{\".tag\":\"path\",\"reason\":{\".tag\":\"insufficient_space\"},\"upload_session_id\":\"\"}");
            return;
        }
        target.getParentFile().mkdirs();
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        json(response, metadata(target).toJson(false));
    }

    /** The file for a Dropbox path ("" is the root), matched case-insensitively as Dropbox does. */
    private File find(String path) {
        File file = mRoot;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File next = null;
            String[] names = file.list();
            for (int i = 0; names != null && i < names.length && next == null; i++) {
                if (names[i].equalsIgnoreCase(part)) {
                    next = new File(file, names[i]);
                }
            }
            if (next == null) {
                return null;
            }
            file = next;
        }
        return file;
    }

    private DbxFiles.Metadata metadata(File file) {
        String path = mRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        String pathLower = "/" + path.toLowerCase(Locale.ROOT);
        String id = "id:" + Integer.toHexString(pathLower.hashCode());
        if (file.isDirectory()) {
            return new DbxFiles.FolderMetadata(file.getName(), pathLower, null, id, null, null);
        }
        Date modified = new Date(file.lastModified() / 1000 * 1000);
        // client_modified is always the local modification time, cut to whole seconds; the
        // commit's client_modified is not used, unlike the real service.
        return new DbxFiles.FileMetadata(file.getName(), pathLower, modified, modified,
                Long.toHexString(file.lastModified()) + Long.toHexString(file.length()), file.length(), null, id, null, null);
    }

    private static long used(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long sum = 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            sum += used(children[i]);
        }
        return sum;
    }

    private static byte[] thumbnail(BufferedImage image, String size, String format) throws IOException {
        // Tag names are W<width>H<height>: the image is scaled to fit, keeping its aspect.
        String[] wh = size.substring(1).split("H");
        double scale = Math.min(Integer.parseInt(wh[0]) / (double) image.getWidth(),
                Integer.parseInt(wh[1]) / (double) image.getHeight());
        int w = Math.max(1, (int) (image.getWidth() * Math.min(1, scale)));
        int h = Math.max(1, (int) (image.getHeight() * Math.min(1, scale)));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.createGraphics().drawImage(image, 0, 0, w, h, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, format, bytes);
        return bytes.toByteArray();
    }

    private static String body(HttpServletRequest request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = request.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    private void content(HttpServletResponse response, File file, byte[] data, String type) throws IOException {
        // The SDK looks the result up under this exact (lower-case) name.
        response.setHeader("dropbox-api-result", metadata(file).toJson(false));
        response.setStatus(200);
        response.setContentType(type);
        response.setContentLength(data.length);
        response.getOutputStream().write(data);
    }

    private static void error(HttpServletResponse response, String error) throws IOException {
        // The real service also puts an error_summary string beside error; this stub sends only
        // the error.
        send(response, 409, "application/json", "{\"error\":" + error + "}");
    }

    private static void json(HttpServletResponse response, String json) throws IOException {
        send(response, 200, "application/json", json);
    }

    private static void send(HttpServletResponse response, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        response.setStatus(status);
        response.setContentType(type);
        response.setHeader("X-Dropbox-Request-Id", UUID.randomUUID().toString());
        response.setContentLength(data.length);
        response.getOutputStream().write(data);
    }
}
