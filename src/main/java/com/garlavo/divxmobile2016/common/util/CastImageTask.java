package com.garlavo.divxmobile2016.common.util;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.session.ServiceCaps;

import java.io.File;
import java.util.Arrays;

/**
 * Wraps the image resizing process and cache handling for casting images to the screen
 * as an AsyncTask.
 */
public class CastImageTask extends AsyncTask<PhotoResource, Void, Boolean> {

    private static final String TAG = CastImageTask.class.getSimpleName();

    // default image quality
    private static final int DEFAULT_QUALITY = 80;

    // constraints for resizing images
    private static final int SIZE_THRESHOLD_1080P = 1440;
    /**
     * Also used as both sides of a resized square image on Roku 3 or Roku Stick.
     */
    private static final int MAX_WIDTH_1080P = 1920;
    private static final int SIZE_THRESHOLD_4K = 2880;
    private static final int MAX_WIDTH_4K = 3840;

    /**
     * Receives the result on the UI thread in onPostExecute.
     */
    private final Delegate mDelegate;

    private PhotoResource mPhotoResource;

    public CastImageTask(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * @param photoResource Contains a local url of the image file. This will be set in the returned PhotoResource
     *                      so that the url will route through the device provider.
     * @return true if a local image was processed, false if only a remote url is available.
     */
    @Override
    protected Boolean doInBackground(PhotoResource... photoResource) {
        // Only the first resource is used; calling execute with no arguments throws here.
        Log.d(TAG, "\n\ndoInBackground() called with: " + "params = [" + Arrays.toString(photoResource) + "]");

        // With no local file, nothing is resized and the remote resource is handed to onFail
        // unchanged.
        if (photoResource[0].getLocalUrl() == null) {
            // view the remote url
            mPhotoResource = photoResource[0];
            return Boolean.FALSE;
        } else {
            PhotoResource scaledContent = resizeImage(photoResource[0].getLocalUrl(), photoResource[0].getTitle());
            // A failed resize still returns TRUE, so onSuccess gets the original local resource.
            if (scaledContent == null) {
                // if we can't resize the image then just use the original.
                scaledContent = photoResource[0];
            }

            mPhotoResource = scaledContent;
            return Boolean.TRUE;
        }
    }

    @Override
    protected void onPostExecute(Boolean resized) {
        Log.d(TAG, "onPostExecute() called with: " + "result = [" + resized + "]");

        // TRUE means a local file was handled, whether resized or not.
        if (resized == Boolean.TRUE) {
            mDelegate.onSuccess(mPhotoResource);
        } else {
            mDelegate.onFail(mPhotoResource);
        }
    }

    /**
     * Returns null on any failure or when no output size applies; the caller then falls back to
     * the original image.
     */
    private PhotoResource resizeImage(String inputFilePath, String title) {
        Log.d(TAG, "resizeImage() called with: " + "pathName = [" + inputFilePath + "], title = [" + title + "]");
        String outputFilePath;

        // set the title
        if (title == null || title.isEmpty()) {
            title = DivXMobileApp.getContext().getString(R.string.app_name);
        }

        try {
            // decode the bounds of the file to be resized
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the width and height into options, without loading the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(inputFilePath, options);

            ImageSize outputImageSize = getOutputSize(options);

            // null when no output size was computed for this image
            if (outputImageSize != null) {
                outputFilePath = scaleImage(inputFilePath, outputImageSize);
                if (outputFilePath == null) {
                    // safe to return null on failure to resize
                    return null;
                }
            } else {
                return null;
            }

            // encode new/cached output filepath
            String publicUrl = Util.generatePublicUrl(outputFilePath);

            // The MIME type is always image/png, whatever the input format.
            return new PhotoResource.Builder()
                    .title(title)
                    .localUrl(outputFilePath)
                    .publicUrl(publicUrl)
                    .mimeType("image/png")
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "resizeImage: " + "caught exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Example for Roku 3 or Roku Stick: 3024x4032 portrait becomes 810x1024, and 1000x1000 square
     * returns null. Other devices keep original portrait and square sizes.
     */
    protected ImageSize getOutputSize(BitmapFactory.Options options) {
        ImageSize imageSize = null;

        // check if the device is a Roku 3 or Roku Stick
        ServiceCaps serviceCaps = new ServiceCaps(ConnectManager.getInstance().getConnectedDevice());
        boolean isDeviceRoku3OrRokuStick = serviceCaps.isRoku3() || serviceCaps.isRokuStick();

        // process portrait scaling
        if (options.outWidth < options.outHeight) {
            Log.d(TAG, "processing portrait image [" + options.outWidth + "x" + options.outHeight + "]...");

            if (isDeviceRoku3OrRokuStick) {
                Log.d(TAG, "adjusting size for Roku 3/Roku Stick");

                // general case for portrait orientation
                // resize height to 1080 and compute adjusted width from ratio
                double ratio = 1080.0 / options.outHeight;
                // Adding 0.5 before the int cast rounds to the nearest pixel, so the height always
                // becomes 1080.
                int height = (int) (options.outHeight * ratio + 0.5);
                int width = (int) (options.outWidth * ratio + 0.5);

                // special case for 12MP 4:3 portrait photos (3024x4032): halve the rounded-up height
                if (options.outWidth == 3024 && options.outHeight == 4032) {
                    // The computed height is 1080, which rounds up to 2048, so the height becomes
                    // 1024.
                    height = roundToPowerOfTwo(height) / 2;
                }

                imageSize = new ImageSize(width, height);
            } else {
                // use the original dimensions for non-Roku 3/Stick devices
                imageSize = new ImageSize(options.outWidth, options.outHeight);
            }
        } else if (options.outWidth == options.outHeight) {
            // process square image scaling
            Log.d(TAG, "processing square image [" + options.outWidth + "x" + options.outHeight + "]...)");

            if (isDeviceRoku3OrRokuStick) {
                Log.d(TAG, "adjusting size for Roku 3/Roku Stick");

                // A square image at or below 1440 leaves imageSize null, so no resize is done.
                if (options.outHeight > SIZE_THRESHOLD_1080P) {
                    imageSize = new ImageSize(MAX_WIDTH_1080P, MAX_WIDTH_1080P);  // don't scale if less than threshold
                }
            } else {
                // use the original dimensions for non-roku3 devices
                imageSize = new ImageSize(options.outWidth, options.outHeight);
            }
        } else {
            // process landscape scaling
            Log.d(TAG, "processing image [" + options.outWidth + "x" + options.outHeight + "]...");

            final float ratio = 1.7777f;
            final float epsilon = 0.00001f;

            final float aspectRatio = Math.abs((float)options.outWidth / (float)options.outHeight);
            final float diff = ratio - aspectRatio;
            int width = options.outWidth;

            if (diff > epsilon) {
                // not 16:9, log the adjusted dimensions
                width = options.outWidth;
                int height = calculateHeightForHD(width);
                Log.d(TAG, "aspect ratio not 16:9, adusting dimensions to " + width + "x" + height);
            }

            // Examples: on Roku, 4000 becomes 1920x1080. Elsewhere, 1600 becomes 1920x1080, 2000
            // stays 2000x1125, and 4000 becomes 3840x2160 (1920x1080 when memory is low).
            if (isDeviceRoku3OrRokuStick) {
                // cap widths to 1080p
                if (width > SIZE_THRESHOLD_1080P) {
                    Log.d(TAG, "adjusting size for Roku 3");
                    width = MAX_WIDTH_1080P;
                }
            } else {
                if (width > SIZE_THRESHOLD_1080P && width < MAX_WIDTH_1080P) {
                    Log.d(TAG, "resizing for 1080p dimensions");
                    width = MAX_WIDTH_1080P;
                } else if (width > SIZE_THRESHOLD_4K && !isDeviceRoku3OrRokuStick) {
                    if (DivXMobileApp.getInstance().isLowMemory())
                    {
                        Log.d(TAG, "low memory condition, forcing 1080p");
                        width = MAX_WIDTH_1080P;
                    }
                    else
                    {
                        Log.d(TAG, "resizing for 4K dimensions");
                        width = MAX_WIDTH_4K;
                    }
                }
            }

            // Height always follows the 16:9 rule, whatever the source aspect ratio.
            int height = calculateHeightForHD(width);
            imageSize = new ImageSize(width, height);
        }

        if (imageSize != null) {
            Log.d(TAG, "final image dimensions are " + imageSize);
        }

        return imageSize;
    }

    private static int calculateHeightForHD(int width) {
        // Integer division truncates first: 1920 gives 120*9 = 1080, and 1000 gives 62*9 = 558.
        return (width / 16) * 9;
    }

    private static int roundToPowerOfTwo(int v) {
        // Gives the smallest power of two that is not below v. For 1080: 1079 has 11 significant
        // bits, so the result is 1 << 11 = 2048.
        return 1 << (Integer.SIZE - Integer.numberOfLeadingZeros(v - 1));
    }

    private static boolean isPowerOfTwo(int v) {
        return (v & (v - 1)) == 0;
    }

    private String scaleImage(String inputFilePath, ImageSize maxImageSize) {
        String outputFilePath = null;
        // The cache is looked up by input path and gives back the path of a previously scaled
        // output.
        String cachedFilePath = ImageUtil.getCastFileCache().exists(inputFilePath);

        if (cachedFilePath != null) {
            outputFilePath = cachedFilePath;
            
            // re-encode when the cached image doesn't match the requested size
            Log.d(TAG, "comparing cached size with requested size...");
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(outputFilePath, options);
            
            Log.d(TAG, "cached size is " + options.outWidth + "x" + options.outHeight + ", requested is " + maxImageSize);
            
            if (options.outWidth != maxImageSize.getWidth() && options.outHeight != maxImageSize.getHeight()) {
                Log.d(TAG, "forcing resize...");
                outputFilePath = null;
            }
        }
        
        if (outputFilePath == null) {
            // Each cache position gets its own subdirectory, so inputs with the same file name but
            // different cache positions do not collide.
            String outputBaseDir = ImageUtil.getCastImageOutputDirectory() + "/" + ImageUtil.getCastFileCache().getPosition();
            File outputDir = new File(outputBaseDir);
            outputDir.mkdirs();
            
            String filename = new File(inputFilePath).getName();
            File outputFile = new File(outputDir, filename);
            
            outputFilePath = outputFile.getPath();

            boolean useCacheFile = false;
            
            String fileCacheLookup = ImageUtil.getCastFileCache().insert(outputFilePath);
            if (fileCacheLookup != null) {
                // When insert returns this same path, the slot already holds this file and the
                // resize is skipped.
                useCacheFile = fileCacheLookup.equals(outputFilePath);
            }

            if (!useCacheFile) {
                if (fileCacheLookup != null) {
                    // fileCacheLookup contains the file being replaced in the cache; delete it
                    File oldFile = new File(fileCacheLookup);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                }

                // May return null, which resizeImage treats as failure.
                outputFilePath = ImageUtil.resizeToFile(
                        inputFilePath,
                        outputBaseDir,
                        filename,
                        maxImageSize.getWidth(),
                        maxImageSize.getHeight());
            }
        }
        
        Log.d(TAG, "output file: " + outputFilePath);
        
        return outputFilePath;
    }

    /**
     * onFail carries the unchanged remote resource; onSuccess carries a local, possibly resized,
     * resource.
     */
    public interface Delegate {
        void onSuccess(PhotoResource photoResource);

        void onFail(PhotoResource photoResource);
    }

}
