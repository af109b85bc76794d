/*
 * Contract for a filter that turns one bitmap into another.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.Bitmap;

public interface ImageFilter {
    Bitmap apply(Bitmap source);
}
