/*
 * Casts to AirPlay devices by reusing DefaultSession's playback. HLS playlists (URLs ending in
 * .m3u8) get one extra step: the cast indicator is shown and the playlist URL is requested once
 * with OkHttp. When that request either fails or answers, the work moves to the UI thread, the
 * indicator is stopped and the normal playMedia runs. The response itself is not examined. Every
 * other URL goes straight to the parent.
 */
package com.garlavo.divxmobile2016.media.session;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.garlavo.divxmobile2016.common.util.Util;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AirPlaySession extends DefaultSession {

    private static final String TAG = AirPlaySession.class.getSimpleName();

    public AirPlaySession(ConnectableDevice device, MediaInfo connectSplash) {
        super(device, connectSplash);
    }

    /*
    For m3u8 media the playlist is requested once first; playback is handed to the
    device only after that request has finished, whether it succeeded or failed.
    */

    @Override
    public void playMedia(MediaInfo mediaInfo) {

        // The suffix test is case-sensitive, so "clip.M3U8" skips the prefetch and plays directly.
        if (mediaInfo.getUrl().endsWith(".m3u8")) {
            startCastIndicator();
            // A new client is built for each call, with a 30-second connect timeout.
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);

            Request request = new Request.Builder().url(mediaInfo.getUrl()).build();
            // enqueue runs the request off the calling thread, and its callbacks arrive there too,
            // which is why both paths post back with Util.runOnUiThread.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopCastIndicator();
                            // The qualified super call is needed inside the anonymous class. It
                            // reaches DefaultSession's playMedia rather than this override, which
                            // would request the playlist again.
                            AirPlaySession.super.playMedia(mediaInfo);
                        }
                    });

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopCastIndicator();
                            // On a response, the same UI-thread hand-off as the failure path.
                            AirPlaySession.super.playMedia(mediaInfo);
                        }
                    });
                }
            });

        } else {
            super.playMedia(mediaInfo);
        }
    }
}
