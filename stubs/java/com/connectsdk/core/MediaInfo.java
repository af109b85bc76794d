/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.core;

/**
 * What is handed to a device: the URL it fetches, the MIME type, a title, an icon URL and the
 * duration in milliseconds (0 when unknown).
 */
public class MediaInfo {
    private final String mUrl;
    private final String mMimeType;
    private String mTitle;
    private String mIcon;
    private long mDuration;

    private MediaInfo(String url, String mimeType) {
        mUrl = url;
        mMimeType = mimeType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String url, String mimeType) {
            mInfo = new MediaInfo(url, mimeType);
        }

        public Builder setTitle(String title) {
            mInfo.mTitle = title;
            return this;
        }

        public Builder setIcon(String iconUrl) {
            // The icon URL is stored, but no getter here returns it; ConnectSDK exposes it in the
            // image list returned by getImages.
            mInfo.mIcon = iconUrl;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
