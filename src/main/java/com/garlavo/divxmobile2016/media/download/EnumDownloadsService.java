/*
 * Scans the public Downloads directory for video files and records each one in the local media
 * database. It broadcasts REFRESH before starting, INSERT at every 100th counted video that was
 * newly inserted, and COMPLETE at the end. The static sIsServiceOn flag is the run flag: it is set
 * true at the start of each intent and checked after each video file, so clearing it from outside
 * stops the scan and suppresses COMPLETE. Each VideoResource comes from the content resolver when
 * found there, otherwise it is built from the file's own attributes.
 */
package com.garlavo.divxmobile2016.media.download;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;

import java.io.File;

/**
 * Service class to enumerate all video files in the 'Downloads' directory.
 */
public class EnumDownloadsService extends IntentService {
    private static final String TAG = EnumDownloadsService.class.getSimpleName();

    /**
     * Public, static and volatile so a change made on another thread is seen by the worker thread
     * between files.
     */
    public static volatile boolean sIsServiceOn = false;

    /**
     * Reset to zero only after a scan whose directory listing was non-null.
     */
    public static int mVideoCount = 0;  // Count no. of videos processed during a scan operation.

    public EnumDownloadsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");

        // Set true at the start of every intent, which overrides any stop requested before this
        // intent began.
        sIsServiceOn = true;

        // Without mounted external storage nothing is scanned and no events are broadcast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "onHandleIntent: external storage not available");
        }
        else {
            LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.REFRESH);
            if (sIsServiceOn) {  // Check run flag, exit if service should not continue to run.

				// First, reconcile Downloads db records.
                MediaDbHelper.getInstance().reconcileDownloadsRecords();

                MediaDbHelper mediaDbHelper = MediaDbHelper.getInstance();
                SQLiteDatabase database = mediaDbHelper.getWritableDatabase();

                // Get list of all files in Downloads directory
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                Log.d(TAG, "scanning for videos in: " + downloadFolder);
                // Creates Downloads if it is missing; listFiles returns null for a directory that
                // does not exist.
                downloadFolder.mkdirs();

                // listFiles returns null if the folder is not a directory or cannot be read; in
                // that case the loop and the count reset are skipped.
                File[] downloadFiles = downloadFolder.listFiles(ThumbManager.getAllVideosFilter());
                if (downloadFiles != null) {
                    for (File f : downloadFiles) {
                        try {
                            Log.d(TAG, "processing file: " + f.getName());

                            String mimeType = Media.getMimeTypeFromFile(f);
                            // A second filter after the file filter: files with a null MIME type,
                            // or one not starting with video, are skipped and not counted.
                            if (mimeType != null && mimeType.toLowerCase().startsWith("video")) {
                                // Try to look up the video resource via the content resolver, otherwise build it from the file.
                                VideoResource videoResource = MediaUtil.videoResourceFromFilePath(DivXMobileApp.getContext().getContentResolver(), f.getPath());
                                if (videoResource == null) {
                                    videoResource = new VideoResource.Builder()
                                            .localUrl(f.getPath())
                                            .size(f.length())
                                            .publicUrl(Util.generatePublicUrl(f.getPath()))
                                            .mimeType(mimeType)
                                            .title(f.getName())
                                            .lastModified(f.lastModified())
                                            .build();
                                }

                                if (videoResource != null) {
                                    // The count rises before the insert, so INSERT is sent only
                                    // when the 100th, 200th and so on counted video is newly
                                    // inserted. For example, if the 100th video is already in the
                                    // database, no INSERT is sent for that batch.
                                    mVideoCount++;

                                    // Add VideoResource to db.
                                    if (mediaDbHelper.insertIfNotExists(database, videoResource)) {
                                        // Notify UI that entries were added, but only once every 100 videos.
                                        if (mVideoCount % 100 == 0) {
                                            LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.INSERT);
                                        }
                                    }
                                }

                                // Stops after the current file once the flag is cleared.
                                if (!sIsServiceOn) {
                                    break;
                                }
                            }
                        }
                        catch (IllegalArgumentException ignore) {
                        }
                        catch (Exception e) {
                            Log.d(TAG, "enumerateDownloadDirectory() caught exception: " + e.getMessage());
                        }
                    }

                    // If video scan was complete (i.e. wasn't aborted), notify UI
                    if (sIsServiceOn) {
                        LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.COMPLETE);
                    }

					// Scan complete, set video count to zero.
                    mVideoCount = 0;
                }
            }
        }
    }
}
