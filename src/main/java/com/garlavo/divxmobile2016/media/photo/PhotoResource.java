/*
 * Holds the fields of one photo and exposes them through the MediaResource interface, built only
 * through its nested Builder. The Builder checks the URLs it is given: a local URL must name an
 * existing file that is not an http or https address, and a public URL must be http or https. All
 * fields are final, so a built resource cannot change.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.content.res.Resources;
import android.webkit.URLUtil;

import com.garlavo.divxmobile2016.media.MediaResource;

import java.io.File;

/**
 * This container class holds the parameters of a photo.
 */
public class PhotoResource implements MediaResource {

    private final String publicUrl;
    private final String mimeType;
    private final String thumbUrl;
    /**
     * Set only through Builder.localUrl, which has already checked that the file exists.
     */
    private final String locaUrl;
    private final String title;
    private final long   size;
    private final String bucketName;

    private PhotoResource(Builder builder) {
        this.locaUrl = builder.localUrl;
        this.publicUrl = builder.publicUrl;
        this.mimeType = builder.mimeType;
        this.title = builder.title;
        this.size = builder.size;
        this.thumbUrl = builder.thumbUrl;
        this.bucketName = builder.bucketName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getPublicUrl() {
        return publicUrl;
    }

    @Override
    public String getLocalUrl() {
        return locaUrl;
    }

    @Override
    public String getThumbUrl() {
        return thumbUrl;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * Photos have no duration, so this always returns null.
     */
    @Override
    public String getDuration() {
        return null;
    }


    /**
     * The resource itself is the raw resource.
     */
    @Override
    public Object getRawResource() {
        return this;
    }

    /**
     * The builder for the photo resource class.
     */
    public static class Builder {
        private String publicUrl;
        private String localUrl;
        private String mimeType;
        private long   size;
        private String title;
        private String thumbUrl;
        private String bucketName;

        public Builder() { }

        /**
         * Rejects null and http or https strings with IllegalArgumentException, and a path with no
         * file behind it with Resources.NotFoundException.
         */
        public Builder localUrl(String parameter) {
            if(parameter == null) {
                throw new IllegalArgumentException("invalid url (null)");
            }
            if(URLUtil.isHttpUrl(parameter) || URLUtil.isHttpsUrl(parameter)) {
                throw new IllegalArgumentException("paramerter is not a local url: " + parameter);
            }

            File file = new File(parameter);
            if(!file.exists()) {
                throw new Resources.NotFoundException("file not found for local url: " + parameter);
            }

            this.localUrl = parameter;
            // Size and title are taken from the file here, so a later size() or title() call on
            // the builder overrides them while an earlier one is overwritten.
            this.size = file.length();
            this.title = file.getName();

            return this;
        }

        /**
         * Accepts only http or https URLs and throws IllegalArgumentException for null or any
         * other scheme.
         */
        public Builder publicUrl(String parameter) {
            if(parameter == null) {
                throw new IllegalArgumentException("invalid url (null)");
            }
            if(!URLUtil.isHttpUrl(parameter) && !URLUtil.isHttpsUrl(parameter)) {
                throw new IllegalArgumentException("paramerter is not a network reachable url: " + parameter);
            }

            this.publicUrl = parameter;
            return this;
        }

        public Builder mimeType(String parameter) {
            this.mimeType = parameter;
            return this;
        }

        public Builder title(String parameter) {
            this.title = parameter;
            return this;
        }

        public Builder size(long parameter) {
            this.size = parameter;
            return this;
        }

        public Builder thumbUrl(String parameter) {
            this.thumbUrl = parameter;
            return this;
        }

        public Builder bucketName(String parameter) {
            this.bucketName = parameter;
            return this;
        }

        /**
         * Unset strings stay null and an unset size stays 0.
         */
        public PhotoResource build() {
            return new PhotoResource(this);
        }
    }
}
