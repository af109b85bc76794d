/*
 * Holds a kernel and applies it to a bitmap in plain Java. Callers create it with a size, fill it
 * through applyConfig, set Factor and Offset directly, then pass it to the static
 * computeConvolution3x3. That method reads the top-left 3x3 weights, so the kernel must be at
 * least 3x3.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.Bitmap;

/**
 * A square convolution kernel. Each colour channel of a pixel becomes the weighted sum of its
 * neighbourhood divided by Factor, plus Offset, clamped to 0..255. Alpha is kept.
 */
public class ConvolutionMatrix {
    private final int mSize;
    private final double[][] mMatrix;
    public double Factor = 1;
    public double Offset = 0;

    public ConvolutionMatrix(int size) {
        mSize = size;
        mMatrix = new double[size][size];
    }

    /**
     * Copies the weights, config[row][column].
     */
    public void applyConfig(double[][] config) {
        for (int y = 0; y < mSize; y++) {
            // config needs at least mSize rows of at least mSize values each; longer rows are cut
            // off.
            System.arraycopy(config[y], 0, mMatrix[y], 0, mSize);
        }
    }

    /**
     * Returns a new bitmap; the source is left as it is. Edge pixels reuse their nearest
     * neighbours inside the image.
     */
    public static Bitmap computeConvolution3x3(Bitmap source, ConvolutionMatrix matrix) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double r = 0, g = 0, b = 0;
                for (int j = 0; j < 3; j++) {
                    // The row is clamped to 0..height-1, so at y 0 the row above is row 0 again; x
                    // is clamped the same way below.
                    int row = Math.max(0, Math.min(height - 1, y + j - 1)) * width;
                    for (int i = 0; i < 3; i++) {
                        int p = in[row + Math.max(0, Math.min(width - 1, x + i - 1))];
                        double weight = matrix.mMatrix[j][i];
                        r += weight * ((p >> 16) & 0xff);
                        g += weight * ((p >> 8) & 0xff);
                        b += weight * (p & 0xff);
                    }
                }
                // Alpha is taken unchanged from the centre pixel, and only the three colour sums
                // go through channel().
                out[y * width + x] = (in[y * width + x] & 0xff000000)
                        | (channel(r, matrix) << 16)
                        | (channel(g, matrix) << 8)
                        | channel(b, matrix);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, width, 0, 0, width, height);
        return result;
    }

    private static int channel(double sum, ConvolutionMatrix matrix) {
        // The value is truncated toward zero, then clamped. For example, a sum of 1020 with Factor
        // 9 and Offset 0 gives 113, and a negative sum gives 0. Factor 0 gives infinity or NaN,
        // which clamp to 255 or 0.
        int value = (int) (sum / matrix.Factor + matrix.Offset);
        return Math.max(0, Math.min(255, value));
    }
}
