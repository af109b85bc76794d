package com.landatix.bl.provider.base;

import com.landatix.data.MediaElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for video providers
 */
public abstract class VideosProvider {

    /**
     * List of callbacks that will be notified when something happens
     */
    private List<VideosProviderCallback> videosProviderCallbacks = new ArrayList<>();

    /**
     * Gets the videos
     */
    public abstract void getVideos();

    /**
     * Notifies the callbacks that the media list was obtained
     * @param mediaElementList The list of obtained {@link MediaElement}
     */
    protected void notifyMediaListObtained(List<MediaElement> mediaElementList) {
        // Callbacks run in the order they were added. A callback added twice is notified twice.
        for (VideosProviderCallback callback : videosProviderCallbacks) {
            callback.onMediaListObtained(mediaElementList);
        }
    }

    /**
     * Notifies the callbacks that the searching for videos has finished
     */
    protected void notifySearchingForVideosFinished() {
        for (VideosProviderCallback callback : videosProviderCallbacks) {
            callback.onSearchingForVideosFinished();
        }
    }

    /**
     * Gets the callbacks
     * @return The callbacks
     */
    public List<VideosProviderCallback> getVideosProviderCallbacks() {
        // Returns the live list. Changing it while a notify loop runs throws
        // ConcurrentModificationException.
        return videosProviderCallbacks;
    }

    /**
     * Adds a callback to be notified when something happens
     * @param videosProviderCallback The callback
     */
    public void setVideosProviderCallback(VideosProviderCallback videosProviderCallback) {
        // Adds rather than replaces; duplicates are not filtered.
        videosProviderCallbacks.add(videosProviderCallback);
    }

    /**
     * The interface of a callback
     */
    public interface VideosProviderCallback {
        /**
         * Called when the list of {@link MediaElement} is obtained
         * @param mediaElementList The obtained list
         */
        void onMediaListObtained(List<MediaElement> mediaElementList);

        /**
         * Called when the search for videos has finished
         */
        void onSearchingForVideosFinished();
    }

}
