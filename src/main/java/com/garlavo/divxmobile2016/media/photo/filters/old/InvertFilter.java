/*
 * Supplies a ColorMatrix that inverts the colour channels, so red 200 becomes 55. The fifth column
 * adds a constant in 0..255 units.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.ColorMatrix;

public class InvertFilter extends ColorFilter {
    @Override
    public ColorMatrix getColorMatrix() {
        // Each colour channel becomes 255 minus itself; alpha is unchanged.
        return new ColorMatrix(new float[] {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
        });
    }
}
