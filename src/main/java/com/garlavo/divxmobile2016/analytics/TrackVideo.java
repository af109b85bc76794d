/*
 * Records the outcome of casting a video as an analytics event. newIntent packs the device,
 * service, URL, MIME type, duration and result into extras for this IntentService.
 * buildTrackingInfo reads them back on the worker thread, derives the category, action and label,
 * and probes the media for codecs. It returns a Tracking that TrackMedia then sends.
 */
package com.garlavo.divxmobile2016.analytics;

import android.content.Intent;
import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.media.LibGarlaVo;

import java.util.List;

public class TrackVideo extends TrackMedia {

    private static final String TAG = TrackVideo.class.getSimpleName();

    public TrackVideo() {
        // The service method "playMedia" becomes the second half of every action string.
        super(TAG, "playMedia");
    }

    @Override
    protected Tracking buildTrackingInfo(Intent intent) {
        Log.d(TAG, "buildTrackingInfo() called");
        ResultType resultType = (ResultType) intent.getSerializableExtra("resultType");
        String manufacturer = intent.getStringExtra("manufacturer");
        String model = intent.getStringExtra("model");
        String serviceName = intent.getStringExtra("serviceName");
        String url = intent.getStringExtra("url");
        String mimeType = intent.getStringExtra("mimeType");
        long duration = intent.getLongExtra("duration", 0);

        String category;
        // A URL containing "?transcoder" selects the transcode category. For example, a SUCCESS
        // result there yields "android-cast-video-transcode-success", matching
        // Category.CAST_VIDEO_TRANSCODE_SUCCESS; other URLs yield "android-cast-video-success".
        if (url.contains("?transcoder")) {
            category = String.format("%s-%s", Tracking.Category.CAST_VIDEO_TRANSCODE, resultType.toString().toLowerCase());
        } else {
            category = String.format("%s-%s", Tracking.Category.CAST_VIDEO, resultType.toString().toLowerCase());
        }
        Log.d(TAG, "tracking category is " + category);

        // For example, serviceName "DLNA" gives "DLNA-playMedia", which the Builder later prefixes
        // with the device id.
        String action = String.format("%s-%s", serviceName, getServiceMethod());
        Log.d(TAG, "tracking action is " + action);

        String codecData = getCodecString(url);
        Log.d(TAG, "tracking codec string is " + codecData);
        // For example, "video/mp4:h264-aac:Maker:Model". A missing manufacturer arrives as an
        // empty string.
        String label = String.format("%s:%s:%s:%s", mimeType, codecData, manufacturer, model);
        Log.d(TAG, "tracking label is " + label);
        long value = duration;
        Log.d(TAG, "tracking values is (duration) " + duration);

        return new Tracking.Builder(DivXMobileApp.getContext())
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build();
    }

    /**
     * Joins the video codec and the first audio track's codec with a hyphen. Either part becomes
     * "unknown" when the media info, the codec or the track list is missing, so unreadable media
     * yields "unknown-unknown".
     */
    private String getCodecString(String url) {
        String vidCodes = new String();
        String audCodes = null;
        LibGarlaVo.MediaInfo info = LibGarlaVo.getInstance().getMediaInfo(url);
        if (info == null || info.getVideoCodec() == null) {
            vidCodes = "unknown";
        } else {
            vidCodes = info.getVideoCodec();
        }
        Log.d(TAG, "getCodecString: vidCodes is " + vidCodes);
        if (info != null) {
            List<LibGarlaVo.MediaInfo.AudioTrack> audTracks = info.getAudioTracks();
            if (audTracks != null && audTracks.size() > 0) {
                audCodes = audTracks.get(0).getCodec();
            }
        }

        Log.d(TAG, "getCodecString: audCodecs is " + audCodes);
        return String.format("%s-%s", vidCodes, audCodes == null ? "unknown" : audCodes);
    }

    /**
     * The manufacturer falls back to an empty string when the device has no service description or
     * the description has no manufacturer. The model is stored as returned.
     */
    public static Intent newIntent(ConnectableDevice device, String serviceName, String url, String mimeType, long duration, ResultType resultType) {
        String manufacturer = null;
        if (device.getServiceDescription() != null) {
            manufacturer = device.getServiceDescription().getManufacturer();
        }
        Intent intent = new Intent(DivXMobileApp.getContext(), TrackVideo.class);
        intent.putExtra("resultType", resultType);
        intent.putExtra("manufacturer", manufacturer == null ? "" : manufacturer);
        intent.putExtra("model", device.getModelName());
        intent.putExtra("serviceName", serviceName);
        intent.putExtra("url", url);
        intent.putExtra("mimeType", mimeType);
        intent.putExtra("duration", duration);
        return intent;
    }
}
