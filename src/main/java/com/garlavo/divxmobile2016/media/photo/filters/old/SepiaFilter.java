/*
 * Supplies a fixed sepia ColorMatrix. Rows give output R, G, B and A; columns take input R, G, B
 * and A plus a constant, and alpha passes through.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.ColorMatrix;

public class SepiaFilter extends ColorFilter {
    @Override
    public ColorMatrix getColorMatrix() {
        // The usual sepia weights: red gets the most of the mixed luminance, blue the least.
        return new ColorMatrix(new float[] {
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0
        });
    }
}
