/*
 * Each instance keeps a context and opens Uris through its ContentResolver. getBitmap reads each
 * image twice, first for its bounds and then for its pixels, and takes its sampling rule from
 * ImageUtil. saveBitmap and the static crop use no context; saveBitmap hands the writing to
 * ImageUtil.writeToFile.
 */
package com.garlavo.divxmobile2016.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads bitmaps from content or file Uris at a bounded size, saves them, and crops them.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    private final Context mContext;

    public BitmapUtils(Context context) {
        mContext = context;
    }

    /**
     * Decodes the image at the largest power-of-two reduction that still covers width x height,
     * or returns null when it cannot be read.
     */
    public Bitmap getBitmap(Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only pass returns no bitmap but fills outWidth and outHeight. A fresh
            // stream is opened for the real decode, because the first one has been consumed.
            decode(uri, options);
            // Data that is unreadable or not an image leaves the dimensions non-positive.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // For example, 4000x3000 requested at 1000x700: 2000x1500 and 1000x750 still cover the
            // request, 500x375 does not. The factor is 4, which decodes at 1000x750.
            options.inSampleSize = ImageUtil.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            return decode(uri, options);
        } catch (IOException e) {
            Log.e(TAG, "getBitmap: failed to load " + uri, e);
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // The stream is closed even when decoding throws.
            in.close();
        }
    }

    /**
     * Writes the bitmap to directory/filename plus the format's extension. Returns the file, or
     * null when it cannot be written.
     */
    public File saveBitmap(Bitmap bitmap, String directory, String filename, Bitmap.CompressFormat format) {
        File dir = new File(directory);
        dir.mkdirs();
        // Any format other than PNG or JPEG gets the "webp" extension.
        File file = new File(dir, filename + "." + (format == Bitmap.CompressFormat.PNG ? "png"
                : format == Bitmap.CompressFormat.JPEG ? "jpg" : "webp"));
        // Quality 90 applies to JPEG and WEBP; PNG ignores it.
        return ImageUtil.writeToFile(bitmap, file.getPath(), format, 90) ? file : null;
    }

    /**
     * Cuts the largest region of the source with the aspect ratio of width x height, placed at
     * the given fractions of the spare room (0.5, 0.5 is centred), and scales it to width x
     * height. Returns null when the source cannot be cropped.
     */
    public static Bitmap crop(Bitmap source, int width, int height, float xFraction, float yFraction) {
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        // Takes the larger ratio, so the target is filled with no bars. For a 1000x500 source and
        // a 200x200 target, scale is max(0.2, 0.4) = 0.4 and the crop is 500x500. With fractions
        // 0.5 and 0.5, that puts it at x = 250, y = 0.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int cropWidth = Math.min(source.getWidth(), Math.round(width / scale));
        int cropHeight = Math.min(source.getHeight(), Math.round(height / scale));
        // Fractions outside 0 to 1 move the region off the bitmap. createBitmap then throws, and
        // null is returned.
        int x = Math.round((source.getWidth() - cropWidth) * xFraction);
        int y = Math.round((source.getHeight() - cropHeight) * yFraction);
        try {
            Bitmap cropped = Bitmap.createBitmap(source, x, y, cropWidth, cropHeight);
            return Bitmap.createScaledBitmap(cropped, width, height, true);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "crop: failed", e);
            return null;
        }
    }
}
