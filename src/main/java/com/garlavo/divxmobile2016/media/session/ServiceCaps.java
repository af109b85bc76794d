/*
 * Decides, before casting, whether a media file should play on the connected device. It uses the
 * MIME type plus the video codec and resolution that LibGarlaVo probes from the URL. The device
 * family is found by which named service the ConnectableDevice exposes; for Chromecast and Roku
 * the exact model is found by a case-insensitive model-name match, and each family and model has
 * its own rejection rules. A file counts as compatible unless a rule rejects it, so unknown
 * devices and families without rules pass.
 */
package com.garlavo.divxmobile2016.media.session;

import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.garlavo.divxmobile2016.media.LibGarlaVo;

public class ServiceCaps {

    private final static String TAG = ServiceCaps.class.getSimpleName();

    /**
     * Matched case-insensitively against the device's model name, and only when the device also
     * exposes the matching Chromecast or Roku service.
     */
    private final static String CHROMECAST_1STGEN = "Eureka Dongle";
    private final static String CHROMECAST_2NDGEN = "Chromecast";
    private final static String CHROMECAST_3RDGEN = "Chromecast Ultra";
    private final static String ROKU_3 = "Roku 3";
    private final static String ROKU_4 = "Roku 4";
    private final static String ROKU_STICK = "Roku Stick";
    private final static String ROKU_EXPRESS = "Roku Express";

    /**
     * If null, every family and model check returns false, and preflightService accepts every file
     * that the probe does not reject.
     */
    private final ConnectableDevice mDevice;

    public ServiceCaps(ConnectableDevice device) {
        mDevice = device;
    }

    public ConnectableDevice getDevice() {
        return mDevice;
    }

    /**
     * Returns false at once when the probe gives info without a codec. When the probe gives
     * nothing, width and height stay 0 and the codec stays unknown, so the codec and resolution
     * rules never match and only MIME type rules can reject.
     */
    public boolean preflightService(String mediaUrl, String mediaMimeType) {
        boolean compatible = true;

        Log.d(TAG, "preflightService() called with: url = [" + mediaUrl + "], mimeType = [" + mediaMimeType + "]");

        int width = 0;
        int height = 0;
        String videoCodec = "unknown";

        LibGarlaVo.MediaInfo mediaInfo = LibGarlaVo.getInstance().getMediaInfo(mediaUrl);
        if (mediaInfo != null) {
            width = mediaInfo.getWidth();
            height = mediaInfo.getHeight();

            videoCodec = mediaInfo.getVideoCodec();
            if (videoCodec == null) {
                Log.e(TAG, "preflightService: invalid video codec");
                return false;
            }
        }

        // Families are tested in a fixed order and only the first one the device exposes decides,
        // so a device with both AirPlay and Chromecast services gets the AirPlay rules. The webOS
        // TV and DLNA branches add no rules.
        if (isAirPlay()) {
            if ("video/x-matroska".equals(mediaMimeType) ||
                    "video/x-mkv".equals(mediaMimeType) ||
                    "video/avi".equals(mediaMimeType) ||
                    "video/divx".equals(mediaMimeType) ||
                    videoCodec.contains("hevc") ||
                    videoCodec.contains("hvc1") ||
                    isResolutionHigherThanFHD(width, height)) {
                compatible = false;
                Log.d(TAG, "file cannot be played on AirPlay");
            }
        } else if (isFireTV()) {
            if ("video/avi".equals(mediaMimeType) ||
                    "video/quicktime".equals(mediaMimeType) ||
                    "video/divx".equals(mediaMimeType) ||
                    videoCodec.contains("hevc") ||
                    videoCodec.contains("hvc1")) {
                compatible = false;
                Log.d(TAG, "file cannot be played on Fire TV");
            }
        } else if (isChromecast()) {
            if (isChromecast3rdGen()) {
                // Because && binds tighter than ||, HEVC is rejected here only inside video/x-mkv,
                // while an hvc1 codec is rejected whatever the MIME type; for example, HEVC in
                // video/mp4 passes.
                if ("video/avi".equals(mediaMimeType) ||
                        "video/divx".equals(mediaMimeType) ||
                        "video/x-mkv".equals(mediaMimeType) && videoCodec.contains("hevc") ||
                        videoCodec.contains("hvc1")) {
                    compatible = false;
                    Log.d(TAG, "file cannot be played on Chromecast 3rd Gen");
                }
            } else if (isChromecast2ndGen()) {
                if ("video/avi".equals(mediaMimeType) ||
                        "video/divx".equals(mediaMimeType) ||
                        videoCodec.contains("hevc") ||
                        videoCodec.contains("hvc1") ||
                        isResolutionHigherThanFHD(width, height)) {
                    compatible = false;
                    Log.d(TAG, "file cannot be played on Chromecast 2nd Gen");
                }
            } else if (isChromecast1stGen()) {
                if ("video/avi".equals(mediaMimeType) ||
                        "video/divx".equals(mediaMimeType) ||
                        videoCodec.contains("hevc") ||
                        videoCodec.contains("hvc1") ||
                        isResolutionHigherThanFHD(width, height)) {
                    compatible = false;
                    Log.d(TAG, "file cannot be played on Chromecast 1st Gen");
                }
            } else {
                // An unrecognised Chromecast model gets the container and codec rules but not the
                // resolution limit.
                Log.d(TAG, "Unknown Chromecast model");
                if ("video/avi".equals(mediaMimeType) ||
                        "video/divx".equals(mediaMimeType) ||
                        videoCodec.contains("hevc") ||
                        videoCodec.contains("hvc1")) {
                    compatible = false;
                }
            }
        } else if (isWebOSTV()) {

        } else if (isRoku()) {
            if (isRoku3()) {
                if ("video/avi".equals(mediaMimeType) ||
                        "video/divx".equals(mediaMimeType) ||
                        videoCodec.contains("hevc") ||
                        videoCodec.contains("hvc1") ||
                        isResolutionHigherThanFHD(width, height)) {
                    compatible = false;
                    Log.d(TAG, "file cannot be played on Roku 3");
                }
            } else if (isRoku4()) {
                // HEVC is allowed here, and resolution only matters for H.264: 3840x2160 H.264 is
                // rejected, while 3840x2160 HEVC passes.
                if ("video/divx".equals(mediaMimeType) ||
                        "video/avi".equals(mediaMimeType) ||
                        (isResolutionHigherThanFHD(width, height) && videoCodec.contains("h264"))) {
                    compatible = false;
                    Log.d(TAG, "file cannot be played on Roku 4");
                }
            } else if (isRokuStick()) {
                if ("video/avi".equals(mediaMimeType) ||
                        "video/divx".equals(mediaMimeType) ||
                        videoCodec.contains("hevc") ||
                        videoCodec.contains("hvc1") ||
                        isResolutionHigherThanFHD(width, height)) {
                    compatible = false;
                }
            } else if (isRokuExpress()) {
                if ("video/avi".equals(mediaMimeType) ||
                        "video/divx".equals(mediaMimeType) ||
                        videoCodec.contains("hevc") ||
                        videoCodec.contains("hvc1") ||
                        isResolutionHigherThanFHD(width, height)) {
                    compatible = false;
                }
            } else {
                // An unrecognised Roku model is only logged and stays compatible.
                Log.e(TAG, "Unknown Roku model");
            }
        } else if (isDLNA()) {

        }

        if (compatible) {
            Log.d(TAG, "media is playable on device");
        }
        return compatible;
    }

