/*
 * Resolves a playable URL from a string, a MediaElement or a MediaResource, probes the media's
 * codecs and launches the player activity held through a weak reference. Every entry point funnels
 * into startPlayerAfterUpgradeCheck. That method either starts playback at once or defers it to a
 * purchase query and a possible upgrade panel, so playback can start later from a callback or not
 * at all. The file name, mime type and duration fields are filled only by execute(MediaResource)
 * and feed the analytics event that is built just before the player starts.
 */
package com.garlavo.divxmobile2016.action;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.landatix.data.MediaElement;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.media.LibGarlaVo;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaElementResource;
import com.garlavo.divxmobile2016.media.MediaPlayerActivity;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.vending.PremiumUpgradePanel;
import com.garlavo.divxmobile2016.vending.VendingManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class implements the {@link Command} interface for local playback. When the command is executed,
 * it checks that the media source is valid and starts the media player. If the media uses one of the
 * configured premium codecs, playback only starts once the Premium Upgrade has been purchased; otherwise
 * the user is offered to purchase it.
 */
public class LocalPlaybackCommand implements Command<MediaResource> {

    private static final String TAG = LocalPlaybackCommand.class.getSimpleName();

    /**
     * Weak, so a command kept by a view or a callback does not keep its activity alive;
     * startPlayer and the premium message read it again at the time they run.
     */
    final WeakReference<Activity> mActivityWeakReference;

    /**
     * Read by createTrackingInfo; the String and MediaElement entry points leave these unchanged,
     * so reusing one command carries earlier values into later tracking.
     */
    String mFilename;
    String mMimeType;
    long mDuration;

    public LocalPlaybackCommand(Activity activity) {
        mActivityWeakReference = new WeakReference<Activity>(activity);
    }

    public boolean execute(String publicUrl) {
        return startPlayerAfterUpgradeCheck(publicUrl);
    }

    /**
     * Plays the element's public URL; a null or empty URL shows an error snackbar and returns
     * false.
     */
    public boolean execute(MediaElement element) {
        final String publicUrl = element.getPublicUrl();
        boolean status = false;

        if (publicUrl != null && !publicUrl.isEmpty()) {
            status = startPlayerAfterUpgradeCheck(publicUrl);
        } else {
            showErrorMessage("ERROR: Invlaid URL");
        }

        return status;
    }

    @Override
    public boolean execute(MediaResource resource) {

        MediaResource mediaResource = resource;

        // A resource that wraps a MediaElement is rewrapped as a MediaElementResource, so the mime
        // type, duration and urls are read from the element itself.
        if (resource.getRawResource() instanceof MediaElement) {
            mediaResource = new MediaElementResource((MediaElement)resource.getRawResource());
        }

        mMimeType = mediaResource.getMimeType();
        mDuration = Media.getDuration(mediaResource);

        final String filePath = mediaResource.getLocalUrl();
        boolean status = false;

        // A non-empty local path wins over the public URL, and the file must exist or playback is
        // aborted with a snackbar.
        if (filePath != null && !filePath.isEmpty()) {
            final File file = new File(filePath);
            if (!file.exists()) {
                showErrorMessage("ERROR: File not found, aborting playback");
            } else {
                mFilename = file.getName();
                // Passes the path part of the file URI, an absolute path such as
                // "/sdcard/movie.avi" for the file "movie.avi".
                status = startPlayerAfterUpgradeCheck(file.toURI().getPath());
            }
        } else {
            final String publicFilePath = mediaResource.getPublicUrl();
            if (publicFilePath != null && !publicFilePath.isEmpty()) {
                int trimPos = publicFilePath.lastIndexOf("/");
                mFilename = publicFilePath.substring(trimPos + 1);
                status = startPlayerAfterUpgradeCheck(publicFilePath);
            } else {
                showErrorMessage("ERROR: Invlaid URL");
            }
        }

        // True only when startPlayerAfterUpgradeCheck was reached, which itself always returns
        // true.
        return status;
    }

