/*
 * Plays one video full screen through the CommonVideoController in this activity's layout.
 * onCreate picks the source: the intent's data string when the intent also has a MIME type
 * starting with "video/", otherwise the "videoUrl" extra that newIntent stores. openMedia sets the
 * controller up in full-screen mode with fewer controls, attaches listeners and then opens the
 * request, and onDestroy releases the media. Playback errors become an AlertDialogEvent on the
 * app's event bus, while the other callbacks only log.
 */
package com.garlavo.divxmobile2016.media.video.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.control.VideoController;
import com.garlavo.media.control.impl.CommonVideoController;
import com.garlavo.media.core.DataType;

import java.util.List;

public class MediaPlayerActivity extends Activity {
    private static final String TAG = MediaPlayerActivity.class.getSimpleName();
    private CommonVideoController mVideoController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player_fullscreen);

        Intent intent = getIntent();
        String scheme = intent.getDataString();
        String type = intent.getType();
        // Both the MIME type and the data string must be non-empty. For example, type "video/mp4"
        // with a content URI plays that URI, but type "image/png", or a missing type, falls back
        // to the extra.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(scheme) && type.startsWith("video/")) {
            openMedia(scheme);
        } else {
            String videoUrl = intent.getStringExtra("videoUrl");
            openMedia(videoUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // mVideoController is only assigned inside openMedia, which onCreate calls on both
        // branches, so it is set by the time the activity is destroyed.
        mVideoController.releaseMedia();
        super.onDestroy();
    }

    private void openMedia(String videoUrl) {
        MediaRequest mediaRequest = new MediaRequest(videoUrl, 1);

        // The controller is looked up here rather than in onCreate, so this relies on
        // setContentView having already inflated the fullscreen layout.
        mVideoController = (CommonVideoController) findViewById(R.id.video_controller);
        mVideoController.setFullScreen(true);
        mVideoController.setSupportFullScreenControls(false);
        mVideoController.removeSupportedGestures(2);
        // The top bar is a child of the controller, so it is looked up through the controller's
        // view and not through the activity.
        VideoController.ControlBar topBar = (VideoController.ControlBar) mVideoController.findViewById(R.id.m_top_bar_panel);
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
            public void onError(final CharSequence msg) {
                // The bus post is wrapped in a Runnable handed to Util.runOnUiThread, and a null
                // message is replaced by a fixed fallback text.
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getInstance().post(new AlertDialogEvent(-1, "Player Error", msg != null ? msg.toString() : "unknown playback error"));
                    }
                });
            }
        });
        mVideoController.setCallback(new MediaControl.SimpleCallback() {
            @Override
            public void onAudioStreamSwitched(DataType.IdLanguage stream) {
                Log.d(TAG, "onAudioStreamSwitched() called with: " + "stream = [" + stream + "]");
            }

            @Override
            public void onSubtitleLoaded(List<DataType.IdLanguage> list, int i) {
                Log.d(TAG, "onSubtitleLoaded() called with: " + "list = [" + list + "], i = [" + i + "]");
            }

            @Override
            public void onSubtitleSwitched(DataType.IdLanguage idLanguage) {
                Log.d(TAG, "onSubtitleSwitched() called with: " + "idLanguage = [" + idLanguage + "]");
            }
        });
        // The request is opened only after every listener and the callback are attached, so no
        // prepared, completion or error event is fired before a handler exists.
        mVideoController.openMedia(mediaRequest);
    }

    /**
     * Stores the URL under the same "videoUrl" key that onCreate reads. This intent sets no data
     * or type, so onCreate always takes the extra branch for it.
     */
    public static Intent newIntent(Context context, String videoUrl) {
        final Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        return intent;
    }

}
