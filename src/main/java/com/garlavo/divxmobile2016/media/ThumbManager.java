package com.garlavo.divxmobile2016.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;

import com.landatix.tools.UnsupportedFileException;
import com.landatix.tools.VideoMetadataUtils;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.ImageUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Manages video and photo thumbnails.
 */
public class ThumbManager implements Executor {

    private static final String TAG = ThumbManager.class.getSimpleName();

    /**
     * Volatile is required for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile ThumbManager mInstance = null;

    // Single low-priority thread which runs the thumbnail tasks.
    final ExecutorService mTaskExecutor;
    // The queue of scheduled Runnable objects.
    final Queue mTasks;
    // The active Runnable.
    Runnable mActive;

    /**
     * The location for Thumbnails.
     */
    private static String mThumbCacheDir =
            Environment.getExternalStorageDirectory() // root storage
                    + "/" + Environment.DIRECTORY_DCIM // "DCIM"
                    + "/.thumbnails"; // thumbnail cache dir

    /**
     * Only files whose extension maps to a "video/" MIME type are accepted. Unsupported extensions
     * are rejected instead of throwing.
     */
    private static FileFilter mFilterAllVideos = new FileFilter() {
        @Override
        public boolean accept(File file) {
            final String fileExt = VideoMetadataUtils.getFileExtension(file.getName());

            String mimeType;
            try {
                mimeType = VideoMetadataUtils.getContentType(fileExt);
            } catch (UnsupportedFileException ufe) {
                return false;
            }

            return mimeType != null && mimeType.startsWith("video/");
        }
    };

    private class LowPriorityThreadFactory implements ThreadFactory {

