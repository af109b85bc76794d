/*
 * Subclasses the library server to expose public Response constructors again, one taking a stream
 * and one a string. The string form encodes the text as UTF-8 bytes and passes them on to the
 * stream form, which uses the stream's available() count as the body length.
 */
package com.landatix.libs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The embedded HTTP server, served by org.nanohttpd:nanohttpd. Since 2.2 its Response constructor
 * is protected; this class gives Response back the public three-argument constructors that the
 * servers here call.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        /**
         * Sends what the stream has available, or the length given in a Content-Length header
         * added later.
         */
        public Response(IStatus status, String mimeType, InputStream data) {
            super(status, mimeType, data, available(data));
        }

        /**
         * A 204 sends no body, whatever the text: a body would be read as the start of the next
         * response on a kept-alive connection.
         */
        public Response(IStatus status, String mimeType, String text) {
            // A null text is sent as an empty body, the same as a 204.
            this(status, mimeType, new ByteArrayInputStream(text == null || status == Status.NO_CONTENT
                    ? new byte[0] : text.getBytes(Charset.forName("UTF-8"))));
        }

        private static long available(InputStream data) {
            try {
                // A null stream gives length 0; a ByteArrayInputStream reports its whole remaining
                // size, so the text constructor always sends its full body.
                return data == null ? 0 : data.available();
            } catch (IOException e) {
                return -1; // unknown length: sent chunked
            }
        }
    }
}
