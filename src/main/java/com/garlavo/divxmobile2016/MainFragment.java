/*
 * Builds the home screen of three tiles (media servers, videos, photos), each showing a background
 * bitmap and a count, and opening its own screen when tapped. The server count comes from a DMS
 * provider callback registered in onStart and unregistered in onStop. The video and photo counts
 * come from two cursor loaders, which start only once external-storage permission is held, either
 * on resume or when the grant arrives. Tile bitmaps are decoded at a size derived from the screen
 * in onCreate, kept in a shared memory cache across view recreations, and detached from the views
 * on low memory and on destroy.
 */
package com.garlavo.divxmobile2016;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.data.Dms;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.event.SetActionBarTitleEvent;
import com.garlavo.divxmobile2016.common.event.ShowFabEvent;
import com.garlavo.divxmobile2016.common.util.BitmapCache;
import com.garlavo.divxmobile2016.common.util.ImageUtil;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.dms.DmsListFragment;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.media.photo.MediaQuery;
import com.garlavo.divxmobile2016.media.photo.view.MyPhotosFragment;
import com.garlavo.divxmobile2016.media.video.loader.VideoLoader;
import com.garlavo.divxmobile2016.media.video.view.MyVideosFragment;
import com.garlavo.divxmobile2016.rating.RatingsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class MainFragment extends Fragment {

    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * These fields are set by ButterKnife.bind in onCreateView and are null before then, which is
     * why destroyBitmapResources checks each one.
     */
    @Bind(R.id.media_servers_imageview)
    ImageView mMediaServersImageView;
    @Bind(R.id.myvideos_imageview)
    ImageView mMyVideosImageView;
    @Bind(R.id.myphotos_imageview)
    ImageView mMyPhotosImageView;
    @Bind(R.id.media_servers_count)
    TextView mMediaServersCount;
    @Bind(R.id.myvideos_count)
    TextView mMyVideosCount;
    @Bind(R.id.myphotos_count)
    TextView mMyPhotosCount;


    /**
     * Created once in onCreate; because the instance is retained, they outlive any one view
     * hierarchy and write into whichever views were bound most recently.
     */
    private MediaServerCounter mMediaServerCounter;
    private VideoCounter mVideoCounter;
    private PhotoCounter mPhotoCounter;
    /**
     * Pixel sizes computed once in onCreate and used as the requested decode size for every tile
     * bitmap.
     */
    private int mTileWidth;
    private int mTileHeight;

    /**
     * Reuses a DmsListFragment the manager still holds under its class-name tag, or else creates
     * one. It then replaces the content area and adds the change to the back stack, so Back
     * returns to this screen. The four animations are enter, exit, pop-enter and pop-exit. Unlike
     * the other two tiles, this one opens without a storage permission check.
     */
    @OnClick(R.id.media_servers_layout)
    void onMediaServersLayoutClicked(View view) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        String tag = DmsListFragment.class.getName();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new DmsListFragment();
        }

        fragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.translate_slide_in_right,
                        R.anim.translate_slide_out_left_100pct,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .replace(R.id.content_main, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    @OnClick(R.id.myvideos_layout)
    void onMyVideosLayoutClicked(View view) {
        // While permission is missing the tap does nothing at all.
        if (Permissions.hasExternalStoragePermission(getActivity())) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            String tag = MyVideosFragment.class.getName();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new MyVideosFragment();
            }

            fragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.anim.translate_slide_in_right,
                            R.anim.translate_slide_out_left_100pct,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right)
                    .replace(R.id.content_main, fragment, tag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @OnClick(R.id.myphotos_layout)
    void onMyPhotosLayoutClicked(View view) {
        if (Permissions.hasExternalStoragePermission(getActivity())) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            String tag = MyPhotosFragment.class.getName();
            // The lookup string is the same class name as tag, so the found fragment and the
            // committed one share a key.
            Fragment fragment = fragmentManager.findFragmentByTag(MyPhotosFragment.class.getName());
            if (fragment == null) {
                fragment = new MyPhotosFragment();
            }

            fragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.anim.translate_slide_in_right,
                            R.anim.translate_slide_out_left_100pct,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right)
                    .replace(R.id.content_main, fragment, tag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);

        // Runs on the main thread, since MediaServerCounter posts it there, so it can write the
        // view directly; a list of 2 servers shows "2 MEDIA SERVERS".
        mMediaServerCounter = new MediaServerCounter(new MediaServerCounter.UpdateCallback() {
            @Override
            public void countDidUpdate(int count) {
                Log.d(TAG, "countDidUpdate() called with: count = [" + count + "]");
                mMediaServersCount.setText(count + " MEDIA SERVERS");
            }
        });

        // seed our video loader
        mVideoCounter = new VideoCounter(getActivity());
        mPhotoCounter = new PhotoCounter();

        // get screen display size
        Point size = new Point();
        // With a retained instance onCreate runs only once, so these sizes come from the display
        // as it was when the fragment was first created.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // set the tile dimensions
        mTileWidth = size.x / 3;
        // Integer division: a 1080x1920 screen gives a width of 1080/3 = 360 and a height of
        // (1920/3)/3 = 640/3 = 213.
        mTileHeight = (size.y / 3) / 3;
    }

    /**
     * Destroy all our Bitmaps.
     */
    private void destroyBitmapResources() {
        // Null checks are needed because onLowMemory can arrive before onCreateView has bound the
        // views. Clearing only detaches each bitmap from its view; the BitmapCache entries added
        // in onCreateView are left untouched.
        if (mMediaServersImageView != null) {
            mMediaServersImageView.setImageBitmap(null);
        }
        if (mMyPhotosImageView != null) {
            mMyPhotosImageView.setImageBitmap(null);
        }
        if (mMyVideosImageView != null) {
            mMyVideosImageView.setImageBitmap(null);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        destroyBitmapResources();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Binding has to come first, because the image fields below are null until it runs.
        ButterKnife.bind(this, rootView);

        // use cached bitmaps
        Bitmap bitmap;
        // On a cache miss, the drawable is decoded with mTileWidth x mTileHeight as the requested
        // size and stored under the same string key. Later view recreations then reuse that bitmap
        // instead of decoding again; the other two tiles follow the same pattern.
        if ((bitmap = BitmapCache.getInstance().getBitmapFromMemoryCache("blue_bg_media_servers")) == null) {
            bitmap = ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.blue_bg_media_servers, mTileWidth, mTileHeight);
            BitmapCache.getInstance().addBitmapToMemoryCache("blue_bg_media_servers", bitmap);
        }
        mMediaServersImageView.setImageBitmap(bitmap);

        if ((bitmap = BitmapCache.getInstance().getBitmapFromMemoryCache("blue_bg_myvideos")) == null) {
            bitmap = ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.blue_bg_myvideos, mTileWidth, mTileHeight);
            BitmapCache.getInstance().addBitmapToMemoryCache("blue_bg_myvideos", bitmap);
        }
        mMyVideosImageView.setImageBitmap(bitmap);

        if ((bitmap = BitmapCache.getInstance().getBitmapFromMemoryCache("blue_bg_myphotos")) == null) {
            bitmap = ImageUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.blue_bg_myphotos, mTileWidth, mTileHeight);
            BitmapCache.getInstance().addBitmapToMemoryCache("blue_bg_myphotos", bitmap);
        }
        mMyPhotosImageView.setImageBitmap(bitmap);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host stores this fragment only while it is attached; onDetach clears the reference.
        if (context instanceof MainActivity) {
            ((MainActivity)context).setAttachedFragment(this);
        }
    }

    @Override
    public void onDetach() {

        // getActivity still returns the host here because super.onDetach has not yet run, which is
        // why the clear comes before it.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setAttachedFragment(null);
        }

        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        // register with our DMS provider
        DmsProvider dmsProvider = DmsProvider.getInstance();
        // The counter is registered before the service connection starts, so it is already
        // listening when server lists begin to arrive.
        dmsProvider.register(mMediaServerCounter);
        dmsProvider.connectToService();

        // check storage settings
        Permissions.checkExternalStoragePermission(getActivity(), Permissions.RationaleType.SNACKBAR);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        // Pairs with the registration in onStart, so a stopped fragment gets no server-count
        // updates.
        DmsProvider.getInstance().unregister(mMediaServerCounter);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyBitmapResources();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Paired with the unregister in onPause. The title is posted on every resume, so coming
        // back from a child screen resets the action bar title to the app name.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new SetActionBarTitleEvent(getString(R.string.app_name)));

        // Runs on every resume. Calling initLoader again with an ID that already exists reuses
        // that loader instead of starting a fresh query.
        if (Permissions.hasExternalStoragePermission(getActivity(), Permissions.RationaleType.SNACKBAR)) {
            initLoaders();
        }

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    private void initLoaders() {
        Log.d(TAG, "initLoaders()");

        // init our loaders
        getLoaderManager().initLoader(100, null, mVideoCounter);
        // The two IDs must differ, or the second call would reuse the video loader instead of
        // creating the photo one.
        getLoaderManager().initLoader(101, null, mPhotoCounter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {

            // An empty grantResults array means the request was interrupted, which counts the same
            // as a denial here.
            case Permissions.REQUEST_WRITE_EXTERNAL_STORAGE: {
                // if permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // send google analytics info
                    Tracking.sendScreenName("android-home");

                    // update UI and do what we do on boot
                    new RatingsDialog().show(getActivity());
                    // These steps run only on the grant path, so a user who already had permission
                    // reaches them some other way, not from here.
                    BusProvider.getInstance().post(new ShowFabEvent(true));
                    new com.garlavo.divxmobile2016.common.util.WriteConnectSplashImageTask(null).execute();
                    initLoaders();

                    // scan for video files
                    String path = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOWNLOADS;
                    ThumbManager.getInstance().scanDirectory(path, ThumbManager.getAllVideosFilter());
                }

                break;
            }
        }
    }

    /**
     * Count the number of media servers we have.
     */
    private static class MediaServerCounter implements DmsProvider.DmsProviderCallback {
        private TextView mTextView;
        private final UpdateCallback mUpdateCallback;

        public MediaServerCounter(UpdateCallback updateCallback) {
            mUpdateCallback = updateCallback;
        }

        @Override
        public void onDmsListUpdated(final List<Dms> dmsList) {
            // The list update may arrive off the main thread, so the count is handed to the UI
            // thread because the callback touches views. The size is read when the runnable runs,
            // not when it is posted.
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUpdateCallback.countDidUpdate(dmsList.size());
                }
            });

        }

        /**
         * Implementations may touch views, because countDidUpdate is always invoked through
         * Util.runOnUiThread.
         */
        public interface UpdateCallback {
            // called on main thread
            void countDidUpdate(int count);
        }
    }

    /**
     * Updates the video count when loading finishes.
     */
    private class VideoCounter extends VideoLoader {

        /**
         * The class is non-static so onLoadFinished can write this fragment's video count view;
         * the query itself comes from VideoLoader.
         */
        public VideoCounter(Context context) {
            super(context);
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            if (cursor == null) {
                // A null cursor is shown as zero rather than left blank.
                mMyVideosCount.setText("0 VIDEOS");
            } else {
                Log.d(TAG, "VideoCounter onLoadFinished() called with: loader = [" + loader + "], cursor = [" + cursor + "],  count = [" + cursor.getCount() + "]");
                mMyVideosCount.setText(cursor.getCount() + " VIDEOS");
            }
        }
    }

    /**
     * A loader callback for getting the number of photos we have, excluding downloads.
     */
    private class PhotoCounter implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Counts photos whose file path does not contain the Downloads folder name anywhere.
            // SQLite LIKE matches substrings and ignores ASCII case, so ".../Download/a.jpg" is
            // excluded and so is any path with "download" inside a longer folder name. The sort
            // order does not change the count.
            return new CursorLoader(DivXMobileApp.getContext(),
                    MediaQuery.Photos.CONTENT_URI,
                    MediaQuery.Photos.PROJECTION,
                    "_data NOT LIKE ?",
                    new String[]{"%" + Environment.DIRECTORY_DOWNLOADS + "%"},
                    "date_added DESC"
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                Log.d(TAG, "PhotoCounter onLoadFinished() called with: loader = [" + loader + "], cursor = [" + cursor + "],  count = [" + cursor.getCount() + "]");
                mMyPhotosCount.setText(cursor.getCount() + " PHOTOS");
            } else {
                mMyPhotosCount.setText("0 PHOTOS");
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Copies the cast splash image from the raw resources to storage, if it isn't there yet.
     */
    class WriteConnectSplashImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * getResources needs the fragment to be attached. If it is not, the exception is caught by
         * the generic handler below and the copy is skipped.
         */
        @Override
        protected Void doInBackground(Void... params) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[2048];
                int numBytes;

                // The result of mkdirs is ignored: an existing directory is fine, and a failed one
                // shows up as an IOException when the file is created.
                new File(ImageUtil.CONNECT_SPLASH_PATH).mkdirs();
                File connectSplashPath = new File(ImageUtil.CONNECT_SPLASH_PATH, "cast_splash.jpg");

                // An existing file is left as it is, so the copy happens only the first time.
                if (!connectSplashPath.exists()) {
                    connectSplashPath.createNewFile();
                    inputStream = getResources().openRawResource(R.raw.cast_splash);
                    outputStream = new FileOutputStream(connectSplashPath);

                    // Each pass copies up to 2048 bytes. A 5000-byte resource is written as 2048,
                    // 2048 and 904 bytes, and the loop ends when read returns -1.
                    while ((numBytes = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, numBytes);
                    }

                }
            } catch (IOException e) {
                Log.d(TAG, "WriteConnectSplashImageTask: caught IO exception: " + e.getMessage());
            } catch (Exception e) {
                Log.d(TAG, "WriteConnectSplashImageTask: caught exception: " + e.getMessage());
            } finally {

                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close. Both are null when the file already existed.
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d(TAG, "WriteConnectSplashImageTask: caught IO exception: " + e.getMessage());
                    }

                if (outputStream != null)
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.d(TAG, "WriteConnectSplashImageTask: caught exception: " + e.getMessage());
                    }
            }

            // The task produces no result, so onPostExecute receives nothing.
            return null;
        }
    }

}
