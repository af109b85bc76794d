/*
 * Loads the videos into a ListView through a SimpleCursorAdapter whose ViewBinder fills each row.
 * The row shows a thumbnail, the file name, size and duration, and upload-status icons looked up
 * by a hash of the file path. When the loader finishes, onLoadFinished rebuilds mMediaResources
 * from the cursor, swaps the cursor into the adapter and calls the delegate. invalidate() then
 * uses that list to evict cached thumbnails from Picasso. A no-op delegate stands in whenever none
 * is set, so the callback can always be called.
 */
package com.garlavo.divxmobile2016.media.video.loader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.media.photo.MediaQuery;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MyVideosLoader extends VideoLoader {
    private final static String TAG = "MyVideosLoader";

    /**
     * Callback that runs after every finished load, once the new cursor is in the adapter.
     */
    abstract public static interface Delegate {
        void loadDidFinish();
    }

    private final Context mContext;
    private final SimpleCursorAdapter mAdapter;
    private Delegate mDelegate;
    private Delegate mNullDelegate = new Delegate() {
        @Override
        public void loadDidFinish() {
        }
    };
    /**
     * One entry per cursor row, built in buildList. It stays null until the first load finishes
     * with a non-null cursor.
     */
    private ArrayList<MediaResource> mMediaResources;

    public MyVideosLoader(ListView listView) {
        super(listView.getContext());
        mContext = listView.getContext();
        mDelegate = mNullDelegate;
        // The DATA column is mapped to four views so the binder gets the file path for each of
        // them. DURATION goes to the subtitle view, whose binder reads size and duration by
        // itself. The adapter starts without a cursor until the first load.
        mAdapter = new SimpleCursorAdapter(mContext,
                R.layout.listview_item_video,
                null,
                new String[]{
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATA
                },
                new int[]{
                        R.id.video_thumbnail_imageview,
                        R.id.video_title_textview,
                        R.id.video_subtitle_textview,
                        R.id.video_animated_progress_imageview,
                        R.id.video_animated_progress_background_imageview
                },
                0);
        listView.setAdapter(mAdapter);

        // Every view in the row is handled here and returns true; only views not listed fall back
        // to the adapter's default binding.
        final SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                Log.d(TAG, "cursor.getString(" + columnIndex + ") is " + cursor.getString(columnIndex));
                switch (view.getId()) {
                    case R.id.video_animated_progress_background_imageview: {
                        // The status key is the hash of the file path, so the same path always
                        // maps to the same status entry.
                        int fileId = cursor.getString(columnIndex).hashCode();
                        int status = DivXMobileApp.getInstance().getFileStatus(fileId);
                        // The background shows only for statuses other than IDLE, COMPLETE and
                        // CANCELED, for example UPLOADING or ERROR.
                        if(status == Media.FileStatus.IDLE ||
                            status == Media.FileStatus.COMPLETE ||
                            status == Media.FileStatus.CANCELED) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                    case R.id.video_animated_progress_imageview: {
                        ImageView progressImageView = (ImageView) view;
                        int fileId = cursor.getString(columnIndex).hashCode();

                        int status = DivXMobileApp.getInstance().getFileStatus(fileId);
                        // ERROR shows the platform error icon, UPLOADING an animation and COMPLETE
                        // a check mark; any other status hides the icon.
                        switch (status) {
                            case Media.FileStatus.ERROR: {
                                progressImageView.setImageResource(android.R.drawable.stat_notify_error);
                                progressImageView.setVisibility(View.VISIBLE);
                                break;
                            }
                            case Media.FileStatus.UPLOADING: {
                                progressImageView.setImageResource(R.drawable.stat_sys_upload);
                                // The resource set on the previous line must be an
                                // AnimationDrawable for this cast. setVisible(true, true) restarts
                                // it from its first frame, and start() runs it.
                                AnimationDrawable progressImageViewAnim = (AnimationDrawable) progressImageView.getDrawable();
                                progressImageViewAnim.setCallback(progressImageView);
                                progressImageViewAnim.setVisible(true, true);
                                progressImageViewAnim.start();
                                progressImageView.setVisibility(View.VISIBLE);
                                break;
                            }
                            case Media.FileStatus.COMPLETE: {
                                progressImageView.setImageResource(R.drawable.ic_check_black_36dp);
                                progressImageView.setVisibility(View.VISIBLE);
                                break;
                            }
                            default: {
                                progressImageView.setVisibility(View.GONE);
                                break;
                            }
                        }
                        return true;
                    }
                    case R.id.video_thumbnail_imageview: {
                        // Fetching Thumbnail
                        VideoResource videoResource = MediaUtil.videoResourceFromCursor(mContext.getContentResolver(), cursor);
                        view.setTag(videoResource);

                        String thumbUrl = null;
                        if (videoResource != null) {
                            thumbUrl = videoResource.getThumbUrl();
                            if (thumbUrl != null && new File(thumbUrl).exists()) {
                               if (Uri.parse(thumbUrl).getScheme() == null) {
                                   thumbUrl = "file://" + thumbUrl;
                               }
                            } else {
                                // No usable thumbnail, let ThumbManager create one
                                File tempFile = new File(videoResource.getLocalUrl());
                                // Asks ThumbManager to scan the video only when it has no
                                // thumbnail under the video's file name.
                                if(!ThumbManager.thumbExists(tempFile.getName()))
                                    ThumbManager.getInstance().scanFile(tempFile.getParent(), tempFile.getName());
                                // Points at the path where ThumbManager keeps the thumbnail, so
                                // the placeholder shows until that file exists. If videoResource
                                // is null, thumbUrl stays null and Picasso shows only the
                                // placeholder.
                                thumbUrl = "file://" + ThumbManager.getThumbnailPathForMedia(tempFile.getName());
                            }
                        }

                        Picasso.with(mContext)
                                .load(thumbUrl)
                                .fit()
                                .centerCrop()
                                .placeholder(R.drawable.ic_movie_gray_48dp)
                                .into((ImageView) view);
                        return true;
                    }
                    case R.id.video_title_textview: {
                        TextView titleTextView = (TextView) view;
                        // Shows only the file name, for example "/sdcard/Movies/clip.mp4" gives
                        // "clip.mp4".
                        Uri fileUri = Uri.parse(cursor.getString(columnIndex));
                        titleTextView.setText(fileUri.getLastPathSegment());
                        return true;
                    }
                    case R.id.video_subtitle_textview: {
                        TextView subtitleTextView = (TextView) view;
                        // Reads size by the fixed index from MediaQuery and duration by column
                        // name, not the column this view was mapped to.
                        long size = cursor.getLong(MediaQuery.Videos.COLUMN_INDEX_SIZE);
                        String sizeString = Formatter.formatFileSize(view.getContext(), size);
                        long durationInMilliseconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                        // A zero duration leaves out the time part. For example 65,000 ms appends
                        // ", 1:05" to the formatted size.
                        String durationString = durationInMilliseconds != 0 ? ", " + MediaUtil.formatTime(durationInMilliseconds) : "";
                        subtitleTextView.setText(sizeString + durationString);
                        return true;
                    }
                }
                return false;
            }
        };
        mAdapter.setViewBinder(viewBinder);
    }

    public void setDelegate(Delegate delegate) {
        // null restores the no-op delegate.
        mDelegate = delegate == null ? mNullDelegate : delegate;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(data != null) {
            // The resource list is rebuilt before the cursor reaches the adapter. A null cursor
            // keeps the previous list.
            buildList(data);
        }
        // swapCursor does not close the old cursor; the loader that supplied it remains its owner.
        mAdapter.swapCursor(data);
        mDelegate.loadDidFinish();
    }

    private void buildList(Cursor data){
        // A row whose conversion fails adds a null entry, so indexes match cursor positions.
        mMediaResources = new ArrayList<>();

        if(data.moveToFirst()){
            do{
                VideoResource videoResource = MediaUtil.videoResourceFromCursor(mContext.getContentResolver(), data);
                mMediaResources.add(videoResource);
            }while (data.moveToNext());
        }
    }

    public void invalidate(){
        for(MediaResource mediaResource : mMediaResources){
            if(mediaResource.getThumbUrl() != null){
                Picasso.with(DivXMobileApp.getContext()).invalidate("file://" + mediaResource.getThumbUrl());
            }else{
                String url = ThumbManager.getThumbnailUrlForVideo(mediaResource, false);
                Picasso.with(DivXMobileApp.getContext()).invalidate(url);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Takes the cursor away from the adapter, since the loader is about to release it.
        mAdapter.changeCursor(null);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public ArrayList<MediaResource> getMediaResources(){
        return mMediaResources;
    }
}
