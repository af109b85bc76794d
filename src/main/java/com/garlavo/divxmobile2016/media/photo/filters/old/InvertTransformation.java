/*
 * Lets Picasso run a new InvertFilter on each loaded bitmap, keyed in Picasso's cache by the
 * simple class name.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class InvertTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        return new InvertFilter().apply(source);
    }

    @Override
    public String key() {
        return getClass().getSimpleName();
    }
}
