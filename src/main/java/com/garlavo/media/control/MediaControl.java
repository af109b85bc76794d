/*
 * Declares the contract for playing one media request: openMedia starts it and releaseMedia frees
 * it. Results come back through three listeners and a Callback for track events, each set through
 * its own setter. SimpleCallback gives empty defaults, so a caller overrides only the events it
 * needs.
 */
package com.garlavo.media.control;

import com.garlavo.media.core.DataType;

import java.util.List;

/**
 * Playback of one media request, with the listeners and the callback that report on it.
 */
public interface MediaControl
{
    /**
     * Returns nothing; readiness is reported later through OnPreparedListener and failure through
     * OnErrorListener.
     */
    void openMedia(MediaRequest request);

    void releaseMedia();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setCallback(Callback callback);

    interface OnPreparedListener
    {
        /** The media is ready and playback starts. */
        void onPrepared();
    }

    interface OnCompletionListener
    {
        void onCompletion();
    }

    interface OnErrorListener
    {
        /** errorDesc describes the failure, or is null when nothing more is known. */
        void onError(CharSequence errorDesc);
    }

    /**
     * Track events: a list is reported with the id of its selected entry (-1 for none).
     */
    interface Callback
    {
        /**
         * In CommonVideoController this is called after a stream is chosen in the audio stream
         * selector, whether or not the media is prepared yet.
         */
        void onAudioStreamSwitched(DataType.IdLanguage stream);

        void onSubtitleLoaded(List<DataType.IdLanguage> subtitles, int id);

        void onSubtitleSwitched(DataType.IdLanguage subtitle);
    }

    /**
     * A Callback that ignores every event; override the ones of interest.
     */
    class SimpleCallback implements Callback
    {
        @Override
        public void onAudioStreamSwitched(DataType.IdLanguage stream)
        {
        }

        @Override
        public void onSubtitleLoaded(List<DataType.IdLanguage> subtitles, int id)
        {
        }

        @Override
        public void onSubtitleSwitched(DataType.IdLanguage subtitle)
        {
        }
    }
}
