package com.garlavo.divxmobile2016.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.connectsdk.core.MediaInfo;
import com.landatix.tools.UnsupportedFileException;
import com.landatix.tools.VideoMetadataUtils;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.download.FileDownloadEvent;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.garlavo.divxmobile2016.upload.FileUploadEvent;
import com.garlavo.divxmobile2016.upload.FileUploadService;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Provide various DivX Mobile specific services, representations etc.
 *
 * The application's package name serves as its unique identifier,
 * therefore we will refer to this string as "APPID".
 */
public final class Media {
    private static final String TAG = Media.class.getSimpleName();
    private static final String APPID = "com.garlavo.divxmobile2016";

    /**
     * These concatenate without a separator, so this one resolves to
     * "com.garlavo.divxmobile2016action.upload.dms". Intent filters and action checks must use
     * these constants and not retyped strings.
     */
    public static final String ACTION_UPLOAD_DIVX_DMS =
            APPID + "action.upload.dms";
    public static final String ACTION_UPLOAD_DROPBOX =
            APPID + "action.upload.dropbox";
    public static final String ACTION_UPLOAD_GOOGLE_DRIVE =
            APPID + "action.upload.google_drive";
    public static final String ACTION_CANCEL =
            APPID + "action.cancel";

    public static final String EXTRA_DMS_UPLOAD_URL =
            "dms-upload-url";
    public static final String EXTRA_ERROR_CODE =
            "error-code";
    public static final String EXTRA_ERROR_MESSAGE =
            "error-message";
    public static final String EXTRA_NOTIFICATION_TITLE =
            "notification-title";
    public static final String EXTRA_NOTIFICATION_MESSAGE =
            "notification-message";
    public static final String EXTRA_LOCAL_URL =
            "local-url";
    public static final String EXTRA_TRANSFER_ID =
            "transfer-id";
    public static final String EXTRA_TRACKING_TAG =
            "tracking-tag";

    /**
     * The files on disk item/entry types. Values are human-readable strings to be
     * used for storing in the database, etc.
     */
    public enum ItemType {
        LOCAL_FILE("LocalFile"),        // a file located on local file system
        DMS_FILE("DmsFile"),            // a file located on a media server
        DMS_CONTAINER("DmsContainer"),  // a directory located on a media server
        ;

        private final String mName;

        private ItemType(final String name) {
            mName = name;
        }

