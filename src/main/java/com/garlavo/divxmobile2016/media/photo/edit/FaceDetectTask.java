/*
 * Runs face detection off the UI thread. onPreExecute calls onFaceDetectBegin, doInBackground
 * builds a fresh detector for the first bitmap passed to execute, and onPostExecute hands the
 * result to onFaceDetectFinished. That result is null when the bitmap is null. Subclasses supply
 * both callbacks, which run on the UI thread.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.garlavo.divxmobile2016.DivXMobileApp;

public abstract class FaceDetectTask extends AsyncTask<Bitmap, Void, SparseArray<Face>> {

    public abstract void onFaceDetectBegin();

    protected abstract void onFaceDetectFinished(final SparseArray<Face> faces);

    @Override
    protected void onPreExecute() {

        onFaceDetectBegin();
    }

    @Override
    protected SparseArray<Face> doInBackground(Bitmap... params) {

        // execute must be given at least one argument, or this index throws
        // ArrayIndexOutOfBoundsException. Any extra bitmaps are ignored.
        final Bitmap bitmap = params[0];

        if(bitmap == null){
            return null;
        }

        // Tracking is off because each call sees a single still frame. All landmarks are requested
        // so that each face carries cheek, mouth and nose positions.
        FaceDetector detector = new FaceDetector.Builder(DivXMobileApp.getContext())
                .setTrackingEnabled(false)
                .setMode(FaceDetector.FAST_MODE)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();

        Detector<Face> safeDetector = new SafeFaceDetector(detector);

        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        SparseArray<Face> faces = safeDetector.detect(frame);
        safeDetector.release();

        return faces;
    }

    @Override
    protected void onPostExecute(SparseArray<Face> faces) {
        onFaceDetectFinished(faces);
    }
}
