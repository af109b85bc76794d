/*
 * Runs each photo filter's transform on tiny ARGB bitmaps built from explicit pixel lists and
 * compares every output pixel exactly. The bitmap and pixels helpers pack a color list into rows
 * and read it back in the same row-major order, so expected arrays are written just like the
 * input. Transform recycles its input, which is why each call gets a freshly built bitmap.
 */
package com.garlavo.divxmobile2016.media.photo.filters.gpu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each filter of the photo edit strip turns a made bitmap into the expected pixels. */
@RunWith(RobolectricTestRunner.class)
public class GpuFilterTest {
    /**
     * Its three channels all differ, so a swapped or mixed channel shows up in the expected
     * values.
     */
    private static final int ORANGE = Color.rgb(200, 100, 50);

    /**
     * Rows are colors.length / width, so the list must fill whole rows: 2 colors at width 2 make
     * 2x1, and 18 colors at width 6 make 6x3.
     */
    private static Bitmap bitmap(int width, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(width, colors.length / width, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, width, 0, 0, width, colors.length / width);
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void noneCopiesThePixelsAndRecyclesTheSource() {
        Bitmap source = bitmap(2, ORANGE, Color.BLACK);
        Bitmap output = new NullFilter().transform(source);
        assertTrue(source.isRecycled());
        assertArrayEquals(new int[] {ORANGE, Color.BLACK}, pixels(output));
    }

    @Test
    public void grayscaleGivesEachPixelItsLuma() {
        Bitmap source = bitmap(2, ORANGE, Color.WHITE);
        Bitmap output = new GrayscaleFilter().transform(source);
        assertTrue(source.isRecycled());
        // 0.2125 * 200 + 0.7154 * 100 + 0.0721 * 50 = 117.6
        assertArrayEquals(new int[] {Color.rgb(118, 118, 118), Color.WHITE}, pixels(output));
    }

    @Test
    public void sepiaTonesByTheIntensityAdjuster() {
        SepiaFilter filter = new SepiaFilter();
        Bitmap output = filter.transform(bitmap(2, ORANGE, Color.BLACK));
        // 50% is intensity 1: full sepia.
        assertArrayEquals(new int[] {Color.rgb(165, 147, 114), Color.BLACK}, pixels(output));

        // At 0 percent the sepia has no effect, and ORANGE comes back as it went in.
        filter.getAdjuster(SepiaFilter.PROP_NAME_INTENSITY).setPercentage(0);
        output = filter.transform(bitmap(2, ORANGE, Color.BLACK));
        assertArrayEquals(new int[] {ORANGE, Color.BLACK}, pixels(output));
    }

    @Test
    public void invertFlipsEachChannel() {
        Bitmap output = new ColorInvertFilter().transform(bitmap(2, ORANGE, Color.BLACK));
        // Each channel becomes 255 minus itself: 200, 100 and 50 give 55, 155 and 205, and black
        // becomes white.
        assertArrayEquals(new int[] {Color.rgb(55, 155, 205), Color.WHITE}, pixels(output));
    }

    @Test
    public void sketchDrawsEdgesDarkOnWhite() {
        int k = Color.BLACK;
        int w = Color.WHITE;
        Bitmap output = new SketchFilter().transform(bitmap(6,
                k, k, k, w, w, w,
                k, k, k, w, w, w,
                k, k, k, w, w, w));
        // Only the two columns beside the black-white boundary come out dark; flat areas, whether
        // black or white, become white.
        int[] row = {w, w, k, k, w, w};
        int[] expected = new int[18];
        for (int y = 0; y < 3; y++) {
            System.arraycopy(row, 0, expected, 6 * y, 6);
        }
        assertArrayEquals(expected, pixels(output));
    }
}
