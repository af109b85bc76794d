/*
 * Declares an AsyncTask that takes Bitmap parameters and yields a Bitmap; doInBackground returns
 * null for any input.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ApplyImageFilterTask extends AsyncTask<Bitmap, Void, Bitmap> {
    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        return null;
    }
}
