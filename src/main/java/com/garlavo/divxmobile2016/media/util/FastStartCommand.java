/*
 * Hands an .mov or .mp4 file to FastStartAsync together with a sibling output file, then replaces
 * the original with that output and has the media scanner index it. execute checks the extension,
 * names the output and starts the task. The task's callback deletes the input, renames the output
 * onto the input's path and calls startScan. The scanner's connect callback issues the scan and
 * its completion callback disconnects. mStartTime and mOutput are shared by all of these steps, so
 * one instance tracks one job at a time.
 */
package com.garlavo.divxmobile2016.media.util;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Command;

import java.io.File;

public class FastStartCommand implements Command<String>,
        MediaScannerConnection.MediaScannerConnectionClient {

    private static final String TAG = FastStartCommand.class.getSimpleName();

    /**
     * Set when execute starts; it is used both in the output file name and as the base for the
     * elapsed time logged by the callback.
     */
    private long mStartTime;

    /**
     * Starts as the temporary output and is repointed to the renamed file, so startScan scans the
     * final path.
     */
    private File mOutput;
    private MediaScannerConnection mMediaScannerConnection;

    @Override
    public boolean execute(String inputPath) {

        Log.d(TAG, "execute() called with: target = [" + inputPath + "]");

        mStartTime = System.currentTimeMillis();
        boolean result = false;

        final File input = new File(inputPath);

        // The last dot of the whole path is used, so "/dir.v2/clip" yields ".v2/clip", which the
        // check below rejects.
        int idx = input.getPath().lastIndexOf('.');
        if (idx == -1) {
            Log.d(TAG, "unable to determine media type (by extension) for " + inputPath + "...aborting");
        } else {
            String extension = input.getPath().substring(idx);
            // The comparison ignores case, but extension keeps its original case and is reused
            // as-is in the output name.
            if (!(extension.toLowerCase().equals(".mov") || extension.toLowerCase().equals(".mp4"))) {
                Log.d(TAG, "moov relocation operation is not valid for type " + extension + "...aborting");
            } else {
                Log.d(TAG, "starting QtFastStart for " + input.getAbsolutePath());

                Environment.getExternalStorageDirectory().getAbsolutePath();
                // Example: "clip.mp4" with mStartTime 1500 gives "clip.mp4_1500.mp4" in the same
                // directory, so the output never overwrites the input.
                mOutput = new File(input.getParent(), input.getName() + "_" + mStartTime + extension);
                mOutput.setReadable(true);
                mOutput.setWritable(true);

                new FastStartAsync(input, mOutput, new CallbackResult<FastStartResult>() {
                    @Override
                    public void callback(FastStartResult result) {
                        long t = System.currentTimeMillis() - mStartTime;
                        Log.d(TAG, "callback() called with: result = [" + result + "]");
                        Log.i(TAG, "QtFastStart time ms: " + String.valueOf(t));

                        // A nonzero status code ends the job here and leaves the input untouched.
                        if (result.getStatus().getCode() != 0) {
                            Log.e(TAG, "QtFastStart failed: [" + result.getStatus().getCode() + "] " + result.getStatus().getMessage());
                            return;
                        }

                        String inputFilepath = input.getAbsolutePath();

                        Log.d(TAG, "deleting input file " + inputFilepath);
                        // The input is deleted first so that its path is free for the rename; if
                        // deletion fails, the output stays under its timestamped name.
                        if (!input.delete()) {
                            Log.d(TAG, "failed to delete file...aborting");
                        } else {

                            Log.d(TAG, "renaming output file " + mOutput.getAbsolutePath() + " to " + inputFilepath);
                            File renamedFile = new File(inputFilepath);
                            boolean renameSuccess = mOutput.renameTo(renamedFile);

                            // By now the input has already been deleted, so if the rename fails
                            // only the timestamped output remains.
                            if (!renameSuccess) {
                                Log.d(TAG, "failed to rename file...aborting.");
                            } else {
                                mOutput = renamedFile;

                                // run media scanner service on file to update MediaStore
                                Log.d(TAG, "starting media scan...");
                                startScan();
                            }
                        }
                    }
                }).execute(new Void[0]);

                // True only means the task was started; its outcome appears solely in the
                // callback's logs.
                result = true;
            }
        }

        return result;
    }

    /**
     * mOutput must be set beforehand; connect is asynchronous, so the scan itself is issued from
     * onMediaScannerConnected.
     */
    private void startScan() {
        Log.d(TAG, "startScan() called for " + mOutput.getAbsolutePath());
        mMediaScannerConnection = new MediaScannerConnection(DivXMobileApp.getContext(), this);
        mMediaScannerConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        Log.d(TAG, "onMediaScannerConnected() called");
        mMediaScannerConnection.scanFile(mOutput.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d(TAG, "onScanCompleted() called with: path = [" + path + "], uri = [" + uri + "]");
        // A null uri means the file was not indexed; disconnect is called only when a uri comes
        // back.
        if (uri == null) {
            Log.e(TAG, "media scan failed for downloaded file " + path);
        } else {
            mMediaScannerConnection.disconnect();
            Log.i(TAG, "media scan completed successfully for downloaded file " + mOutput.getAbsolutePath());
        }
    }
}
