/*
 * Checks that BitmapTransform shrinks a bitmap to fit inside a 1024x768 bound while keeping its
 * aspect ratio, and returns a bitmap already inside the bound as the same object.
 */
package com.garlavo.divxmobile2016.media.photo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The carousel bounds its previews to 1024x768 before Picasso resizes them. */
@RunWith(RobolectricTestRunner.class)
public class BitmapTransformTest {

    @Test
    public void largeImagesShrinkToFitKeepingTheirShapeAndSmallOnesStay() {
        BitmapTransform transform = new BitmapTransform(1024, 768);

        // 1000x1536 is scaled by the smaller of 1024/1000 and 768/1536, which is 0.5, giving
        // 500x768.
        Bitmap tall = transform.transform(Bitmap.createBitmap(1000, 1536, Bitmap.Config.ARGB_8888));
        assertEquals(500, tall.getWidth());
        assertEquals(768, tall.getHeight());

        Bitmap small = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        assertSame(small, transform.transform(small));
    }
}
