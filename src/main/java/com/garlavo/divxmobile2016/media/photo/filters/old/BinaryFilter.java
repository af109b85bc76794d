/*
 * Supplies a ColorMatrix that thresholds each pixel's luminance to black or white, keeping alpha.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.ColorMatrix;

public class BinaryFilter extends ColorFilter {
    /**
     * Luminance at or below this value turns black, above it white.
     */
    private static final float THRESHOLD = 128f;
    private static final float GAIN = 255f;

    @Override
    public ColorMatrix getColorMatrix() {
        // Every channel gets GAIN * (luminance - THRESHOLD), which the filter clamps to 0 or 255.
        float r = 0.299f * GAIN;
        float g = 0.587f * GAIN;
        float b = 0.114f * GAIN;
        // The three weights sum to 1, so a grey of 129 gives 255 * (129 - 128) = 255, white, and
        // 128 gives 0, black.
        float offset = -THRESHOLD * GAIN;
        return new ColorMatrix(new float[] {
                r, g, b, 0, offset,
                r, g, b, 0, offset,
                r, g, b, 0, offset,
                0, 0, 0, 1, 0
        });
    }
}
