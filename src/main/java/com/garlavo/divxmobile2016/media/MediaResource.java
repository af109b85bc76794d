/*
 * Contract for a serializable media item exposing its backing object, public and local URLs, and
 * display metadata.
 */
package com.garlavo.divxmobile2016.media;

import java.io.Serializable;

public interface MediaResource extends Serializable {
    Object getRawResource();

    String getPublicUrl();

    String getLocalUrl();

    String getTitle();

    long getSize();

    long getDateModified();

    String getDuration();

    String getMimeType();

    String getThumbUrl();
}
