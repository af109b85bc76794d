/*
 * Lets Picasso run GrayscaleFilter on a loaded bitmap; the filter recycles the source, and the
 * simple class name is the cache key.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class GrayscaleTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        return new GrayscaleFilter().apply(source);
    }

    @Override
    public String key() {
        return getClass().getSimpleName();
    }
}
