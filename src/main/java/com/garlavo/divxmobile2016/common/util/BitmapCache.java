/*
 * A lazily created singleton that wraps an LruCache budgeted in kilobytes, plus a folder under the
 * app cache directory. Disk reads try memory first, then the file, and move a decoded file into
 * memory. Disk writes always fill the memory cache as well. Keys are turned into file names, so
 * the disk side depends only on the sanitised key.
 */
package com.garlavo.divxmobile2016.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.garlavo.divxmobile2016.DivXMobileApp;

import java.io.File;

/**
 * App-wide bitmap cache by key: in memory up to an eighth of the heap (least recently used go
 * first), and on disk in the app's cache directory, where entries outlive the process.
 */
public class BitmapCache {

    private static final String TAG = "BitmapCache";

    private static BitmapCache sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;

    private BitmapCache() {
        // sized in kilobytes
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Uses the same unit as the budget: a 1000x1000 ARGB_8888 bitmap is 4,000,000
                // bytes, which counts as 3906. A bitmap under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            // LruCache rejects null keys and values, so nulls are dropped without error.
            mMemoryCache.put(key, bitmap);
        }
    }

    public void clearMemoryCache() {
        mMemoryCache.evictAll();
    }

    /**
     * The bitmap stored on disk under the key, or null. It is also kept in memory.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        Bitmap bitmap = getBitmapFromMemoryCache(key);
        if (bitmap == null) {
            File file = getDiskCacheFile(key);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                // A failed decode yields null, which the memory cache drops, so the method returns
                // null.
                addBitmapToMemoryCache(key, bitmap);
            }
        }
        return bitmap;
    }

    public void addBitmapToDiskCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        addBitmapToMemoryCache(key, bitmap);
        File file = getDiskCacheFile(key);
        // The parent is the bitmaps folder, which is made on the first write.
        file.getParentFile().mkdirs();
        // The file name ends in .png, so quality 100 is ignored and the image is stored
        // losslessly.
        if (!ImageUtil.compressAndWriteToFile(bitmap, file.getPath(), 100)) {
            Log.e(TAG, "addBitmapToDiskCache: failed to write " + key);
        }
    }

    private File getDiskCacheFile(String key) {
        File dir = new File(DivXMobileApp.getContext().getCacheDir(), "bitmaps");
        // Every character other than letters, digits, dot, underscore and dash becomes an
        // underscore, so "a/b" and "a:b" both map to a_b.png.
        return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
    }
}