        LowPriorityThreadFactory() {
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {

            Thread thread = Executors.defaultThreadFactory().newThread(r);
            // Thumbnail work runs at minimum priority so it yields to UI and playback threads.
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    private ThumbManager() {
        // Guards against a second construction outside getInstance.
        if (mInstance != null) {
            throw new IllegalStateException("Instance is already initialized.");
        }

        // One worker thread means queued tasks run one at a time in the order they were added.
        mTaskExecutor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());
        mTasks = new ArrayDeque();

        File cacheDir = new File(mThumbCacheDir);
        // The result of mkdirs is not used. isDirectory covers both a newly created and an
        // existing directory.
        cacheDir.mkdirs();
        if (cacheDir.isDirectory()) {
            Log.d(TAG, "thumbnail cache dir is " + cacheDir.getAbsolutePath());
        } else {
            Log.w(TAG, "thumbnail cache dir does not exist");
        }
    }

    public static ThumbManager getInstance() {
        // The field is read once into a local so the common path costs a single volatile read. The
        // lock is taken only on first use.
        ThumbManager instance = mInstance;
        if (instance == null) {
            synchronized (ThumbManager.class) {
                instance = mInstance;
                if (instance == null) {
                    mInstance = instance = new ThumbManager();
                }
            }
        }
        return instance;
    }

    /**
     * Adds a new task to the task queue.
     */
    @Override
    public synchronized void execute(@NonNull final Runnable command) {
        // The wrapper calls scheduleNext in finally, so the next queued task is submitted once
        // this one ends, even if it throws. Only one task is ever in the executor at a time.
        mTasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (RejectedExecutionException e) {
                    // do nothing
                } finally {
                    scheduleNext();
                }
            }
        });
        // The chain is started only when nothing is active. Otherwise the running task's finally
        // picks up the new entry.
        if (mActive == null) {
            scheduleNext();
        }
    }

    /**
     * Schedule the Runnable with the Executor.
     */
    synchronized void scheduleNext() {
        // mActive becomes null once the queue is drained, which lets the next execute call restart
        // the chain. Rejections after shutdown are ignored.
        if ((mActive = (Runnable) mTasks.poll()) != null) {
            try {
                mTaskExecutor.execute(mActive);
            } catch (RejectedExecutionException e) {
                // do nothing
            }
        }
    }

    /**
     * Gets the absolute path to the thumbnail cache.
     *
     * @return absolute path to the thumbnail cache.
     */
    private static String getThumbCacheDir() {
        return mThumbCacheDir;
    }

    /**
     * Gets the thumbnail file name for a given filename.
     *
     * @param fileName the name of the original source file (without path information).
     * @return the name of the thumbnail file for the given source file.
     */
    private static String getThumbName(String fileName) {
        // Only the file name decides the thumbnail name, never its directory. A negative hash code
        // gives a name starting with "-".
        return String.valueOf(fileName.hashCode()) + ".jpg";
    }

    /**
     * Checks whether there is a thumbnail for the given media file.
     *
     * @param fileName media file name (without path information)
     * @return true if there is a thumbnail for the given file, false otherwise.
     */
    public static boolean thumbExists(String fileName) {
        File thumbfile = new File(getThumbCacheDir(), getThumbName(fileName));
        final boolean exists = thumbfile.exists();
        Log.d(TAG, "thumbnail for " + fileName + (exists ? " exists" : " not found"));
        return exists;
    }

    /**
     * Return the absolute path of the thumbnail for a given media file.
     *
     * @param fileName media file name
     * @return The absolute path of the thumbnail, where the queued task writes it if it does not
     * exist yet.
     */
    public static String getThumbnailPathForMedia(@NonNull String fileName) {
        return new File(getThumbCacheDir(), getThumbName(fileName)).getAbsolutePath();
    }

    /**
     * Return the thumbnail URL for a given media file.
     * A missing thumbnail is queued for generation.
     *
     * @param mediaResource the MediaResource object
     * @return The thumbnail URL for the provided MediaResource object.
     */
    public static String getThumbnailUrlForVideo(MediaResource mediaResource) {
        return getThumbnailUrlForVideo(mediaResource, true);
    }

    /**
     * Return the thumbnail URL for a given media file.
     *
     * @param mediaResource the MediaResource object
     * @param createTask if set to true ThumbManager will try to create the thumbnail if it is found
     *                   to be missing, otherwise ThumbManager will do nothing when a thumbnail is
     *                   missing.
     * @return The thumbnail URL for the provided MediaResource object.
     */
    public static String getThumbnailUrlForVideo(MediaResource mediaResource, boolean createTask) {
        if (mediaResource == null) {
            return null;
        }

        String thumbUrl = mediaResource.getThumbUrl();
        // Generation is considered only when the resource has no thumbnail URL but does have a
        // local file.
        if ((thumbUrl == null || thumbUrl.isEmpty())
                && mediaResource.getLocalUrl() != null) {
            // we don't have a thumbnail for this video, so we're requesting the thumbnail manager
            // to generate one.
            File localFile = new File(mediaResource.getLocalUrl());

            if (createTask && !thumbExists(localFile.getName())) {
                ThumbManager.getInstance().scanFile(
                        localFile.getParent(),
                        localFile.getName());
            }
            thumbUrl = "file://" + getThumbnailPathForMedia(localFile.getName());
        }

        Uri uri;
        if (thumbUrl != null) {
            uri = Uri.parse(thumbUrl);
        } else {
            // the default video thumbnail resource
            uri = Uri.parse("android.resource://" +
                    DivXMobileApp.getContext().getPackageName() +
                    "/" + R.drawable.ic_video_60x60);
        }

        String uriAsString;
        // A thumbnail URL without a scheme is not used directly when there is a local file.
        // Generation is queued for the local file and a file URL is built from the cache path.
        if (uri.getScheme() == null && mediaResource.getLocalUrl() != null) {
            File localFile = new File(mediaResource.getLocalUrl());

            if (createTask && !thumbExists(localFile.getName())) {
                ThumbManager.getInstance().scanFile(
                        localFile.getParent(),
                        localFile.getName());
            }
            uriAsString = "file://" + getThumbnailPathForMedia(localFile.getName());
        } else {
            uriAsString = uri.toString();
        }
        return uriAsString;
    }

    /**
     * Return the thumbnail URL for a given photo file.
     * This implementation will return the thumbnail of the local file if available, or the
     * public URL otherwise.
     *
     * @param mediaResource the MediaResource object
     * @return The thumbnail URL for the provided MediaResource object.
     */
    public static String getThumbnailUrlForPhoto(MediaResource mediaResource) {
        String thumbUrl;
        // A local file wins over the public URL. Its thumbnail is queued if missing.
        if (mediaResource.getLocalUrl() != null && !mediaResource.getLocalUrl().isEmpty()) {
            // if a local URL exists, a thumbnail of the local file is queued for generation.
            File localFile = new File(mediaResource.getLocalUrl());

            if (!thumbExists(localFile.getName())) {
                ThumbManager.getInstance().scanFile(
                        localFile.getParent(),
                        localFile.getName());
            }
            thumbUrl = "file://" + getThumbnailPathForMedia(localFile.getName());
        } else {
            thumbUrl = mediaResource.getPublicUrl();
            if (thumbUrl == null || thumbUrl.isEmpty()) {
                return thumbUrl;
            }
            Uri uri = Uri.parse(thumbUrl);
            // An http or https public URL is returned as is. Any other value is treated as a file
            // path and gets a cached thumbnail.
            if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
                return thumbUrl;
            }

            File localFile = new File(thumbUrl);
            if (!thumbExists(localFile.getName())) {
                ThumbManager.getInstance().scanFile(
                        localFile.getParent(),
                        localFile.getName());
            }
            thumbUrl = "file://" + getThumbnailPathForMedia(localFile.getName());
        }
        return thumbUrl;
    }


    public static FileFilter getAllVideosFilter() {
        return mFilterAllVideos;
    }

    /**
     * Queues the creation of a thumbnail for a media file.
     *
     * @param dirPath directory containing the file
     * @param fileName media file name (without path information)
     */
    public void scanFile(String dirPath, String fileName) {
        // Checked again here because callers may reach this without checking. A thumbnail that
        // already exists is never regenerated.
        if (!thumbExists(fileName)) {
            Log.d(TAG, "processing file " + fileName);
            String mimeType;
            String fileExt = VideoMetadataUtils.getFileExtension(fileName);
            try {
                mimeType = VideoMetadataUtils.getContentType(fileExt);
            } catch (UnsupportedFileException ufe) {
                Log.d(TAG, "scanFile: caught UnsupportedFileException for "
                        + dirPath + "/" + fileName);
                return;
            }
            // Types other than video or image queue nothing.
            if (mimeType.startsWith("video/")) {
                execute(new CreateVideoThumbnail(dirPath, fileName));
            } else if (mimeType.startsWith("image/")) {
                execute(new CreateImageThumbnail(dirPath, fileName));
            }
        }
    }

    public void scanDirectory(String path, FileFilter filter) {
        // The directory listing runs on its own minimum-priority thread outside the queue. Only
        // the per-file thumbnail tasks go through the queue.
        Thread thread = Executors.defaultThreadFactory().newThread(
                new ScanDirectoryTask(path, filter));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private class CreateVideoThumbnail implements Runnable {

        final private String mDir;
        final private String mFilename;

        public CreateVideoThumbnail(String dir, String filename) {
            mDir = dir;
            mFilename = filename;
        }

        public void run() {
            String thumbPath =
                    new File(getThumbCacheDir(), getThumbName(mFilename)).getPath();
            String videoPath = new File(mDir, mFilename).getPath();

            Log.d(TAG, "generating thumbnail for " + videoPath);
            // The platform extractor is tried first. The library extractor is used only when it
            // returns null.
            Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(
                    videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumbBitmap == null) {
                thumbBitmap = LibGarlaVo.getInstance().extractVideoThumbnail(videoPath);
            }
            if (thumbBitmap != null) {
                Log.d(TAG, "writing thumbnail to " + thumbPath);
                ImageUtil.compressAndWriteToFile(
                        thumbBitmap, thumbPath, 80);
                // Recycled right after writing, so bitmap memory is freed before the next queued
                // task runs.
                thumbBitmap.recycle();
            } else {
                Log.e(TAG, "failed to generate thumbnail for " + videoPath);
            }
        }
    }

    private class CreateImageThumbnail implements Runnable {

        final private String mDir;
        final private String mFilename;

        public CreateImageThumbnail(String dir, String filename) {
            mDir = dir;
            mFilename = filename;
        }

        public void run() {
            String thumbPath =
                    new File(getThumbCacheDir(), getThumbName(mFilename)).getPath();
            String imagePath = new File(mDir, mFilename).getPath();

            Log.d(TAG, "generating thumbnail for " + imagePath);
            // Decoding a large image can exhaust memory. The error is caught and logged so the
            // task ends without it propagating.
            try {
                Bitmap sourceBitmap = BitmapFactory.decodeFile(imagePath);
                Bitmap thumbBitmap = null;
                if (sourceBitmap != null) {
                    // Scales and center-crops to 96 x 96. The source bitmap is recycled right
                    // away, since only the thumbnail is written.
                    thumbBitmap = ThumbnailUtils.extractThumbnail(
                            sourceBitmap,
                            96,
                            96);
                    sourceBitmap.recycle();
                }
                if (thumbBitmap != null) {
                    Log.d(TAG, "writing thumbnail to " + thumbPath);
                    ImageUtil.compressAndWriteToFile(
                            thumbBitmap, thumbPath, 80);
                    thumbBitmap.recycle();
                } else {
                    Log.e(TAG, "failed to generate thumbnail for " + imagePath);
                }
            } catch (OutOfMemoryError oome) {
                Log.d(TAG, "CreateImageThumbnail: caught OutOfMemoryError: " + oome.getMessage());
            }
        }
    }

    private class ScanDirectoryTask implements Runnable {

        private final String mPath;
        private final FileFilter mFilter;

        public ScanDirectoryTask(String path, FileFilter filter) {
            mPath = path;
            mFilter = filter;
        }

        public void run() {
            Log.d(TAG, "scanning directory " + mPath);
            File[] files = new File(mPath).listFiles(mFilter);
            if (files != null) {
                for (File file : files) {
                    scanFile(mPath, file.getName());
                    try {
                        // Pauses 100 ms between files, so a large directory does not queue
                        // everything in one burst.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    public void shutdown() {
        // shutdownNow interrupts the running task. Clearing the queue drops tasks that have not
        // been submitted yet.
        mTaskExecutor.shutdownNow();
        mTasks.clear();
        // The next getInstance starts a new manager, so thumbnails are made again afterwards.
        mInstance = null;
    }
}
