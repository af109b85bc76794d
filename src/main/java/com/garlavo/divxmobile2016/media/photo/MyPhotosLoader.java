/*
 * Runs the MediaStore image query (skipping paths under the Downloads directory name, newest
 * first) and feeds the result to a SimpleCursorAdapter that it attaches to the given ListView. A
 * custom view binder draws each row: a Picasso thumbnail, the file name, the formatted size, and
 * upload status icons read from the app's file status keyed by the hash of the file path. Each
 * finished load also turns the cursor into a list of PhotoResource objects, then calls the
 * delegate, which falls back to a no-op. notifyDataSetChanged redraws rows from the current cursor
 * without a new query.
 */
package com.garlavo.divxmobile2016.media.photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyPhotosLoader implements LoaderManager.LoaderCallbacks<Cursor>
{
    public interface Delegate
    {
        void loadDidFinish();
    }

    private static final String TAG = MyPhotosLoader.class.getSimpleName();
    private final Context mContext;
    private final SimpleCursorAdapter mAdapter;
    private Delegate mDelegate;
    /**
     * Stands in whenever no delegate is set, so onLoadFinished can call mDelegate without a null
     * check.
     */
    private Delegate mNullDelegate = new Delegate()
    {
        public void loadDidFinish()
        {}
    };
    /**
     * Replaced by buildList on each load with a non-null cursor; null before the first one.
     */
    private ArrayList<MediaResource> mMediaResources;

    public MyPhotosLoader(ListView listView)
    {
        mContext = listView.getContext();
        mDelegate = mNullDelegate;
        // Each entry pairs with the view id at the same position in to; the binder uses the passed
        // column index only for the two progress views, which read the file path from it, while
        // the other views read their columns by fixed MediaQuery index.
        String[] from = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATA
        };
        int[] to = new int[]{
            R.id.photo_imageview,
            R.id.photo_title_textview,
            R.id.photo_subtitle_textview,
            R.id.photo_animated_progress_imageview,
            R.id.photo_animated_progress_background_imageview
        };

        // Created with no cursor; rows appear only once onLoadFinished swaps one in.
        mAdapter = new SimpleCursorAdapter(mContext, R.layout.listview_item_photo, null, from,
            to, 0);
        listView.setAdapter(mAdapter);

        SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder()
        {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex)
            {
                boolean result = false;
                // The background shows for any status other than idle or complete, so it stays up
                // while uploading and after an error.
                if (view.getId() == R.id.photo_animated_progress_background_imageview)
                {
                    // Status is looked up by the String hashCode of the file path, the same key
                    // MyPhotosFragment clears.
                    String localFile = cursor.getString(columnIndex);

                    int status = DivXMobileApp.getInstance()
                            .getFileStatus(localFile.hashCode());
                    if (status == Media.FileStatus.IDLE || status == Media.FileStatus.COMPLETE)
                    {
                        view.setVisibility(View.GONE);
                    }
                    else
                        view.setVisibility(View.VISIBLE);

                    result = true;
                }
                else if (view.getId() == R.id.photo_animated_progress_imageview)
                {
                    ImageView imageView = (ImageView)view;
                    String localFile = cursor.getString(columnIndex);

                    int status = DivXMobileApp.getInstance()
                            .getFileStatus(localFile.hashCode());

                    // Uploading plays the animated upload drawable, complete shows a check, error
                    // shows the system error icon, and any other status hides the view.
                    switch (status)
                    {
                        case Media.FileStatus.UPLOADING:
                        {
                            imageView.setImageResource(R.drawable.stat_sys_upload);
                            // The upload drawable is used as an AnimationDrawable; setVisible with
                            // restart true resets it to the first frame before start, as the row
                            // view may be reused.
                            AnimationDrawable anim = (AnimationDrawable)imageView.getDrawable();
                            anim.setCallback(imageView);
                            anim.setVisible(true, true);
                            anim.start();
                            imageView.setVisibility(View.VISIBLE);
                            break;
                        }

                        case Media.FileStatus.COMPLETE:
                        {
                            imageView.setImageResource(R.drawable.ic_check_black_36dp);
                            imageView.setVisibility(View.VISIBLE);
                            break;
                        }

                        case Media.FileStatus.ERROR:
                        {
                            imageView.setImageResource(android.R.drawable.stat_notify_error);
                            imageView.setVisibility(View.VISIBLE);
                            break;
                        }

                        default:
                            imageView.setVisibility(View.GONE);
                            break;
                    }

                    result = true;
                }
                else if (view.getId() == R.id.photo_imageview)
                {
                    // The whole row is read into a PhotoResource and stored as this view's tag,
                    // which the fragment's click handlers read back; a null result still replaces
                    // the tag and shows the placeholder.
                    PhotoResource photoResource = MediaUtil.photoResourceFromCursor(cursor);
                    view.setTag(photoResource);
                    ImageView iv = (ImageView)view;
                    if (photoResource != null)
                        Picasso.with(mContext).load("file://" + photoResource.getThumbUrl())
                            .fit().centerCrop()
                            .placeholder(R.mipmap.image_placeholder)
                            .into(iv);
                    else
                        Picasso.with(mContext).load(R.mipmap.image_placeholder).fit().centerCrop()
                            .into(iv);
                    result = true;
                }
                else if (view.getId() == R.id.photo_title_textview)
                {
                    TextView tv = (TextView)view;
                    // Shows the last segment of the stored path, e.g. /sdcard/DCIM/a.jpg gives
                    // a.jpg.
                    Uri path = Uri.parse(cursor.getString(MediaQuery.Photos.COLUMN_INDEX_DATA));
                    tv.setText(path.getLastPathSegment());
                    result = true;
                }
                else if (view.getId() == R.id.photo_subtitle_textview)
                {
                    TextView tv = (TextView)view;
                    tv.setText(Formatter.formatFileSize(view.getContext(), cursor.getLong(MediaQuery.Photos.COLUMN_INDEX_SIZE)));
                    result = true;
                }
                // False for any other view lets the adapter bind it in its default way.
                return result;
            }
        };
        mAdapter.setViewBinder(binder);
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = (delegate == null) ? mNullDelegate : delegate;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The LIKE pattern wraps the Downloads directory name in wildcards, so any image whose
        // path contains it anywhere is left out.
        String selection = MediaStore.MediaColumns.DATA + " NOT LIKE ?";
        String[] selectionArgs = new String[]{"%" + Environment.DIRECTORY_DOWNLOADS + "%"};
        // Projection and sort come from MediaQuery.Photos, so the fixed column indexes used in the
        // binder match this cursor.
        return new CursorLoader(DivXMobileApp.getContext(), MediaQuery.Photos.CONTENT_URI,
            MediaQuery.Photos.PROJECTION, selection,
            selectionArgs,
            MediaQuery.Photos.SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // The list is built before the swap so getMediaResources matches what the adapter shows; a
        // null cursor keeps the previous list.
        if (cursor != null)
            buildList(cursor);
        // swapCursor does not close the old cursor; the loader that produced it manages it.
        mAdapter.swapCursor(cursor);

        mDelegate.loadDidFinish();
    }

    private void buildList(Cursor cursor)
    {
        mMediaResources = new ArrayList<>();
        // An empty cursor gives an empty list rather than null.
        if (cursor.moveToFirst())
            do
            {
                PhotoResource photoResource = MediaUtil.photoResourceFromCursor(cursor);
                mMediaResources.add(photoResource);
            }
            while (cursor.moveToNext());
    }

    /**
     * Evicts each non-null thumbnail path from Picasso's cache; it needs a finished load first,
     * since the list is null until then.
     */
    public void invalidate()
    {
        for (MediaResource mediaResource : mMediaResources)
            if (mediaResource.getThumbUrl() != null)
                Picasso.with(DivXMobileApp.getContext())
                    .invalidate(mediaResource.getThumbUrl());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // changeCursor, unlike swapCursor, closes the adapter's current cursor, leaving the list
        // with no rows.
        mAdapter.changeCursor(null);
    }

    public void notifyDataSetChanged()
    {
        // Rebinds every visible row from the current cursor, which redraws the upload status
        // icons.
        mAdapter.notifyDataSetChanged();
    }

    public ArrayList<MediaResource> getMediaResources()
    {
        return mMediaResources;
    }
}
