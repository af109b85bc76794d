/*
 * Serves local video files and their thumbnails over HTTP to a connected playback device, on top
 * of NanoHTTPD. addResource registers each VideoResource under its network path and, when it has a
 * thumbnail URL, also under that URL's path. serve looks the request URI up in that map and sends
 * it to the video or the thumbnail handler, depending on which of the two paths matched. Video
 * requests without a Range header get the whole file. Ranged requests pick a handler from the
 * device ConnectManager reports as connected, falling back to a generic handler. Resources must be
 * added before requests for them arrive, or the reply is NO_CONTENT.
 */
package com.landatix.tools;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.landatix.libs.NanoHTTPD;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.media.util.MediaUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class VideoHttpServer extends NanoHTTPD {

    private static final String TAG = VideoHttpServer.class.getSimpleName();

    /**
     * Keyed by network path, and by the path of the thumbnail URL. Adding a resource with the same
     * path replaces the earlier entry.
     */
    private HashMap<String, VideoResource> resources = new HashMap<>();
    /**
     * Stream opened by the AirPlay range handler. It is read and replaced only inside
     * synchronized(this), and the next AirPlay range request closes it.
     */
    private FileInputStream mFileInputStream;

    public VideoHttpServer(int port) {
        super(port);
    }

    /**
     * The content type is rewritten through MediaUtil.applyMimeTypeHack before storing, so every
     * later response carries the adjusted type. Any exception is logged and swallowed, so a
     * failure after the first put leaves the video registered without its thumbnail path.
     */
    public void addResource(VideoResource videoResource) {
        Log.d(TAG, "addResource() called with: videoResource = [" + videoResource + "]");
        try {
            String mimeType = MediaUtil.applyMimeTypeHack(videoResource.getContentType());
            videoResource.setContentType(mimeType);
            resources.put(videoResource.getNetworkPath(), videoResource);
            // the renderer asks for the icon at the path of the thumbnail URL
            if (videoResource.getThumbUrl() != null) resources.put(thumbPath(videoResource), videoResource);
        } catch (Exception e) {
            Log.e(TAG, "caught exception: " + getSafeMessage(e));
        }
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parameters, Map<String, String> files) {
        Response success = null;
        VideoResource videoResource = resources.get(uri);
        if (videoResource == null) {
            success = new Response(Response.Status.NO_CONTENT, "", "Invalid video resource (null)");
        } else {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                Log.d(TAG, "header: " + header.getKey() + ": " + header.getValue());
            }
            if (videoResource.getNetworkPath().equals(uri)) {
                success = serveForVideo(uri, method, headers, parameters, files);
            } else if (videoResource.getThumbUrl() != null && thumbPath(videoResource).equals(uri)) {
                success = serveForThumb(uri, method, headers, parameters, files);
            } else {
                // Reached only when a key no longer matches the resource's current network path or
                // thumbnail path, for example after those fields were changed following
                // addResource.
                success = new Response(Response.Status.NO_CONTENT, "", "Video not found");
            }
        }
        return success;
    }

    /**
     * The map lookup is repeated here, so a missing entry still yields NO_CONTENT. The header is
     * looked up under the lower-case key "range".
     */
    private Response serveForVideo(String uri, Method method, Map<String, String> headers, Map<String, String> parameters, Map<String, String> files) {
        VideoResource videoResource = resources.get(uri);
        Response response;
        if (videoResource == null) {
            response = getNotFoundResponse(null);
        } else if (headers.containsKey("range")) {
            // The checks run in order, so a device exposing an AirPlay service gets the AirPlay
            // handler even if its model name matches an Xbox. An exception from the device queries
            // or from a chosen handler, such as a malformed range number in the AirPlay parser, is
            // logged and falls through to the generic handler below.
            ConnectableDevice device = ConnectManager.getInstance().getConnectedDevice();
            try {
                if (device != null && device.getServiceByName("AirPlay") != null) {
                    // AirPlay
                    return serveRangedVideoForAirPlay(headers, videoResource);
                }
                if (device != null && device.getModelName() != null && "Xbox One".equalsIgnoreCase(device.getModelName())) {
                    // Xbox One
                    return serveRangedVideoWithETag(headers, videoResource);
                }
                // Xbox 360 and Fire TV end up in the same handler as the fallback.
                if (device != null && device.getModelName() != null && "Xbox 360".equalsIgnoreCase(device.getModelName())) {
                    // Xbox 360
                    return serveRangedVideo(headers, videoResource);
                }
                if (device != null && device.getServiceByName("FireTV") != null) {
                    // Fire TV
                    return serveRangedVideo(headers, videoResource);
                }
            } catch (Exception e) {
                Log.e(TAG, "serveForVideo: caught exception: " + e.getMessage());
            }
            // Everything else
            response = serveRangedVideo(headers, videoResource);
        } else {
            response = serveWholeVideo(videoResource);
        }
        return response;
    }

    /**
     * Answers 200 with the full file, taking Content-Length from File.length(). A missing file
     * gives the NO_CONTENT reply from getNotFoundResponse.
     */
    private Response serveWholeVideo(VideoResource videoResource) {
        Response response;
        try {
            FileInputStream fis = new FileInputStream(videoResource.getLocalUrl());
            response = new Response(Response.Status.OK, videoResource.getContentType(), fis);
            response.addHeader("Content-Length", "" + new File(videoResource.getLocalUrl()).length());
            response.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
        } catch (FileNotFoundException e) {
            response = getNotFoundResponse(videoResource);
        }
        return response;
    }

    /**
     * Serves a byte range of the video with ETag support, answering with the
     * whole file when no range is requested.
     */
    private Response serveRangedVideoWithETag(Map<String, String> headers, VideoResource videoResource) {
        Response res;
        try {
            File file = new File(videoResource.getLocalUrl());

            String mime = videoResource.getContentType();

            // The tag is the hex hash of the absolute path, last-modified time and length joined
            // as text. It stays the same for an unchanged file and changes when the file is
            // modified or resized.
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            long startFrom = 0;
            long endAt = -1;
            String range = headers.get("range");
            if (range != null) {
                // Start and end are set only for a "bytes=start-end" value with a digit before the
                // dash. "bytes=500-" sets startFrom to 500, then parsing the empty end throws, so
                // endAt stays -1 and means end of file. "bytes=-100" has its dash at index 0, so
                // nothing is parsed and the whole file is sent as 206.
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is
            // requested
            final long dataLen = file.length();
            if (range != null && startFrom >= 0) {
                // A start at or past the last byte gets 416, with a Content-Range that carries the
                // real length.
                if (startFrom >= dataLen) {
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + dataLen);
                    res.addHeader("ETag", etag);
                } else {
                    // The end is clamped to the last byte. For a 1000-byte file, "bytes=200-5000"
                    // becomes 200-999, so newLen is 800 and Content-Range is "bytes 200-999/1000".
                    if (endAt < 0 || endAt >= dataLen) {
                        endAt = dataLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long rangeLength = newLen;
                    // available() reports the range length, so a reader that sizes its copy by
                    // available() stops at the end of the range rather than the end of the file.
                    FileInputStream fis = new FileInputStream(file) {
                        @Override
                        public int available() throws IOException {
                            return (int) rangeLength;
                        }
                    };
                    fis.skip(startFrom);

                    res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
                    res.addHeader("Content-Length", "" + rangeLength);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + dataLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // With no Range header, a matching If-None-Match gets 304 with an empty body.
                // Otherwise the full file is sent with its ETag.
                if (etag.equals(headers.get("if-none-match"))) {
                    res = createResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    res = createResponse(Response.Status.OK, mime, new FileInputStream(file));
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // Any IOException while opening or skipping turns into a 403 text reply.
            res = getForbiddenResponse("Reading file failed.");
        }

        return res;
    }

    /**
     * Both overloads add Accept-Ranges: bytes, telling the client that ranged requests are
     * accepted. They are used by the ETag handler and getForbiddenResponse.
     */
    private Response createResponse(Response.Status status, String mimeType, InputStream message) {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    protected Response getForbiddenResponse(String s) {
        return createResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    /**
     * Parses the range itself. On a 2000-byte file, "bytes=-500" gives 1500-1999. "bytes=100-"
     * splits to ["100"], so the end stays 1999. "bytes=100-5000" is clamped to 100-1999, with
     * Content-Length 1900. A start past the end gets 416, with the raw header as the body.
     * Non-numeric parts throw out of this method.
     */
    private Response serveRangedVideoForAirPlay(Map<String, String> headers, VideoResource videoResource) {
        File file = new File(videoResource.getLocalUrl());

        String contentRange = headers.get("range");
        // The "bytes=" prefix is removed by length without being checked.
        String rangeValue = contentRange.trim().substring("bytes=".length());
        long fileLength = file.length();
        long start = 0, end = fileLength - 1;

        if (rangeValue.startsWith("-")) {
            start = fileLength - Long.parseLong(rangeValue.substring("-".length())); // the last N bytes
        } else {
            String[] range = rangeValue.split("-");
            start = Long.parseLong(range[0]);
            if (range.length > 1) {
                end = Long.parseLong(range[1]);
            } else {
                end = fileLength - 1;
            }
        }
        if (end > fileLength - 1) {
            end = fileLength - 1;
        }


        Response response;
        if (start <= end) {
            long contentLength = end - start + 1;
            FileInputStream fis;

            synchronized (this) {
                try {
                    // Only one AirPlay stream is kept open. Errors here are logged and the
                    // response is still built from the stream the field holds.
                    cleanupStream();
                    mFileInputStream = new FileInputStream(file);
                    mFileInputStream.skip(start);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "file exception: " + getSafeMessage(e));
                } catch (IOException e) {
                    Log.e(TAG, "caught exception: " + getSafeMessage(e));
                }
                // The stream is copied to a local while the lock is still held, so this response
                // keeps its own stream even if another request replaces the field right after.
                fis = mFileInputStream;
            }

            response = new Response(Response.Status.PARTIAL_CONTENT, videoResource.getContentType(), fis);
            response.addHeader("Content-Length", contentLength + "");
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
            response.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");

        } else {

            response = new Response(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", contentRange);
        }
        return response;
    }

    /**
     * Always sends from the start offset to the end of file, ignoring any end in the header. For a
     * 1000-byte file, "bytes=200-499" gives Content-Length 800 and "bytes 200-999/1000". For
     * "bytes=-100" the start is empty, so the offset is 1000-100 = 900. Math.max holds the offset
     * at 0 when the suffix is longer than the file. Parsing happens before the try, so a malformed
     * header throws out of the method.
     */
    private Response serveRangedVideo(Map<String, String> headers, VideoResource videoResource) {
        Response response;

        String contentRange = headers.get("range");
        Log.e("SERVER", "Requested content range: " + contentRange);

        // A suffix range such as "bytes=-100" starts that many bytes before the end.
        String start = contentRange.substring(contentRange.indexOf("=") + 1, contentRange.indexOf("-"));
        long range = start.isEmpty() ? Math.max(0, new File(videoResource.getLocalUrl()).length()
                - Long.parseLong(contentRange.substring(contentRange.indexOf("-") + 1).trim())) : Long.parseLong(start);
        try {


            FileInputStream fis = new FileInputStream(videoResource.getLocalUrl());
            fis.skip(range);

            File f = new File(videoResource.getLocalUrl());
            long fileLength = f.length();

            response = new Response(Response.Status.PARTIAL_CONTENT, videoResource.getContentType(), fis);
            response.addHeader("Content-Length", String.valueOf(fileLength - range));
            response.addHeader("Content-Range", String.format("bytes %s-%s/%s", range, fileLength - 1, fileLength));
            response.addHeader("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");

        } catch (FileNotFoundException e) {
            Log.e(TAG, "caught exception: " + getSafeMessage(e));
            response = getNotFoundResponse(videoResource);
        } catch (IOException e) {
            Log.e(TAG, "caught exception: " + getSafeMessage(e));
            response = getNotFoundResponse(videoResource);
        }
        return response;
    }

    /**
     * Closes the previous AirPlay stream. The field keeps the closed reference until the caller
     * assigns a new one.
     */
    private void cleanupStream() throws IOException {
        if (mFileInputStream != null) {
            mFileInputStream.close();
        }
    }

    /**
     * "Not found" is answered with status NO_CONTENT, using the resource's content type, or an
     * empty type when the resource is null.
     */
    private Response getNotFoundResponse(VideoResource videoResource) {
        return new Response(Response.Status.NO_CONTENT, videoResource!=null? videoResource.getContentType():"", "Video not found");
    }


    /**
     * A 640x480 frame is decoded on every request. The retriever is released before the PNG is
     * encoded, and PNG compression ignores the quality argument.
     */
    private Response serveForThumb(String uri, Method method, Map<String, String> headers, Map<String, String> parameters, Map<String, String> files) {
        VideoResource videoResource = resources.get(uri);
        VideoMetadataUtils utils = new VideoMetadataUtils(videoResource.getLocalUrl());
        Bitmap thumb = utils.getThumbnailForChromecast();
        utils.release();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapData = bos.toByteArray();

        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);

        return new Response(Response.Status.OK, "image/png", bs);
    }

    private static String thumbPath(VideoResource videoResource) {
        return Uri.parse(videoResource.getThumbUrl()).getPath();
    }

    /**
     * Substitutes "unknown" for a null exception or message, so log lines never show "null".
     */
    private String getSafeMessage(Exception e) {
        return e != null && e.getMessage() != null ? e.getMessage() : "unknown";
    }
}
