/*
 * Builds and sends analytics hits through the app's default Tracker. sendScreenName sends a screen
 * view directly. Event hits are assembled with Builder, which prefixes each action with a device
 * id, and are sent later through send. Both paths check the config's analytics flag at send time
 * and only log when it is off. The nested interfaces hold the string constants callers use for
 * screens, categories, actions and labels.
 */
package com.garlavo.divxmobile2016.analytics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.settings.AppPrefs;

import java.util.Map;

public class Tracking {

    private static final String TAG = Tracking.class.getSimpleName();

    public interface ScreenName {
        String SPLASH = "android-splash";
        String HOME = "android-home";
        String CAROUSEL_VIDEOS = "android-cast-videos";
        String CAROUSEL_PHOTOS = "android-cast-photos";
        String MYVIDEOS = "android-myvideos";
        String MYPHOTOS = "android-myphotos";
        String LOCAL_VIDEO_PLAYER = "android-local-video-player";
        String CLOUD_STORAGE = "android-cloud-storage";
        String DROPBOX_BROWSER = "android-dropbox-browser";
        String GOOGLE_DRIVE_BROWSER = "android-google-drive-browser";
        String MEDIA_SERVERS = "android-media-servers";
        String DOWNLOADS_VIDEOS = "android-downloads-videos";
        String MEDIA_SERVER_BROWSER = "android-media-server-browser";
        String DOWNLOADS_PHOTOS = "android-downloads-photos";
        String SETTINGS = "android-settings";
        String LOCAL_PHOTOS_VIEWER = "android-local-photo-viewer";
        String SETTINGS_CLOUD_STORAGE = "android-settings-cloud-storage";
    }

    public interface Category {
        String CAST_VIDEO = "android-cast-video";
        /**
         * The success and failure variants are derived by suffix, so they equal what TrackVideo
         * builds with "%s-%s" from the base category and a lower-cased ResultType.
         */
        String CAST_VIDEO_SUCCESS = CAST_VIDEO + "-success";
        String CAST_VIDEO_FAILURE = CAST_VIDEO + "-failure";
        String CAST_VIDEO_TRANSCODE = "android-cast-video-transcode";
        String CAST_VIDEO_TRANSCODE_SUCCESS = CAST_VIDEO_TRANSCODE + "-success";
        String CAST_VIDEO_TRANSCODE_FAILURE = CAST_VIDEO_TRANSCODE + "-failure";
        String CAST_PHOTO_SUCCESS = "android-cast-photo-success";
        String CAST_PHOTO_FAILURE = "android-cast-photo-failure";
        String UI_CONNECT = "android-ui-connect";
        String UI_CLOUD_GOOGLEDRIVE = "android-ui-cloud-googledrive";
        String UI_CLOUD_DROPBOX = "android-ui-cloud-dropbox";
        String UI_MEDIA_SERVERS = "android-ui-media-servers";
        String UI_MEDIA_SERVERS_PHOTOS = "android-ui-media-servers-photos";
        String UI_MEDIA_SERVERS_VIDEOS = "android-ui-media-servers-video";
        String UI_DOWNLOADS  = "android-ui-downloads";
        String UI_DOWNLOADS_PHOTOS = "android-ui-downloads-photos";
        String UI_DOWNLOADS_VIDEOS = "android-ui-downloads-videos";
        String UI_MYPHOTOS = "android-ui-myphotos";
        String UI_MYVIDEOS = "android-ui-myvideos";
        String UI_SETTINGS = "android-ui-settings";
        String PLAY_VIDEO_LOCAL = "android-play-video-local";
        String DISPLAY_PHOTO_LOCAL = "android-display-photo-local";
    }

    public interface Action {
        String UI_CONNECT_BUTTON = "android-ui-connect-button";
        String UI_SELECT_SERVER = "android-ui-select-server";
        String UI_TRANSCODE_ON = "android-ui-transcode-on";
        String UI_PLAY_LOCAL = "android-ui-play-local";
        String UI_DOWNLOAD = "android-ui-download";
        String UI_DELETE = "android-ui-delete";
        String UI_UPLOAD = "android-ui-upload";
        String UI_CAST = "android-ui-cast";
        String UI_CONNECT_CONTEXT = "android-ui-connect-context";
    }

    public interface Label {
        String MULTIPLE = "android-multiple";
    }

    /**
     * The screen name is set on the shared tracker before the hit is built, so it stays set for
     * later hits on that tracker.
     */
    public static void sendScreenName(String screen) {
        if (ConfigManager.getInstance().getConfigModel().isAnalyticsEnabled()) {
            Tracker tracker = DivXMobileApp.getInstance().getDefaultTracker();
            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else {
            Log.i(TAG, "sendScreenName: analytics are disabled");
        }
    }

    /**
     * The analytics flag is read at send time, not when the event was built. A Tracking built
     * while analytics were enabled is therefore dropped if they are turned off before send.
     */
    public void send() {
        if (ConfigManager.getInstance().getConfigModel().isAnalyticsEnabled()) {
            DivXMobileApp.getInstance().getDefaultTracker()
                    .send(mParams);
        } else {
            Log.i(TAG, "send: analytics are disabled");
        }
    }

    /**
     * Holds the finished hit parameters from EventBuilder.build(). The constructor is private, so
     * only Builder creates instances.
     */
    private final Map<String, String> mParams;
    private Tracking(Map<String, String> params) {
        mParams = params;
    }

    /**
     * Each setter writes into one EventBuilder and returns this for chaining. build turns the
     * accumulated fields into the parameter map.
     */
    public static class Builder {
        private final String mDeviceId;
        private final HitBuilders.EventBuilder mEventBuilder;

        /**
         * The device id is resolved once per Builder, before any setter runs.
         */
        public Builder(Context context) {
            mDeviceId = getDeviceId(context);
            mEventBuilder = new HitBuilders.EventBuilder();
        }

        public Builder setCategory(String category) {
            mEventBuilder.setCategory(category);
            return this;
        }

        public Builder setAction(String action) {
            // For example, a device id of "abc123" and action "DLNA-playMedia" become
            // "abc123:DLNA-playMedia".
            mEventBuilder.setAction(mDeviceId + ":" + action);
            return this;
        }

        public Builder setLabel(String label) {
            mEventBuilder.setLabel(label);
            return this;
        }

        public Builder setValue(long value) {
            mEventBuilder.setValue(value);
            return this;
        }

        public Tracking build() {
            return new Tracking(mEventBuilder.build());
        }

        /**
         * Looks first for the id cached in AppPrefs, then Build.SERIAL, then
         * Settings.Secure.ANDROID_ID when the serial is null or Build.UNKNOWN. Whatever the
         * fallback finds is stored through AppPrefs, so later Builders that find it there skip the
         * lookup.
         */
        private String getDeviceId(Context context) {
            String devId = AppPrefs.getDeviceId();
            if (devId == null) {
                devId = Build.SERIAL;
                if (devId == null || Build.UNKNOWN.equals(devId)) {
                    devId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                AppPrefs.storeDeviceId(devId);
            }
            return devId;
        }
    }
}