        /**
         * These names are stored in the database and matched in SQL (for example item_type =
         * 'DmsFile'). Renaming one orphans existing rows.
         */
        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return getName();
        }
    };

    /**
     * Posting goes through Util.runOnUiThread, so the signal methods below can be called from
     * worker threads.
     */
    private static void postEvent(final Object o) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(o);
            }
        });
    }

    /**
     * Each signal method posts a bus event keyed by path and records a status under the tracking
     * tag. Both must use the same tag the transfer was started with.
     */
    public static void signalUploadStarted(final String localUrl, int trackingTag) {
        postEvent(new FileUploadEvent(localUrl));
        DivXMobileApp.getInstance().setFileStatus(trackingTag, new FileOpUpload(FileStatus.UPLOADING));
    }

    public static void signalUploadComplete(final String localUrl, int trackingTag) {
        postEvent(new FileUploadEvent(localUrl));
        DivXMobileApp.getInstance().setFileStatus(trackingTag, new FileOpUpload(FileStatus.COMPLETE));
    }

    public static void signalUploadCanceled(final String localUrl, int trackingTag) {
        postEvent(new FileUploadEvent(localUrl));
        DivXMobileApp.getInstance().setFileStatus(trackingTag, new FileOpUpload(FileStatus.CANCELED));
    }

    public static void signalUploadError(final String localUrl, int trackingTag) {
        postEvent(new FileUploadEvent(localUrl));
        DivXMobileApp.getInstance().setFileStatus(trackingTag, new FileOpUpload(FileStatus.ERROR));
    }

    public static void signalDownloadStarted(final String localUrl, int trackingTag) {
        postEvent(new FileDownloadEvent(localUrl));
        DivXMobileApp.getInstance().setFileStatus(trackingTag, new FileOpDownload(FileStatus.DOWNLOADING));
    }

    public static void signalDownloadComplete(final String localUrl, int trackingTag) {
        // The database row is inserted before listeners are told, so a listener that reloads on
        // the event can already find the new item.
        MediaDbHelper.getInstance().insertVideoResourceFromPath(localUrl);
        postEvent(new FileDownloadEvent(localUrl));
        DivXMobileApp.getInstance().setFileStatus(trackingTag, new FileOpDownload(FileStatus.COMPLETE));
    }

    public static void signalDownloadCanceled(final String localUrl, int trackingTag) {
        postEvent(new FileDownloadEvent(localUrl));
        DivXMobileApp.getInstance().setFileStatus(trackingTag, new FileOpDownload(FileStatus.CANCELED));
    }

    public static void signalDownloadError(final String localUrl, int trackingTag) {
        postEvent(new FileDownloadEvent(localUrl));
        DivXMobileApp.getInstance().setFileStatus(trackingTag, new FileOpDownload(FileStatus.ERROR));
    }

    /**
     * Returns false without starting anything when the path is null or the file does not exist.
     * Otherwise it always returns true once the service has been started.
     */
    private static boolean uploadTo(String localUrl, String mimeType, String actionType) {
        if (localUrl == null)
            return false;
        final File sourceFile = new File(localUrl);
        // Unlike postEvent, this posts on the calling thread.
        if (!sourceFile.exists()) {
            // post error message on bus
            EventBus.getInstance().post(new SnackbarEvent("ERROR: File not found [" + sourceFile.getPath() + "]"));
            return false;
        }
        Context appContext = DivXMobileApp.getContext();
        // hand the file over to the upload service
        Uri fileUri = Uri.fromFile(sourceFile);
        Intent uploadIntent = new Intent(appContext, FileUploadService.class);
        uploadIntent.setAction(actionType);
        uploadIntent.setDataAndType(fileUri, mimeType);
        // The tag is derived from the path, so the same file always gets the same tag. Status
        // updates and cancel requests for one transfer meet on this key.
        int trackTag = localUrl.hashCode();
        uploadIntent.putExtra(EXTRA_TRACKING_TAG, trackTag);
        appContext.startService(uploadIntent);

        // advise observers that we've started an upload
        signalUploadStarted(localUrl, trackTag);
        return true;
    }

    public static boolean uploadToDropbox(String localUrl, String mimeType) {
        return uploadTo(localUrl, mimeType, ACTION_UPLOAD_DROPBOX);
    }

    public static boolean uploadToGoogleDrive(String localUrl, String mimeType) {
        return uploadTo(localUrl, mimeType, ACTION_UPLOAD_GOOGLE_DRIVE);
    }

    /**
     * The tag comes from the file's local path (localUri may be a content URI), the same way
     * uploadTo derives it, so a local file keeps one tag whichever upload route is used. This
     * method performs no existence check and always returns true.
     */
    public static boolean uploadToDivXDms(final String uploadUrl, Uri localUri, String mimeType, String transferId,
                                          String localUrl) {
        Context appContext = DivXMobileApp.getContext();
        Intent uploadIntent = new Intent(appContext, FileUploadService.class);
        uploadIntent.setAction(ACTION_UPLOAD_DIVX_DMS);
        uploadIntent.setDataAndType(localUri, mimeType);
        uploadIntent.putExtra(EXTRA_DMS_UPLOAD_URL, uploadUrl);
        uploadIntent.putExtra(EXTRA_TRANSFER_ID, transferId);
        uploadIntent.putExtra(EXTRA_LOCAL_URL, localUrl);
        int trackTag = localUrl.hashCode();
        uploadIntent.putExtra(EXTRA_TRACKING_TAG, trackTag);
        appContext.startService(uploadIntent);

        // advise observers that we've started an upload
        signalUploadStarted(localUrl, trackTag);
        return true;
    }

    /**
     * The cancel is a local broadcast, so only receivers in this process see it. It carries the
     * tracking tag and the file's local path, and receivers decide whether the tag is theirs.
     */
    public static void requestCancelAction(int trackingTag, int fileOperation, String localUrl) {
        Intent cancel = new Intent(ACTION_CANCEL);
        cancel.addCategory(Intent.CATEGORY_DEFAULT);
        cancel.putExtra(Media.EXTRA_TRACKING_TAG, trackingTag);
        cancel.putExtra(Media.EXTRA_LOCAL_URL, localUrl);
        LocalBroadcastManager.getInstance(DivXMobileApp.getContext()).sendBroadcast(cancel);
        // fileOperation is compared with FileStatus values, not FileOp.DOWNLOAD/UPLOAD. For
        // example, FileStatus.UPLOADING (3) gives "Sending upload cancel request", and any other
        // value gives "Sending cancel request".
        String uploadOrDownload = "";
        if (FileStatus.DOWNLOADING == fileOperation) {
            uploadOrDownload = " download";
        } else if (FileStatus.UPLOADING == fileOperation) {
            uploadOrDownload = " upload";
        }
        postEvent(new SnackbarEvent("Sending" + uploadOrDownload + " cancel request"));
    }

    /**
     * Throws NullPointerException for a null info or a null mime type. The prefix test ignores
     * case, so "VIDEO/MP4" counts as video.
     */
    public static boolean isMimeTypeVideo(final MediaInfo info) {
        if (info == null)
            throw new NullPointerException("Error: invalid media info (null)");
        if (info.getMimeType() == null)
            throw new NullPointerException("Error: invalid mime type (null)");
        return info.getMimeType().toLowerCase().startsWith("video/");
    }

    public static boolean isMimeTypeImage(final MediaInfo info) {
        if (info == null)
            throw new NullPointerException("Error: invalid media info (null)");
        if (info.getMimeType() == null)
            throw new NullPointerException("Error: invalid mime type (null)");
        return info.getMimeType().toLowerCase().startsWith("image/");
    }

    /**
     * The public url is consulted only when the local url is null. A local url whose file is
     * missing gives "not-available" even if a public url exists.
     */
    public static String getFilename(final MediaResource resource) {

        if (resource.getLocalUrl() != null) {
            final File file = new File(resource.getLocalUrl());
            if (file.exists())
                return file.getName();

        } else if (resource.getPublicUrl() != null) {
            final Uri uri = Uri.parse(resource.getPublicUrl());
            final String filename = uri.getLastPathSegment();
            if (filename != null) {
                return filename;
            }
        }

        return "not-available";
    }

    /**
     * A null duration gives 0. A value containing ':' is passed to VideoMetadataUtils; anything
     * else must be plain digits, or Long.valueOf throws NumberFormatException to the caller.
     */
    public static long getDuration(final MediaResource resource) {
        long duration = 0;
        if (resource.getDuration() != null) {
            if (resource.getDuration().contains(":"))
                duration = VideoMetadataUtils.durationToSeconds(resource.getDuration());
            else
                duration = Long.valueOf(resource.getDuration());
        }
        return duration;
    }


    /**
     * Signal the image loader to invalidate and re-download the image representing
     * the supplied media resource.
     * @param resource A resource to act on. Nothing is done if it is null.
     */
    public static void invalidate(final MediaResource resource) {
        // Picasso drops a cached image only under the exact key it was loaded with. This URL must
        // therefore match the one used when the thumbnail was displayed.
        if (resource != null) {
            // resolve the URL for generated thumbnail
            final String thumbUrl = ThumbManager.getThumbnailUrlForVideo(resource, false);

            // notify the image loader about it
            Picasso.with(DivXMobileApp.getContext()).invalidate(thumbUrl);
        }
    }

    /**
     * Attempt to determine the url that can be used to reference the media resource.
     * @param mediaResource The media resource to provide.
     * @return The url to the media resource, null if unsuccessful.
     */
    public static String getUrlForMediaResource(final MediaResource mediaResource) {
        if (mediaResource != null) {
            final String localUrl = mediaResource.getLocalUrl();
            if (localUrl != null
                    && !localUrl.isEmpty()) {
                // prepend "file:" required by players like VideoView
                return "file://" + localUrl;
            } else if (mediaResource.getPublicUrl() != null) {
                final String pubUrl = mediaResource.getPublicUrl();
                if (pubUrl != null) {
                    final Uri uri = Uri.parse(pubUrl);
                    // The scheme test is case-sensitive, so "http" and "https" pass but "HTTP"
                    // does not. Any other scheme gives null.
                    if (uri != null
                            && uri.getScheme() != null
                            && uri.getScheme().startsWith("http")) {
                        // valid external url
                        return pubUrl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null on any failure, including a null path, which makes new File throw.
     */
    public static VideoResource videoResourceFromPath(final String filePath) {
        VideoResource resource = null;
        try {
            final File videoFile = new File(filePath);
            Log.d(TAG, "processing file: " + videoFile.getName());
            // determine the mime type from the file extension
            final String mimeType = getMimeTypeFromFile(videoFile);

            // get the video resource to insert (update)
            resource = MediaUtil.videoResourceFromFilePath(DivXMobileApp.getContext().getContentResolver(), videoFile.getPath());
            // if we didn't find a preexisting video to get from, build a new one
            if (resource == null) {
                // A resource found by MediaUtil is returned as is. Only when none exists is one
                // built from the file's own size, name and modification time.
                resource =  new VideoResource.Builder()
                        .localUrl(videoFile.getPath())
                        .size(videoFile.length())
                        .publicUrl(Util.generatePublicUrl(videoFile.getPath()))
                        .mimeType(mimeType)
                        .title(videoFile.getName())
                        .lastModified(videoFile.lastModified())
                        .build();
            }
        } catch (IllegalArgumentException iae) {
            // IllegalArgumentException is dropped without logging; every other exception is
            // logged. Both return the resource as it stood, usually null.
            ; // ignored
        } catch (Exception e) {
            Log.e(TAG, "videoResourceFromPath: caught exception: ", e);
        }
        return resource;
    }

    /** get mime type from file extension */
    public static String getMimeTypeFromFile(final File file) {
        Log.d(TAG, "getMimeTypeFromFile() called with: " + "file = [" + file + "]");
        // Returns null when there is no extension, the type is unsupported, or any exception is
        // thrown.
        String mimeType = null;
        try {
            String extension = VideoMetadataUtils.getFileExtension(file.getName());
            if (!extension.isEmpty()) {
                mimeType = VideoMetadataUtils.getContentType(extension);
                if (mimeType.startsWith("video")) {
                    Log.d(TAG, "filename: " + file.getName());
                    Log.d(TAG, "**** mimeType by extension: " + mimeType);
                    Log.d(TAG, "\n");
                }
            } else {
                Log.e(TAG, "unable to determine mime type from filename!");
            }
        } catch (UnsupportedFileException ufe) {
            // Just ignore unsupported files
            Log.d(TAG, "unsupported file type, ignoring "+file.getName()+"...");
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "unknown";
            Log.d(TAG, "caught exception: " + msg);
        }
        return mimeType;
    }

    /**
     * Status codes: ERROR is -1 and the rest run 0–4. DOWNLOADING and UPLOADING also serve as the
     * operation argument of requestCancelAction.
     */
    public interface FileStatus {
        int IDLE = 0;
        int COMPLETE = 1;
        int DOWNLOADING = 2;
        int UPLOADING = 3;
        int CANCELED = 4;
        int ERROR = -1;
    }

    /**
     * Holds (operation, status). Pair equality compares both values, so two FileOpUpload(COMPLETE)
     * instances are equal.
     */
    public static class FileOp extends Pair<Integer, Integer> {
        /**
         * Operation codes overlap FileStatus values (DOWNLOAD == COMPLETE == 1), so the two must
         * never be mixed.
         */
        public final static int DOWNLOAD = 1;
        public final static int UPLOAD = 2;

        protected FileOp(Integer operation, Integer status) {
            super(operation, status);
        }

        public int getOperation() {
            return super.first;
        }

        public int getStatus() {
            return super.second;
        }

        public boolean isOperationDownload() {
            return (getOperation() == DOWNLOAD);
        }

        public boolean isOperationUpload() {
            return (getOperation() == UPLOAD);
        }
    }

    public static class FileOpDownload extends FileOp {
        public FileOpDownload() {
           this(FileStatus.IDLE);
        }

        public FileOpDownload(int status) {
            super(FileOp.DOWNLOAD, status);
        }
    }

    public static class FileOpUpload extends FileOp {
        public FileOpUpload() {
            this(FileStatus.IDLE);
        }

        public FileOpUpload(int status) {
            super(FileOp.UPLOAD, status);
        }
    }

    // event types for Database events
    public interface DatabaseEvent {
        int INSERT = 1;
        int UPDATE = 2;
        int DELETE = 3;
        int REFRESH = 4;
        int COMPLETE = 5;
    }

    // prohibit instantiation of this class
    private Media() {
    }
}