    /**
     * Both dimensions must exceed Full HD: 3840x2160 gives true, while 2560x1080 and 1080x1920
     * give false because one side is within the limit.
     */
    private boolean isResolutionHigherThanFHD(int w, int h) {
        Log.d(TAG, "resolution is " + w + "x" + h);
        if (w > 1920 && h > 1080) {
            return true;
        }
        return false;
    }

    /**
     * True only when the device exposes a service named Chromecast and its model name equals the
     * argument, ignoring case; false when the device is null.
     */
    public boolean isChromecastModelName(String modelName) {
        if (mDevice != null) {
            DeviceService service = mDevice.getServiceByName("Chromecast");

            if (service != null)
                return mDevice.getModelName().equalsIgnoreCase(modelName);
        }

        return false;
    }

    public boolean isRokuModelName(String modelName) {
        if (mDevice != null) {
            DeviceService service = mDevice.getServiceByName("Roku");

            if (service != null)
                return mDevice.getModelName().equalsIgnoreCase(modelName);
        }

        return false;
    }

    /**
     * True when the device exposes a service registered under exactly the given name.
     */
    private boolean isServiceName(String name) {
        boolean b = false;

        if (mDevice != null) {
            DeviceService service = mDevice.getServiceByName(name);

            if (service != null)
                b = true;
        }

        return b;
    }

    public boolean isAirPlay() {
        return isServiceName("AirPlay");
    }

    public boolean isChromecast() {
        return isServiceName("Chromecast");
    }

    public boolean isChromecast3rdGen() {
        return isChromecastModelName(CHROMECAST_3RDGEN);
    }

    public boolean isChromecast1stGen() {
        return isChromecastModelName(CHROMECAST_1STGEN);
    }

    public boolean isChromecast2ndGen() {
        return isChromecastModelName(CHROMECAST_2NDGEN);
    }

    public boolean isDLNA() {
        return isServiceName("DLNA");
    }

    public boolean isFireTV() {
        return isServiceName("FireTV");
    }

    public boolean isNetcastTV() {
        return isServiceName("Netcast TV");
    }

    public boolean isRoku() {
        return isServiceName("Roku");
    }

    public boolean isRoku3() {
        return isRokuModelName(ROKU_3);
    }

    public boolean isRoku4() {
        return isRokuModelName(ROKU_4);
    }

    public boolean isRokuStick() {
        return isRokuModelName(ROKU_STICK);
    }

    public boolean isRokuExpress() {
        return isRokuModelName(ROKU_EXPRESS);
    }

    public boolean isWebOSTV() {
        return isServiceName("webOS TV");
    }
}
