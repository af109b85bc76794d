/*
 * Holds the fixed details of one video as a MediaResource and is built through Builder. Builder
 * checks the two kinds of URL: localUrl must be a non-http(s) path to an existing file and also
 * fills size, title and last-modified from that file, while publicUrl must be http or https. build
 * copies the builder's current values into final fields, so the order of setter calls decides
 * which value wins.
 */
package com.garlavo.divxmobile2016.media.video.model;

import android.content.res.Resources;
import android.webkit.URLUtil;

import com.garlavo.divxmobile2016.media.MediaResource;

import java.io.File;

public class VideoResource implements MediaResource
{
    /**
     * Copies the builder's values, with the builder's lastModified stored as dateModified. Any
     * field the builder never set stays null or 0.
     */
    private VideoResource(Builder builder)
    {
        localUrl = builder.localUrl;
        publicUrl = builder.publicUrl;

        mimeType = builder.mimeType;
        title = builder.title;
        duration = builder.duration;
        size = builder.size;
        thumbUrl = builder.thumbUrl;
        dateModified = builder.lastModified;
    }

    @Override
    public String getPublicUrl()
    {
        return publicUrl;
    }

    @Override
    public String getLocalUrl()
    {
        return localUrl;
    }

    @Override
    public String getMimeType()
    {
        return mimeType;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getDuration()
    {
        return duration;
    }

    @Override
    public long getSize()
    {
        return size;
    }

    @Override
    public String getThumbUrl()
    {
        return thumbUrl;
    }

    @Override
    public Object getRawResource()
    {
        // The object serves as its own raw resource.
        return this;
    }

    @Override
    public long getDateModified()
    {
        return dateModified;
    }

    private final String localUrl;

    private final String publicUrl;

    private final String mimeType;

    private final String title;

    private final String duration;

    private final long   size;

    private final String thumbUrl;

    private final long   dateModified;

    public static class Builder
    {
        private String localUrl;
        private String publicUrl;
        public String title;
        public String duration;
        public long   size;
        public String thumbUrl;
        public long   lastModified;
        public String mimeType;

        public Builder()
        {
        }

        /**
         * Checks run in order: null first, then http(s), then file existence. For an existing
         * 2048-byte file at /x/a.mp4, size becomes 2048 and title becomes a.mp4, overwriting any
         * earlier title, size or lastModified call. Calling those setters after this one overrides
         * the file values instead.
         */
        public Builder localUrl(String url) throws IllegalArgumentException, Resources.NotFoundException
        {
            if (url != null)
            {
                if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))
                {
                    throw new IllegalArgumentException("paramerter is not a local url: " + url);
                }

                File file = new File(url);
                if (file.exists())
                {
                    this.localUrl = url;
                    this.size = file.length();
                    this.title = file.getName();
                    this.lastModified = file.lastModified();
                }
                else
                {
                    // A missing file is reported with Android's Resources.NotFoundException, so
                    // callers must catch it as well as IllegalArgumentException.
                    throw new Resources.NotFoundException("file not found for local url: " + url);
                }
            }
            else
            {
                throw new IllegalArgumentException("invalid url (null)");
            }
            return this;
        }

        public Builder publicUrl(String url) throws IllegalArgumentException
        {
            // Accepts only http or https, so a local path is rejected here and publicUrl never
            // holds a file path.
            if(url != null)
            {
                if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url))
                {
                    throw new IllegalArgumentException("paramerter is not a network reachable url: " + url);
                }

                this.publicUrl = url;
            }
            else
            {
                throw new IllegalArgumentException("invalid url (null)");
            }
            return this;
        }

        public Builder mimeType(String mimeType)
        {
            this.mimeType = mimeType;
            return this;
        }

        public Builder title(String title)
        {
            this.title = title;
            return this;
        }

        public Builder duration(String duration)
        {
            this.duration = duration;
            return this;
        }

        public Builder size(long size)
        {
            this.size = size;
            return this;
        }

        public Builder thumbUrl(String thumbUrl)
        {
            this.thumbUrl = thumbUrl;
            return this;
        }

        public Builder lastModified(long dateModified)
        {
            this.lastModified = dateModified;
            return this;
        }

        /**
         * No field is required. A builder with nothing set yields a resource with null strings and
         * a size and date of zero.
         */
        public VideoResource build()
        {
            return new VideoResource(this);
        }
    }
}
