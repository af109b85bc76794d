/*
 * Extends MediaControl with the on-screen parts of video playback: full screen switching and its
 * orientation, gesture flags that can be turned off, and the interfaces that control bars and the
 * audio stream and subtitle selectors implement. The controller feeds the selectors with track
 * lists and learns of the user's choice through their change listeners.
 */
package com.garlavo.media.control;

import com.garlavo.media.core.DataType;

import java.util.List;

/**
 * A MediaControl with a video surface and on-screen controls: control bars, an audio stream
 * selector and a subtitle selector.
 */
public interface VideoController extends MediaControl
{
    /** Gesture flags for removeSupportedGestures: a tap shows or hides the control bars. */
    int GESTURE_TAP = 1;

    /** A double tap pauses or resumes playback. */
    int GESTURE_DOUBLE_TAP = 2;

    void setFullScreen(boolean fullScreen);

    /** Shows or hides the control that switches full screen on and off. */
    void setSupportFullScreenControls(boolean support);

    /** The activity orientation (ActivityInfo.SCREEN_ORIENTATION_*) used in full screen. */
    void setFullScreenOrientation(int orientation);

    /**
     * gestures is a bit mask of GESTURE_ flags, and each set bit turns that gesture off; for
     * example, GESTURE_TAP | GESTURE_DOUBLE_TAP, which is 3, turns both off.
     */
    void removeSupportedGestures(int gestures);

    /**
     * A bar of controls that the controller shows and hides; an unsupported bar stays hidden.
     */
    interface ControlBar
    {
        void setSupported(boolean supported);
    }

    interface AudioStreamSelector
    {
        /**
         * Clears the list when the media is released or before any list is loaded.
         */
        void onReset();

        /** id is the stream that plays now. */
        void onAudioStreamsLoaded(List<DataType.IdLanguage> audioStreams, int id);

        void setOnAudioStreamChangeListener(OnAudioStreamChangeListener listener);

        interface OnAudioStreamChangeListener
        {
            void onAudioStreamSelected(DataType.IdLanguage stream);
        }
    }

    interface SubtitleSelector
    {
        void onReset();

        /** id is the subtitle shown now, -1 for none. */
        void onSubtitlesLoaded(List<DataType.IdLanguage> subtitles, int id);

        void setOnSubtitleChangeListener(OnSubtitleChangeListener listener);

        interface OnSubtitleChangeListener
        {
            /** The entry with id -1 turns subtitles off. */
            void onSubtitleSelected(DataType.IdLanguage subtitle);
        }
    }
}
