/*
 * Stand-in for the Google Drive REST v2 server (www.googleapis.com, as google-api-services-drive
 * v2 calls it) and Google's token revoke (accounts.google.com), serving one account's Drive from a
 * local folder: files list with q (parents, trashed, mimeType, title; and/or/not) and paging,
 * files get (metadata, alt=media), files insert with a resumable media upload, and about.
 * Requests need a bearer token that was not revoked; any token the Play-services stand-in mints
 * is taken as this account's. Folder ids are their paths; the root's id is "root". The JSON is
 * written and read by the Drive client's own model classes. Mount it in LocalHttpsServer.
 */
package standin.cloud;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.User;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DriveApiServer extends AbstractHandler {
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private final java.io.File mRoot;
    private final String mEmail;
    private final String mDisplayName;
    private int mPageSize = 100;

    private final Set<String> mRevoked = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, File> mUploads = Collections.synchronizedMap(new HashMap<String, File>());
    private final Map<String, String> mMimeTypes = Collections.synchronizedMap(new HashMap<String, String>());

    public DriveApiServer(java.io.File root, String email, String displayName) {
        mRoot = root;
        mEmail = email;
        mDisplayName = displayName;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public boolean isRevoked(String token) {
        return mRevoked.contains(token);
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String host = request.getServerName();
        if ("accounts.google.com".equals(host) && "/o/oauth2/revoke".equals(target)) {
            base.setHandled(true);
            // Every token is taken and answered 200, even one never issued, where Google answers
            // an unknown token with 400.
            mRevoked.add(request.getParameter("token"));
            send(response, 200, "{}");
            return;
        }
        if (!"www.googleapis.com".equals(host)) {
            return;
        }
        base.setHandled(true);
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || mRevoked.contains(auth.substring(7))) {
            error(response, 401, "Invalid Credentials");
            return;
        }
        String method = request.getMethod();
        if (target.startsWith("/download/")) {      // media downloads go by the download path
            target = target.substring("/download".length());
        }
        if ("GET".equals(method) && "/drive/v2/about".equals(target)) {
            // Only the names are set; the quota and other fields that real Drive's about carries
            // come back null to the client.
            About about = new About().setName(mDisplayName)
                    .setUser(new User().setDisplayName(mDisplayName).setEmailAddress(mEmail));
            send(response, 200, JSON.toString(about));
        } else if ("GET".equals(method) && "/drive/v2/files".equals(target)) {
            list(request, response);
        } else if ("GET".equals(method) && target.startsWith("/drive/v2/files/")) {
            java.io.File file = find(target.substring("/drive/v2/files/".length()));
            if (file == null) {
                error(response, 404, "File not found: " + target);
            } else if ("media".equals(request.getParameter("alt")) && file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                response.setStatus(200);
                response.setContentType(mimeType(file));
                response.setContentLength(data.length);
                response.getOutputStream().write(data);
            } else {
                send(response, 200, JSON.toString(resource(file)));
            }
        } else if ("POST".equals(method) && "/upload/drive/v2/files".equals(target)
                && "resumable".equals(request.getParameter("uploadType"))) {
            File metadata = JSON.fromString(body(request), File.class);
            String uploadId = UUID.randomUUID().toString();
            mUploads.put(uploadId, metadata);
            response.setHeader("Location", "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
            send(response, 200, "");
        } else if ("PUT".equals(method) && "/upload/drive/v2/files".equals(target)) {
            upload(request, response);
        } else {
            error(response, 404, "Not Found: " + method + " " + target);
        }
    }

    private void list(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Query query;
        try {
            query = new Query(request.getParameter("q"));
        } catch (IllegalArgumentException e) {
            error(response, 400, "Invalid Value: " + e.getMessage());
            return;
        }
        List<File> matches = new ArrayList<>();
        collect(mRoot, query, matches);
        String token = request.getParameter("pageToken");
        // Page tokens here are offsets into the match list, where Drive's are opaque: with 250
        // matches and 100 a page, the tokens handed out are "100" and "200".
        int offset = token == null ? 0 : Integer.parseInt(token);
        String max = request.getParameter("maxResults");
        int end = Math.min(matches.size(), offset + (max != null ? Integer.parseInt(max) : mPageSize));
        FileList list = new FileList().setItems(matches.subList(offset, end));
        if (end < matches.size()) {
            list.setNextPageToken(String.valueOf(end));
        }
        send(response, 200, JSON.toString(list));
    }

    private void collect(java.io.File folder, Query query, List<File> matches) {
        java.io.File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (java.io.File child : children) {
            File resource = resource(child);
            if (query.matches(resource)) {
                matches.add(resource);
            }
            if (child.isDirectory()) {
                collect(child, query, matches);
            }
        }
    }

    private void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uploadId = request.getParameter("upload_id");
        File metadata = uploadId != null ? mUploads.get(uploadId) : null;
        if (metadata == null) {
            error(response, 404, "No such upload");
            return;
        }
        java.io.File part = new java.io.File(mRoot.getParentFile(), ".upload-" + uploadId);
        // Content-Range: "bytes a-b/total" for a chunk, "bytes */total" to ask how far it got.
        Matcher range = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)")
                .matcher(String.valueOf(request.getHeader("Content-Range")));
        long start = range.matches() && range.group(1) != null ? Long.parseLong(range.group(1)) : 0;
        if (start != part.length()) {
            response.setHeader("Range", "bytes=0-" + (part.length() - 1));
            send(response, 308, "");
            return;
        }
        try (InputStream in = input(request); OutputStream out = new FileOutputStream(part, true)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        String total = range.matches() ? range.group(3) : String.valueOf(part.length());
        if (!"*".equals(total) && part.length() < Long.parseLong(total)) {
            response.setHeader("Range", "bytes=0-" + (part.length() - 1));
            send(response, 308, "");
            return;
        }
        mUploads.remove(uploadId);
        java.io.File folder = mRoot;
        if (metadata.getParents() != null && !metadata.getParents().isEmpty()) {
            folder = find(metadata.getParents().get(0).getId());
            if (folder == null || !folder.isDirectory()) {
                part.delete();
                error(response, 404, "File not found: " + metadata.getParents().get(0).getId());
                return;
            }
        }
        java.io.File target = new java.io.File(folder, metadata.getTitle() != null ? metadata.getTitle() : "Untitled");
        for (int i = 1; target.exists(); i++) {     // Drive allows equal titles; the folder does not
            target = new java.io.File(folder, i + "-" + metadata.getTitle());
        }
        Files.move(part.toPath(), target.toPath());
        // A given type is kept in memory only, keyed by id; other files get a type guessed from
        // the name (text/plain for notes.txt) or application/octet-stream.
        if (metadata.getMimeType() != null) {
            mMimeTypes.put(id(target), metadata.getMimeType());
        }
        // The reply gives the asked-for title, but later lists show the disk name, so a second
        // notes.txt in one folder lists as 1-notes.txt; real Drive keeps both titles as asked.
        File created = resource(target).setTitle(metadata.getTitle());
        send(response, 200, JSON.toString(created));
    }

    /**
     * Ids here are the URL-safe unpadded Base64 of the path under the root, so moving or renaming
     * a file on disk changes its id, where real Drive ids stay fixed; the root answers to "root",
     * as in Drive.
     */
    private String id(java.io.File file) {
        if (file.equals(mRoot)) {
            return "root";
        }
        String path = mRoot.toPath().relativize(file.toPath()).toString();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private java.io.File find(String id) {
        if ("root".equals(id)) {
            return mRoot;
        }
        try {
            java.io.File file = new java.io.File(mRoot, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
            return file.exists() && file.toPath().normalize().startsWith(mRoot.toPath()) ? file : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String mimeType(java.io.File file) {
        if (file.isDirectory()) {
            return FOLDER_MIME_TYPE;
        }
        String type = mMimeTypes.get(id(file));
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(file.getName());
        }
        return type != null ? type : "application/octet-stream";
    }

    private File resource(java.io.File file) {
        // Created and modified dates both come from the last-modified time, as java.io.File gives
        // no creation time; real Drive reports them apart.
        File resource = new File().setId(id(file)).setTitle(file.getName()).setMimeType(mimeType(file))
                .setCreatedDate(new DateTime(file.lastModified())).setModifiedDate(new DateTime(file.lastModified()))
                .setParents(Collections.singletonList(new ParentReference().setId(id(file.getParentFile()))
                        .setIsRoot(file.getParentFile().equals(mRoot))));
        if (file.isFile()) {
            // No downloadUrl or md5Checksum is set, unlike real Drive's file resource; content is
            // reached only through alt=media.
            resource.setFileSize(file.length()).setOriginalFilename(file.getName());
        }
        return resource;
    }

    private static String body(HttpServletRequest request) throws IOException {
        try (InputStream in = input(request)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The request body; the client gzips what it sends unless told not to. */
    private static InputStream input(HttpServletRequest request) throws IOException {
        return "gzip".equals(request.getHeader("Content-Encoding"))
                ? new GZIPInputStream(request.getInputStream()) : request.getInputStream();
    }

    private static void error(HttpServletResponse response, int code, String message) throws IOException {
        // Google's error items also carry a reason field, which this body leaves out.
        send(response, code, "{\"error\":{\"errors\":[{\"domain\":\"global\",\"message\":" + JSON.toString(message)
                + "}],\"code\":" + code + ",\"message\":" + JSON.toString(message) + "}}");
    }

    private static void send(HttpServletResponse response, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        response.setStatus(status);
        response.setContentType("application/json; charset=UTF-8");
        response.setContentLength(data.length);
        response.getOutputStream().write(data);
    }

    /** Drive v2's search terms that the app's queries use, with and/or/not and parentheses. */
    private static class Query {
        private final List<String> mTokens = new ArrayList<>();
        private int mAt;
        private File mFile;

        Query(String q) {
            Matcher m = Pattern.compile("\\s*('(?:\\\\.|[^'])*'|!=|<=|>=|[=<>()]|[A-Za-z]+)").matcher(q == null ? "" : q);
            int end = 0;
            while (m.lookingAt()) {
                mTokens.add(m.group(1));
                end = m.end();
                m.region(end, m.regionEnd());
            }
            if (q != null && !q.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException(q);
            }
        }

        boolean matches(File file) {
            if (mTokens.isEmpty()) {
                return true;
            }
            mFile = file;
            mAt = 0;
            boolean result = or();
            if (mAt != mTokens.size()) {
                throw new IllegalArgumentException("unexpected " + mTokens.get(mAt));
            }
            return result;
        }

        private String next() {
            if (mAt >= mTokens.size()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return mTokens.get(mAt++);
        }

        private boolean peek(String word) {
            return mAt < mTokens.size() && mTokens.get(mAt).equalsIgnoreCase(word);
        }

        private boolean or() {
            boolean value = and();
            while (peek("or")) {
                mAt++;
                value |= and();
            }
            return value;
        }

        private boolean and() {
            boolean value = not();
            while (peek("and")) {
                mAt++;
                value &= not();
            }
            return value;
        }

        private boolean not() {
            if (peek("not")) {
                mAt++;
                return !not();
            }
            if (peek("(")) {
                mAt++;
                boolean value = or();
                if (!")".equals(next())) {
                    throw new IllegalArgumentException("missing )");
                }
                return value;
            }
            String left = next();
            String op = next();
            if (left.startsWith("'") && op.equals("in") && next().equals("parents")) {
                String id = string(left);
                for (ParentReference parent : mFile.getParents()) {
                    if (id.equals(parent.getId())) {
                        return true;
                    }
                }
                return false;
            }
            String right = next();
            String actual;
            if (left.equals("trashed")) {
                // Nothing here is ever in the trash, so trashed always reads false; real Drive
                // keeps trashed files until the trash is emptied.
                actual = "false";
            } else if (left.equals("mimeType")) {
                actual = mFile.getMimeType();
            } else if (left.equals("title")) {
                actual = mFile.getTitle();
            } else {
                throw new IllegalArgumentException("field " + left);
            }
            String value = right.startsWith("'") ? string(right) : right;
            switch (op) {
                case "=": return actual.equals(value);
                case "!=": return !actual.equals(value);
                case "contains": return actual.contains(value);
                default: throw new IllegalArgumentException("operator " + op);
            }
        }

        private static String string(String quoted) {
            return quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
        }
    }
}
