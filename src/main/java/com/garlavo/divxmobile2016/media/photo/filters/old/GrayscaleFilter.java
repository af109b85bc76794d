/*
 * Removes all color by returning a ColorMatrix with saturation 0, which ColorFilter applies to
 * every pixel.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.ColorMatrix;

public class GrayscaleFilter extends ColorFilter {
    @Override
    public ColorMatrix getColorMatrix() {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.0f);
        return colorMatrix;
    }
}
