/*
 * Adapts BinaryFilter to Picasso's Transformation, running a new filter on each loaded bitmap and
 * using the simple class name as cache key.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class BinaryTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        return new BinaryFilter().apply(source);
    }

    @Override
    public String key() {
        return getClass().getSimpleName();
    }
}
