/*
 * Full-screen video player that takes its URL from a viewing intent with a video MIME type or from
 * the "videoUrl" extra, and probes the media's codecs before playing. Content URIs are first
 * turned into a MediaStore path where one exists. If the video codec or any audio codec is in the
 * configured premium list, playback waits on a purchase query and possibly an upgrade panel;
 * otherwise openMedia runs at once. openMedia sets up the layout's controller view and opens the
 * request. onDestroy cancels a pending delayed start, releases the controller if one was set, and
 * disposes the vending setup begun in onCreate.
 */
package com.garlavo.divxmobile2016.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.vending.PremiumUpgradePanel;
import com.garlavo.divxmobile2016.vending.VendingManager;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.control.VideoController;
import com.garlavo.media.control.impl.CommonVideoController;
import com.garlavo.media.core.DataType;

import java.util.List;

public class MediaPlayerActivity extends Activity {
    private static final String TAG = MediaPlayerActivity.class.getSimpleName();

    /**
     * Stays null until openMedia runs, which may never happen (no URL, declined upgrade, failed
     * purchase query), so onDestroy checks it before releasing.
     */
    private CommonVideoController mVideoController;
    /**
     * Holds the delayed start posted in onCreate; onDestroy removes it so the start cannot run
     * after the activity is gone.
     */
    private Handler mHandler = new Handler();

