/*
 * Describes one photo as an immutable MediaResource built through a fluent Builder. localUrl and
 * publicUrl validate their input and throw on bad values, while the other setters accept anything
 * and build adds no checks, so unset fields stay null or 0. localUrl also reads size, name and
 * modification time from the file, so the order of builder calls decides which values win.
 */
package com.garlavo.divxmobile2016.media.photo.model;

import android.content.res.Resources;
import android.webkit.URLUtil;

import com.garlavo.divxmobile2016.media.MediaResource;

import java.io.File;

public class PhotoResource implements MediaResource {
    public static class Builder {
        private String localUrl;
        private String publicUrl;
        private String mimeType;
        private String title;
        private String thumbUrl;
        private String bucketName;
        private long size;
        /**
         * Public unlike the other builder fields; when set by localUrl it holds the file's
         * modification time in milliseconds.
         */
        public long lastModified;

        /**
         * Rejects null and http or https strings, then requires the path to exist on disk; it
         * overwrites size, title and lastModified from the file, so call title, size or
         * lastModified afterwards to override them. A missing file throws
         * Resources.NotFoundException, which is unchecked.
         */
        public Builder localUrl(String url) {
            if (url == null) {
                throw new IllegalArgumentException("invalid url (null)");
            }
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                throw new IllegalArgumentException("paramerter is not a local url: " + url);
            }
            File file = new File(url);
            if (!file.exists()) {
                throw new Resources.NotFoundException("file not found for local url: " + url);
            }
            this.localUrl = url;
            this.size = file.length();
            this.title = file.getName();
            this.lastModified = file.lastModified();

            return this;
        }

        /**
         * Accepts only http or https URLs, the opposite check to localUrl; null also throws
         * IllegalArgumentException.
         */
        public Builder publicUrl(String url) {
            if (url == null) {
                throw new IllegalArgumentException("invalid url (null)");
            }
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                throw new IllegalArgumentException("paramerter is not a network reachable url: " + url);
            }
            this.publicUrl = url;
            return this;
        }

        public Builder mimeType(String mime) {
            this.mimeType = mime;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder size(long size) {
            this.size = size;
            return this;
        }

        public Builder thumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
            return this;
        }

        public Builder bucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder lastModified(long date) {
            this.lastModified = date;
            return this;
        }

        /**
         * Copies the builder's current values, so later builder calls do not affect instances
         * already built and the builder can be reused.
         */
        public PhotoResource build() {
            return new PhotoResource(this);
        }
    }

    private final String locaUrl;

    private final String publicUrl;

    private final String mimeType;

    private final String title;

    private final String thumbUrl;

    private final String bucketName;

    private final long size;

    private final long dateModified;

    private PhotoResource(Builder builder) {
        this.locaUrl = builder.localUrl;
        this.publicUrl = builder.publicUrl;
        this.mimeType = builder.mimeType;
        this.title = builder.title;
        this.size = builder.size;
        this.thumbUrl = builder.thumbUrl;
        this.bucketName = builder.bucketName;
        this.dateModified = builder.lastModified;
    }


    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public String getPublicUrl() {
        return this.publicUrl;
    }

    @Override
    public String getLocalUrl() {
        return this.locaUrl;
    }

    @Override
    public String getThumbUrl() {
        return this.thumbUrl;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    /**
     * Photos have no duration, so this is always null.
     */
    @Override
    public String getDuration() {
        return null;
    }

    /**
     * The resource is its own raw object, so callers get this PhotoResource back.
     */
    @Override
    public Object getRawResource() {
        return this;
    }

    @Override
    public long getDateModified() {
        return dateModified;
    }
}