    /**
     * Probes the media synchronously and then uses the configured premium codec list to decide
     * whether playback needs the upgrade; it returns true even when playback is deferred to a
     * callback or never starts.
     */
    private boolean startPlayerAfterUpgradeCheck(final String url) {
        Log.d(TAG, "startPlayerAfterUpgradeCheck() called with: " + "url = [" + url + "]");
        final List<String> premiumCodecs = ConfigManager.getInstance().getConfigModel().getPremiumCodecs();
        // Label used for tracking when no codec information is available.
        String codecs = "none-none";
        boolean isUpgradeRequired = false;

        Log.d(TAG, "fetching media info...");
        long start = System.currentTimeMillis();
        Log.d(TAG, "**** LibGarlaVo: media info profile start time: " + start);
        // Synchronous probe on the calling thread, timed in the debug log; for example, a start of
        // 1000 and an end of 3500 log "2.5 seconds".
        LibGarlaVo.MediaInfo mediaInfo = LibGarlaVo.getInstance().getMediaInfo(url);
        long end = System.currentTimeMillis();
        Log.d(TAG, "**** LibGarlaVo: media info profile end time: " + end);
        Log.d(TAG, "**** LibGarlaVo: media info total time: " + (((end - start) / 1000f)) + " seconds");

        // Missing info or a missing video codec skips the premium check, and playback starts
        // directly with the codec label "none-none".
        if (mediaInfo == null || mediaInfo.getVideoCodec() == null) {
            // can't play the file, let the player handle it correctlly and fail if it should.
            Log.d(TAG, "playback allowed with codecs" + codecs);
        } else {
            Log.d(TAG, "checking codecs required for local playback, premium codes are " + premiumCodecs);

            String videoCodec = mediaInfo.getVideoCodec();
            String audioCodec = "none";

            // The first audio track's codec is the default audio label, and "none" stays when
            // there are no tracks.
            if (mediaInfo.getAudioTracks().size() > 0) {
                audioCodec = mediaInfo.getAudioTracks().get(0).getCodec();
            }

            // A premium video codec alone requires the upgrade; only when the video codec is not
            // premium are the audio tracks checked, in the order of the premium list, and the
            // first premium match found becomes the audio part of the label.
            if (premiumCodecs.contains(videoCodec)) {
                isUpgradeRequired = true;
            } else {
                for (String acodec : premiumCodecs) {
                    String premiumAudioCodec = mediaInfo.containsAudioCodec(acodec);
                    if (premiumAudioCodec != null) {
                        audioCodec = premiumAudioCodec;
                        isUpgradeRequired = true;
                        break;
                    }
                }
            }

            // For example, video codec "X" and audio codec "Y" give "X-Y", which is used both in
            // tracking and in the upgrade message.
            codecs = String.format("%s-%s", videoCodec, audioCodec);
            Log.d(TAG, "codecs found are [" + codecs + "]");

            if (isUpgradeRequired) {
                // purchase upgrade
                final String finalUrl = url;
                final String finalCodec = codecs;

                VendingManager.getInstance().hasPurchase(
                        "com.garlavo.divxmobile2016",
                        new VendingManager.ProductQueryResultCallback() {
                            @Override
                            public void onResult(boolean hasPurchase) {
                            // When the upgrade is already owned, playback starts from this
                            // callback, after startPlayerAfterUpgradeCheck has returned.
                            if (hasPurchase) {
                                Log.d(TAG, "has premium upgrade, starting playback with url [" + finalUrl + "]");
                                startPlayer(finalUrl, createTrackingInfo(finalCodec));
                            } else {
                                // The message text comes from the weak-referenced activity, while
                                // the panel is shown on the application's current activity, which
                                // can be a different one.
                                final String strMessage = mActivityWeakReference.get().getString(R.string.dialog_message_fmt_premium_upgrade_required);
                                final String message = String.format(strMessage, finalCodec);

                                Log.d(TAG, "prompting user to purchase premium upgrade...");
                                final Activity activity = DivXMobileApp.getInstance().getCurrentActivity();
                                // The panel needs a live activity; when none is usable the offer
                                // is only logged and playback does not start.
                                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                    PremiumUpgradePanel panel = new PremiumUpgradePanel(activity, new PremiumUpgradePanel.OnButtonClickListener() {
                                        public void onUpgradeNow() {
                                            VendingManager.getInstance().purchaseProduct(
                                                    "com.garlavo.divxmobile2016",
                                                    new VendingManager.ProcuctPurchaseResultCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            Log.d(TAG, "purchase completed, starting playback with url [" + finalUrl + "]");
                                                            // A successful purchase starts playback with the
                                                            // same url and codec label as the original request.
                                                            startPlayer(finalUrl, createTrackingInfo(finalCodec));
                                                        }

                                                        @Override
                                                        public void onFailure(int errorCode, String message) {
                                                            Log.d(TAG, "purchase failed, errorCode = [" + errorCode + "], " + "message = [" + message + "]");
                                                            // A failed purchase only posts a snackbar; playback
                                                            // is not started and no retry is made.
                                                            Util.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    EventBus.getInstance().post(
                                                                            new SnackbarEvent(
                                                                                    DivXMobileApp.getContext().
                                                                                            getString(R.string.snackbar_message_purchase_failed)
                                                                            )
                                                                    );
                                                                }
                                                            });
                                                        }
                                                    }
                                            );
                                        }

                                        // Declining leaves playback unstarted, and only a log line
                                        // is written.
                                        public void onNotNow() {
                                            Log.d(TAG, "user canceled upgrade offer.");
                                        }
                                    });

                                    panel.setCustomMessage(message);
                                    panel.show();
                                } else {
                                    Log.w(TAG, "startPlayerAfterUpgradeCheck hasPurchase.onResult: current activity object is invalid");
                                }
                            }
                        }

                        // In this case the user sees nothing: no snackbar, no panel and no player.
                        @Override
                        public void onError(int errorCode, String message) {
                            // do nothing. we don't know if premium upgrade has been purchased or not
                            // so we can't ask the user to purchase it.
                        }
                    }
                );
            }
        }

        // Covers both the no-info path and non-premium codecs; when an upgrade is required,
        // playback is left entirely to the callbacks above.
        if (!isUpgradeRequired) {
            Log.d(TAG, "upgrade not required for playback with codecs [" + codecs + "]");
            startPlayer(url, createTrackingInfo(codecs));
        }

        return true;
    }

    /**
     * The category is fixed, the action is the file name, the label joins mime type and codec
     * label with ":", and the value is the duration; for example, mime "video/avi" with "X-Y"
     * gives the label "video/avi:X-Y".
     */
    Tracking createTrackingInfo(final String codecs) {
        Log.d(TAG, "createTrackingInfo() called with: " + "codecs = [" + codecs + "]");
        return new Tracking.Builder(DivXMobileApp.getContext())
                .setCategory("android-play-video-local")
                .setAction(mFilename)
                .setLabel(mMimeType + ":" + codecs)
                .setValue(mDuration)
                .build();
    }

    private void startPlayer(final String url, final Tracking tracking) {
        Log.d(TAG, "startPlayer() called with: " + "url = [" + url + "], trackingInfo = [" + tracking + "]");
        // The event and screen name are sent before the activity is started, so they are recorded
        // even if the launch then fails.
        tracking.send();
        Tracking.sendScreenName("android-local-video-player");

        ThumbManager.getInstance().shutdown();

        // Both building the intent and launching it use the weak-referenced activity, not the
        // application's current one.
        Intent videoIntent = MediaPlayerActivity.newIntent(mActivityWeakReference.get(), url);
        mActivityWeakReference.get().startActivity(videoIntent);
    }

    private void showErrorMessage(final String message) {
        EventBus.getInstance().post(new SnackbarEvent(message));
    }

}
