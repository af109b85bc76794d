/*
 * Static helpers that share one sampling rule, calculateInSampleSize, used by resource decoding,
 * resizeToFile and BitmapUtils. Every save path ends in writeToFile. Cast output paths sit under
 * the app's external files tree and are fixed when the class loads. CastFileCache is a
 * process-wide ring of eight output paths: exists finds an earlier output for an input name, and
 * insert records a new output and returns the path it pushes out.
 */
package com.garlavo.divxmobile2016.common.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap decoding and writing, and the files the app serves to cast devices: the cast splash
 * image and the images scaled for casting, kept in a small rotating file cache.
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     * Built from the external storage root when the class loads; the package folder is written out
     * here rather than asked of a Context.
     */
    private static final String APP_FILES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/com.garlavo.divxmobile2016/files";

    /**
     * Directory of the splash image shown on a cast device.
     */
    public static final String CONNECT_SPLASH_PATH = APP_FILES_PATH + "/connect";

    private static final String CAST_IMAGE_OUTPUT_PATH = APP_FILES_PATH + "/cast";

    /**
     * How many scaled cast images are kept on disk at once.
     */
    private static final int CAST_FILE_CACHE_SIZE = 8;

    /**
     * Shared by all callers; its methods are synchronized, so concurrent cast requests see one
     * consistent ring.
     */
    private static final CastFileCache sCastFileCache = new CastFileCache(CAST_FILE_CACHE_SIZE);

    public static CastFileCache getCastFileCache() {
        return sCastFileCache;
    }

    public static String getCastImageOutputDirectory() {
        return CAST_IMAGE_OUTPUT_PATH;
    }

    /**
     * Decodes a resource image at the largest power-of-two reduction that still covers the
     * requested size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Doubles the factor while one more halving still covers both requested sides, so the decoded
     * image is never smaller than the request. For example, 1920x1080 requested at 500x500:
     * 960x540 covers, 480x270 does not, so the factor is 2. A zero or negative request gives 1,
     * which decodes at full size.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (inSampleSize * 2) >= reqWidth
                    && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Writes the bitmap as PNG when the path ends in ".png", else as JPEG at the given quality.
     * Its folder is made when missing. Returns false when the file cannot be written.
     */
    public static boolean compressAndWriteToFile(Bitmap bitmap, String path, int quality) {
        // getAbsoluteFile is called first, so a bare relative name still has a parent folder to
        // create.
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        // The extension check ignores case, so ".PNG" also selects PNG.
        return writeToFile(bitmap, path, path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality);
    }

    static boolean writeToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // compress returns false when encoding fails, and that value is passed back. A file
            // that cannot be opened throws FileNotFoundException, which also gives false.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "writeToFile: failed to write " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    // A failure to close is only logged; the result of compress stands.
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "writeToFile: failed to close " + path, e);
                }
            }
        }
    }

    /**
     * Scales the image to fit inside width x height, keeping its aspect ratio, and writes it as
     * PNG to outputDir/filename. Returns the written path, or null on failure.
     */
    public static String resizeToFile(String inputFilePath, String outputDir, String filename, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputFilePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(TAG, "resizeToFile: cannot decode " + inputFilePath);
            return null;
        }

        // min makes both sides fit: 4000x3000 into 1280x720 takes min(0.32, 0.24) = 0.24, giving
        // 960x720. A source smaller than the box is scaled up.
        float scale = Math.min((float) width / options.outWidth, (float) height / options.outHeight);
        // At least 1 pixel, so a very small scale never asks createScaledBitmap for a zero size,
        // which it rejects.
        int outWidth = Math.max(1, Math.round(options.outWidth * scale));
        int outHeight = Math.max(1, Math.round(options.outHeight * scale));

        // Samples against the final size, so the decoded image is at least that large and the
        // scaling step only shrinks it: 4000x3000 for 960x720 decodes at factor 4, giving
        // 1000x750.
        options.inSampleSize = calculateInSampleSize(options, outWidth, outHeight);
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(inputFilePath, options);
        if (source == null) {
            Log.e(TAG, "resizeToFile: cannot decode " + inputFilePath);
            return null;
        }

        Bitmap scaled = Bitmap.createScaledBitmap(source, outWidth, outHeight, true);
        // createScaledBitmap can return the same object when the size already matches. Recycling
        // it then would destroy the bitmap that is about to be written.
        if (scaled != source) {
            source.recycle();
        }

        new File(outputDir).mkdirs();
        String outputPath = new File(outputDir, filename).getPath();
        // PNG ignores the quality.
        boolean written = writeToFile(scaled, outputPath, Bitmap.CompressFormat.PNG, 100);
        // Recycled whether or not the write succeeded, because the bitmap is never returned.
        scaled.recycle();
        return written ? outputPath : null;
    }

    /**
     * A fixed number of slots, filled in turn, that remember which scaled cast images are on
     * disk. getPosition() is the slot the next insert fills; inserting into a full slot gives back
     * the path it held, so the caller can delete that file.
     */
    public static class CastFileCache {

        /**
         * Paths in the order of the ring; slots never filled are null.
         */
        private final String[] mSlots;
        /**
         * Index of the next slot to fill, from 0 to size - 1, wrapping around.
         */
        private int mPosition;

        CastFileCache(int size) {
            mSlots = new String[size];
        }

        public synchronized int getPosition() {
            return mPosition;
        }

        /**
         * The cached output for an input of the same file name whose file is still on disk, or
         * null.
         */
        public synchronized String exists(String inputFilePath) {
            String name = new File(inputFilePath).getName();
            for (String path : mSlots) {
                // Matches by file name only, so inputs in different folders with the same name
                // share one output. The output file must still exist to count.
                if (path != null && new File(path).getName().equals(name) && new File(path).exists()) {
                    return path;
                }
            }
            return null;
        }

        /**
         * Returns the path itself when it is already cached; otherwise stores it in the current
         * slot, moves to the next slot and returns what the slot held before (null when empty).
         */
        public synchronized String insert(String outputFilePath) {
            for (String path : mSlots) {
                // Inserting a path that is already cached leaves both the ring and the position
                // unchanged.
                if (outputFilePath.equals(path)) {
                    return outputFilePath;
                }
            }
            String replaced = mSlots[mPosition];
            mSlots[mPosition] = outputFilePath;
            // With 8 slots, the insert after slot 7 goes to slot 0 and returns the path written
            // eight inserts earlier.
            mPosition = (mPosition + 1) % mSlots.length;
            return replaced;
        }
    }
}