    /**
     * Kept as a field so the delayed runnable can read the intent's data string.
     */
    private String mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_fullscreen);

        // Vending setup is started before any purchase query in startPlayerAfterUpgradeCheck and
        // is paired with dispose in onDestroy.
        VendingManager.getInstance().startSetup();

        Intent intent = getIntent();
        mUri = intent.getDataString();
        String mimeType = intent.getType();
        // The upgrade panel is later shown on whatever activity is registered here, after checking
        // it is still alive.
        DivXMobileApp.getInstance().setCurrentActivity(this);

        // set portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both a MIME type starting with "video/" and a data string are required; a view intent
        // typed "video/mp4" with a URI takes the delayed path, while a missing type or
        // "audio/mpeg" falls through to the extra.
        if (!TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(mUri) && mimeType.startsWith("video/")) {
            // video opened from another app: start the player after a short delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // False here only means the URL was null; deferred or refused playback still
                    // returns true and shows no snackbar.
                    if (!startPlayerAfterUpgradeCheck(mUri)) {
                        EventBus.getInstance()
                                .post(new SnackbarEvent(getString(R.string.snackbar_message_invalid_media_item)));
                    }
                }
            }, 1000);
        } else {
            // With no "videoUrl" extra, getStringExtra yields null, so the check returns false and
            // only a snackbar is posted; the activity stays open without a player.
            if (!startPlayerAfterUpgradeCheck(intent.getStringExtra("videoUrl"))) {
                EventBus.getInstance().post(new SnackbarEvent(getString(R.string.snackbar_message_invalid_media_item)));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are removed before releasing media so a queued start cannot open media
        // on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        if (mVideoController != null) {
            mVideoController.releaseMedia();
        }
        // Disposed after playback is released, matching startSetup in onCreate.
        VendingManager.getInstance().dispose();
        super.onDestroy();
    }

    private void openMedia(String videoUrl) {
        MediaRequest request = new MediaRequest(videoUrl, 1);


        // The controller is the layout's view, so calling openMedia again reuses the same view and
        // re-applies all settings and listeners.
        mVideoController = (CommonVideoController) findViewById(R.id.video_controller);
        mVideoController.setFullScreen(true);
        mVideoController.setSupportFullScreenControls(false);

        // The activity switches from the portrait set in onCreate to sensor landscape, and the
        // controller is given the same orientation for its full-screen mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mVideoController.setFullScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        mVideoController.removeSupportedGestures(2);

        VideoController.ControlBar topBar = (VideoController.ControlBar) mVideoController.findViewById(R.id.m_top_bar_panel);
        // The top control bar is marked unsupported, so only the remaining bars are used.
        topBar.setSupported(false);

        mVideoController.setOnPreparedListener(new MediaControl.OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.d(TAG, "onPrepared() called");
            }
        });

        mVideoController.setOnCompletionListener(new MediaControl.OnCompletionListener() {
            @Override
            public void onCompletion() {
                Log.d(TAG, "onCompletion() called");
            }
        });

        mVideoController.setOnErrorListener(new MediaControl.OnErrorListener() {
            @Override
            public void onError(final CharSequence errorDesc) {
                // The dialog event is posted from the UI thread whatever thread reports the error;
                // a null description falls back to the generic playback-error message.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance()
                                .post(new AlertDialogEvent(-1,
                                        MediaPlayerActivity.this.getString(R.string.dialog_title_playback_error),
                                        errorDesc != null ? errorDesc.toString() : MediaPlayerActivity.this.getString(R
                                                .string.dialog_message_unknown_playback_error)));
                    }
                });

            }
        });

        // These callbacks only log; audio and subtitle switching is otherwise left to the
        // controller.
        mVideoController.setCallback(new MediaControl.SimpleCallback() {
            @Override
            public void onAudioStreamSwitched(DataType.IdLanguage idLanguage) {
                Log.d(TAG, "onAudioStreamSwitched() called with: stream = [" + idLanguage + "]");

            }

            @Override
            public void onSubtitleLoaded(List<DataType.IdLanguage> idLanguages, int i) {
                Log.d(TAG, "onSubtitleLoaded() called with: list = [" + idLanguages + "], i = [" + i + "]");

            }

            @Override
            public void onSubtitleSwitched(DataType.IdLanguage idLanguage) {
                Log.d(TAG, "onSubtitleSwitched() called with: idLanguage = [" + idLanguage + "]");

            }
        });

        // Called after every listener is attached, so all of them are in place when the request
        // starts.
        mVideoController.openMedia(request);
    }

    /**
     * Builds the explicit intent whose "videoUrl" extra onCreate reads when the intent carries no
     * video MIME type.
     */
    public static Intent newIntent(Context context, String videoUrl) {
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("videoUrl", videoUrl);

        return intent;
    }

    /**
     * Queries the DATA column for the URI and returns its first row's value; with no cursor, no
     * rows, or an IllegalArgumentException (such as a missing column from getColumnIndexOrThrow)
     * it returns the URI string unchanged. The cursor is closed in finally on every path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        String resultPath;

        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    resultPath = cursor.getString(column_index);
                } else {
                    resultPath = contentUri.toString();
                }
            } else {
                // cursor is null, returning contentUri
                resultPath = contentUri.toString();
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage());
            resultPath = contentUri.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultPath;
    }

    /**
     * Returns false only for a null URL; it returns true even when playback is deferred to a
     * purchase result or never starts because the query fails, the activity is gone, or the user
     * declines.
     */
    private boolean startPlayerAfterUpgradeCheck(String url) {
        Log.d(TAG, "startPlayerAfterUpgradeCheck() called with: url = [" + url + "]");

        if (url == null) return false;

        // Only "content:" URLs are rewritten to a path before probing; file paths and other
        // schemes are probed as given.
        if (url.startsWith("content:")) {
            Uri contentUri = Uri.parse(url);
            url = getRealPathFromURI(this, contentUri);
        }

        // get premium media codec list from config
        List<String> premiumCodes = ConfigManager.getInstance().getConfigModel().getPremiumCodecs();

        boolean upgradeRequired = false;

        // Default pair logged when no codec information is found.
        String codecs = "none-none";

        // get media codec information
        Log.d(TAG, "fetching media info...");
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "**** LibGarlaVo: media info profile start time: " + startTime);
        // The probe runs synchronously on the calling thread, which here is the main thread; the
        // timestamps around it log its duration in seconds, e.g. 2500 ms logs 2.5.
        LibGarlaVo.MediaInfo mediaInfo = LibGarlaVo.getInstance().getMediaInfo(url);
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "**** LibGarlaVo: media info profile end time: " + endTime);
        Log.d(TAG, "**** LibGarlaVo: media info total time: " + (float) (endTime - startTime) / (float) 1000.0 + " seconds");

        // A null result or missing video codec skips the premium check, so playback starts without
        // any purchase query.
        if (mediaInfo != null && mediaInfo.getVideoCodec() != null) {
            Log.d(TAG, "checking codecs required for local playback, premium codes are " + premiumCodes);
            // codec information found
            String v4CC = mediaInfo.getVideoCodec();
            // The first audio track's codec, or "none" when there are no tracks.
            String a4CC = mediaInfo.getAudioTracks().size() > 0 ? mediaInfo.getAudioTracks().get(0).getCodec() : "none";
            boolean premiumCodecFound = false;

            // check video codecs against premium codec list.  If a match is found, upgrade is required
            if (premiumCodes.contains(v4CC)) {
                premiumCodecFound = true;
            } else {
                // video premium codec not found, check audio codecs against premium codec list.  If a
                // match is found, upgrade is required
                for (String code : premiumCodes) {
                    // Premium codes are tried in list order and the first one matching any audio
                    // track replaces a4CC. For example, with premium list [X, Y], video V and
                    // tracks A and Y, the pair becomes "V-Y" rather than "V-A".
                    String foundCode = mediaInfo.containsAudioCodec(code);
                    if (foundCode != null) {
                        a4CC = foundCode;
                        premiumCodecFound = true;
                        break;
                    }
                }
            }

            // Joins video and audio codecs with a dash, e.g. "V-A"; this pair is inserted into the
            // upgrade message.
            codecs = String.format("%s-%s", v4CC, a4CC);
            Log.d(TAG, "codecs found are [" + codecs + "]");
            upgradeRequired = premiumCodecFound;

            // When true, playback moves into the purchase callbacks and the final check below
            // skips openMedia, so media is opened at most once per call.
            if (upgradeRequired) {
                /**
                 * View upgrade prompt, then complete purchase based on user's choice
                 */
                final String finalUrl = url;
                final String finalCodecs = codecs;

                // check to see if user already purchased the premium upgrade
                VendingManager.getInstance().hasPurchase("com.garlavo.divxmobile2016", new VendingManager.ProductQueryResultCallback() {
                    @Override
                    public void onResult(boolean hasPurchase) {

                        if (hasPurchase) {
                            Log.d(TAG, "has premium upgrade, starting playback with url [" + finalUrl + "]");
                            // start playback
                            openMedia(finalUrl);

                        } else {
                            // user has not purchased the premium upgrade, we need to prompt the user to upgrade.
                            String messageFormatStr = getApplicationContext().getString(R.string
                                    .dialog_message_fmt_premium_upgrade_required);
                            // The message format receives the codec pair, so the user sees which
                            // codecs need the upgrade.
                            final String customMessage = String.format(messageFormatStr, finalCodecs);

                            Log.d(TAG, "prompting user to purchase premium upgrade...");
                            // the upgrade panel is shown on the current activity, which must still be usable
                            Activity activity = DivXMobileApp.getInstance().getCurrentActivity();

                            // The result arrives asynchronously, so the registered activity may
                            // have been cleared, finished or destroyed by then; in that case
                            // neither panel nor playback is started.
                            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                                Log.w(TAG, "startPlayerAfterUpgradeCheck hasPurchase.onResult: " +
                                        "current activity object is invalid");
                                return;
                            }
                            // display upgrade prompt
                            PremiumUpgradePanel panel = new PremiumUpgradePanel(activity, new PremiumUpgradePanel
                                    .OnButtonClickListener
                                    () {
                                @Override
                                public void onUpgradeNow() {
                                    VendingManager.getInstance().purchaseProduct("com.garlavo.divxmobile2016",
                                            new VendingManager.ProcuctPurchaseResultCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    Log.d(TAG, "purchase completed, starting playback with url [" + finalUrl + "]");
                                                    // start playback
                                                    openMedia(finalUrl);
                                                }

                                                @Override
                                                public void onFailure(int errorCode, String errorMessage) {
                                                    Log.d(TAG, "purchase failed, errorCode = [" + errorCode +
                                                            "], message = [" + errorMessage + "]");
                                                    // The failure snackbar is posted on the UI thread
                                                    // with the application context, so no activity
                                                    // reference is needed.
                                                    Util.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            EventBus.getInstance().post(new SnackbarEvent(
                                                                    DivXMobileApp.getContext().getString(R.string
                                                                            .snackbar_message_purchase_failed)));
                                                        }
                                                    });
                                                }
                                            });
                                }

                                @Override
                                public void onNotNow() {
                                    // user does not want to pay
                                    Log.d(TAG, "user canceled upgrade offer.");
                                }
                            });
                            // use custom message
                            panel.setCustomMessage(customMessage);
                            // The custom message must be set before show so the panel displays the
                            // codec-specific text.
                            panel.show();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // do nothing on error
                    }
                });


            }
        } else {
            // no codec information found
            Log.d(TAG, "playback allowed with codecs" + codecs);
        }

        // Reached with upgradeRequired false only when no premium codec was found or no codec
        // information was available.
        if (!upgradeRequired) {
            Log.d(TAG, "upgrade not required for playback with codecs [" + codecs + "]");
            openMedia(url);
        }

        return true;
    }

}
