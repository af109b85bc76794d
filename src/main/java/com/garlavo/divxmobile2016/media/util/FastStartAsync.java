/*
 * Rewrites a QuickTime/MP4 file on a background thread so that QtFastStart moves its moov atom to
 * the front of the file. The result is reported on the main thread as a FastStartResult that
 * carries a status and the output path. Known fast-start, I/O and format errors count as failure,
 * and any other exception is rethrown.
 */
package com.garlavo.divxmobile2016.media.util;

import android.os.AsyncTask;

import com.garlavo.divxmobile2016.common.CallbackResult;

import java.io.File;
import java.io.IOException;

public class FastStartAsync extends AsyncTask<Void, Void, Boolean> {
    private final File mInput;
    private final File mOutput;
    private final CallbackResult<FastStartResult> mResultCallback;

    public FastStartAsync(File input, File output, CallbackResult<FastStartResult> resultCallback) {
        this.mInput = input;
        this.mOutput = output;
        this.mResultCallback = resultCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // This stays false if any caught fast-start exception occurs.
        Boolean result = false;
        try {
            if (QtFastStart.fastStart(mInput, mOutput)) {
                result = true;
            } else {
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (QtFastStart.MalformedFileException e) {
            e.printStackTrace();
        } catch (QtFastStart.UnsupportedFileException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Unexpected exceptions are wrapped and rethrown, so the task fails and onPostExecute
            // does not run.
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The fully qualified name is needed because inside an AsyncTask subclass the simple name
        // Status resolves to AsyncTask.Status.
        com.garlavo.divxmobile2016.common.Status status;
        String outputPath = null;
        if (result) {
            status = new com.garlavo.divxmobile2016.common.Status(0, "Success");
            outputPath = mOutput.getAbsolutePath();
        } else {
            status = new com.garlavo.divxmobile2016.common.Status(-1, "Failed to relocate moov atom");
        }
        // On failure the path is null and the status is -1, so callers must check the status
        // before using the path.
        mResultCallback.callback(new FastStartResult(outputPath, status));
    }
}
