/*
 * Solarizes through a triangular transfer curve handed to TransferTransformation: 0 and 1 map to
 * 1, 0.5 maps to 0, and 0.25 or 0.75 map to 0.5.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

public class SolarizeTransformation extends TransferTransformation {
    @Override
    protected float transferFunction(float input) {
        // Triangular function
        return input > 0.5f ? 2f * (input - 0.5f) : 2f * (0.5f - input);
    }

    @Override
    public String toString() {
        return "Colors/Solarize";
    }

    @Override
    public String key() {
        return SolarizeTransformation.class.getCanonicalName();
    }
}
