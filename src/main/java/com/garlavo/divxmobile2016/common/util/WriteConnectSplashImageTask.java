/*
 * A background task that copies the raw cast_splash image into ImageUtil.CONNECT_SPLASH_PATH as
 * cast_splash.png. While the AppPrefs splash flag is unset, any old cast_splash.jpg is deleted
 * first. An existing png makes the task return early. After a full copy the flag is set, so later
 * runs skip the jpg cleanup. Every exception is logged rather than thrown, and the finally block
 * closes both streams on each path, including the early return.
 */
package com.garlavo.divxmobile2016.common.util;

import android.os.AsyncTask;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.settings.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes source image (from R.raw.cast_splash) to {@link ImageUtil#CONNECT_SPLASH_PATH} as {@code cast_splash.png}.
 *
 */
public class WriteConnectSplashImageTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = WriteConnectSplashImageTask.class.getSimpleName();

    private CompleteListener mCompleteListener;

    public WriteConnectSplashImageTask(CompleteListener listener) {
        mCompleteListener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // create the destination dir
            (new File(ImageUtil.CONNECT_SPLASH_PATH)).mkdirs();

            // The flag is only set after a successful copy, so this cleanup repeats on each run
            // until one copy completes.
            if(!AppPrefs.isSplashPageUpdated()) {
                File oldSplashImage =  new File(ImageUtil.CONNECT_SPLASH_PATH, "cast_splash.jpg");

                if(oldSplashImage.exists()) {
                    boolean deleted = oldSplashImage.delete();
                    Log.d(TAG, "Old Splash Image deleted: " + String.valueOf(deleted));
                }
            }

            File splashImage =  new File(ImageUtil.CONNECT_SPLASH_PATH, "cast_splash.png");

            // if the file alerady exists, leave.
            if (splashImage.exists()) {
                return null;
            }

            // create the file
            splashImage.createNewFile();

            inputStream = DivXMobileApp.getContext().getResources().openRawResource(R.raw.cast_splash);
            outputStream = new FileOutputStream(splashImage);

            // The copy moves 2 KB at a time and ends when read returns -1 at the end of the
            // resource.
            byte buf[]=new byte[2048];
            int len;
            while((len=inputStream.read(buf))>0)
                outputStream.write(buf,0,len);

            // Reached only when the whole image was written without an exception.
            AppPrefs.setSplashPageUpdated(true);

        } catch (IOException e) {
            Log.d(TAG, "WriteConnectSplashImageTask: caught IO exception: " + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "WriteConnectSplashImageTask: caught exception: " + e.getMessage());
        } finally {
            // Each stream has its own try, so an error closing the input still lets the output be
            // closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "WriteConnectSplashImageTask: caught IO exception: " + e.getMessage());
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "WriteConnectSplashImageTask: caught exception: " + e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Callback type taking a success flag; the constructor stores the instance it is given.
     */
    public interface CompleteListener {
        void onCompleted(boolean success);
    }
}
