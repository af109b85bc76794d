/*
 * Shows videos from a cursor in a RecyclerView, as either list rows or grid cells, and lets the
 * user select several at once. The base adapter chooses which holder to create. Each holder's
 * bindView reads the row's columns, shows a status badge looked up by the hash of the row's path,
 * loads a thumbnail through Picasso and marks whether the row is selected. Taps and long presses
 * are turned into adapter positions; they either toggle the shared multi-select state or go to the
 * gesture listener given to the constructor. The MultiSelect methods forward to that same state,
 * so selections made by taps and by callers are seen by both holder types.
 */
package com.garlavo.divxmobile2016.media.video.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.MultiSelect;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.RecyclerCursorAdapter;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MyVideosAdapter extends RecyclerCursorAdapter<RecyclerCursorAdapter.ViewHolder> implements MultiSelect {
    /**
     * Receives every tap made outside multi-select mode and every long press, in both list and
     * grid layouts.
     */
    private final RecyclerItemGestureListener.OnGestureEvent mGestureEventListener;

    public MyVideosAdapter(Context context, RecyclerItemGestureListener.OnGestureEvent mGestureEventListener) {
        // Passes no cursor and flags 0 to the base class.
        super(context, null, 0);
        this.mGestureEventListener = mGestureEventListener;
    }

    @Override
    protected ListViewHolder createListViewHolder(final ViewGroup parent) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while the
        // parent's layout params still apply to it.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_video, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    protected GridViewHolder createGridViewHolder(final ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item_video, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public String getPreviewText(final int position) {
        final String previewtext;
        // When sorted by date, the preview is the row's date shown through the adapter's
        // formatter; otherwise it is the first character of the title, so "Holiday" gives "H".
        if (isSortByDate()) {
            final long epochMilliseconds = Util.getDateFromCursor(mCursorAdapter.getCursor(), position);
            previewtext = getFormatter().format(new Date(epochMilliseconds));
        } else {
            final String name = Util.getTitleFromCursor(mCursorAdapter.getCursor(), position);
            previewtext = name.substring(0, 1);
        }
        return previewtext;
    }

    @Override
    public boolean isMultiSelectEnabled() {
        // These MultiSelect methods forward to the base class's selection state, which the
        // holders' tap handlers also toggle, so callers see selections made by taps.
        return mMultiSelectState.isEnabled();
    }

    @Override
    public void setMultiSelectEnabled(final boolean enabled) {
        mMultiSelectState.setEnabled(enabled);
    }

    @Override
    public void clearSelections() {
        mMultiSelectState.clearSelections();
    }

    @Override
    public int getSelectedItemCount() {
        return mMultiSelectState.getSelectedItemCount();
    }

    @Override
    public List<Integer> getSelectedItemPositions() {
        return mMultiSelectState.getSelectedItems();
    }

    @Override
    public Object getItemAt(final int position) {
        try {
            // The item at the position is read as a Cursor and turned into a VideoResource. An
            // out-of-range position is logged and, like a null cursor, gives null.
            final Cursor c = (Cursor)mCursorAdapter.getItem(position);
            if (c != null) {
                return MediaUtil.videoResourceFromCursor(getContext().getContentResolver(), c);
            }
        } catch (final IndexOutOfBoundsException e) {
            Log.e(getClass().getSimpleName(), "caught excpetion: ", e);
        }

        return null;
    }

    /**
     * Gridview holder
     */
    public class GridViewHolder extends ViewHolder {
        /**
         * The badge pair is a background and an icon; they are shown together for error, complete
         * and uploading files and hidden together otherwise.
         */
        public final ImageView mAnimtedProgressBackground;
        public final ImageView mAnimtedProgress;
        public final ImageView mThumbnail;
        private final TextView mTitle;
        private final View mTitleBackgroundPanel;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public GridViewHolder(final View view) {
            super(view);

            // grab animated progress views
            mAnimtedProgressBackground = (ImageView)view.findViewById(R.id.video_animated_progress_background_imageview);
            mAnimtedProgress = (ImageView)view.findViewById(R.id.video_animated_progress_imageview);

            mThumbnail = (ImageView)view.findViewById(R.id.video_thumbnail_imageview);

            // grab title/title panel and selector overlay
            mTitle = (TextView)view.findViewById(R.id.video_gridview_title_textview);
            mTitleBackgroundPanel = view.findViewById(R.id.video_gridview_title_background_panel);
            mSelectorOverlay = (FrameLayout)itemView.findViewById(R.id.grid_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.grid_selector_unselected);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The position comes from the RecyclerView at tap time. A value of -1 means
                    // the view has no adapter position, for example while it is being removed, so
                    // the tap is ignored.
                    if (getRecyclerView() != null) {
                        final int position = getRecyclerView().getChildAdapterPosition(view);
                        if (position != -1) {
                            // In multi-select mode a tap only toggles the selection and never
                            // reaches the listener. In both modes notifyItemChanged rebinds the
                            // cell, so bindView redraws its selector views.
                            if (mMultiSelectState.isEnabled()) {
                                mMultiSelectState.toggleSelection(position);
                            } else {
                                mGestureEventListener.onItemClick(view, position);
                            }
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    if (getRecyclerView() != null) {
                        final int position = getRecyclerView().getChildAdapterPosition(view);
                        if (position != -1) {
                            mGestureEventListener.onItemLongPress(view, position);
                        }
                    }
                    // Returning true consumes the long press, so the view does not also get a
                    // click. The long press reaches the listener even in multi-select mode.
                    return true;
                }
            });
        }

        /**
         * Holders are reused, so every view's state is set on each bind; otherwise a cell could
         * keep the badge or selection of the row it showed before.
         */
        @Override
        public void bindView(final Cursor cursor, final int position) {
            // update the animated progress views state
            // according to the file's current status
            String path = cursor.getString(1);
            // File status is keyed by the hash of the path in column 1, so rows with equal paths
            // share one status.
            int videoId = path.hashCode();
            switch (DivXMobileApp.getInstance().getFileStatus(videoId)) {
                case Media.FileStatus.ERROR:
                    mAnimtedProgress.setImageResource(android.R.drawable.stat_notify_error);
                    mAnimtedProgress.setVisibility(View.VISIBLE);
                    mAnimtedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.COMPLETE:
                    mAnimtedProgress.setImageResource(R.drawable.ic_done_white_36dp);
                    mAnimtedProgress.setVisibility(View.VISIBLE);
                    mAnimtedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.UPLOADING:
                    mAnimtedProgress.setImageResource(R.drawable.stat_sys_upload);
                    // The upload icon is used as an AnimationDrawable. The callback ties its
                    // frames to the image view, setVisible(true, true) restarts it from the first
                    // frame, and start runs it.
                    AnimationDrawable drawable = (AnimationDrawable) mAnimtedProgress.getDrawable();
                    drawable.setCallback(mAnimtedProgress);
                    drawable.setVisible(true, true);
                    drawable.start();
                    mAnimtedProgress.setVisibility(View.VISIBLE);
                    mAnimtedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                // Any other status hides both badge views, which also clears a badge left over
                // from the row this holder showed before.
                default:
                    mAnimtedProgress.setVisibility(View.GONE);
                    mAnimtedProgressBackground.setVisibility(View.GONE);
                    break;
            }

            VideoResource videoResource = MediaUtil.videoResourceFromCursor(getContext().getContentResolver(), cursor);
            // The resource is stored as the thumbnail's tag, so code that holds the view can read
            // back which video it shows.
            mThumbnail.setTag(videoResource);

            String thumbPath = null;
            if (videoResource != null) {
                thumbPath = videoResource.getThumbUrl();
                // prefer the resource's own thumb file; if it doesn't exist,
                // use the thumb generated for the video file itself
                if (thumbPath == null || !new File(thumbPath).exists()) {
                    // no thumb file;
                    // Try to thumb the video (if needed)
                    File f = new File(videoResource.getLocalUrl());
                    // The generated thumb is looked up by the video's file name. A scan of the
                    // video's folder is requested only when that thumb is not there yet, and in
                    // both cases the path is built from the file name.
                    if (!ThumbManager.thumbExists(f.getName())) {
                        ThumbManager.getInstance().scanFile(f.getParent(), f.getName());
                    }
                    thumbPath = "file://" + ThumbManager.getThumbnailPathForMedia(f.getName());
                } else {
                    Uri imageUri = Uri.parse(thumbPath);
                    if (imageUri.getScheme() == null) {
                        thumbPath = "file://" + thumbPath;
                    }
                }
            }
            // Without a resource, thumbPath stays null, and Picasso then shows only the placeholder.
            Picasso picassoLoader = Picasso.with(MyVideosAdapter.this.getContext());
            // fit() waits until the view is measured and resizes the image to its bounds.
            // centerCrop fills those bounds and crops the overflow, and the placeholder shows
            // while the image loads.
            picassoLoader.load(thumbPath)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_video_60x60)
                    .into(mThumbnail);

            try {
                // A failure reading the title column is logged and binding goes on, so the
                // thumbnail and selection views are still updated.
                mTitle.setText(cursor.getString(2));
            } catch (final Exception e) {
                Log.e(getClass().getSimpleName(), "bindView: caught exception: ", e);
            }

            updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);

            // The unselected marker shows on every cell while multi-select is on, and the selector
            // overlay only on selected positions.
            mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Listview holder
     */
    public class ListViewHolder extends ViewHolder {
        /**
         * Holds the same views as the grid holder, plus a subtitle that shows size and duration.
         */
        public final ImageView mAnimtedProgressBackground;
        public final ImageView mAnimtedProgress;

        public final ImageView mThumbnail;
        public final TextView mTitle;
        public final TextView mSubtitle;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public ListViewHolder(final View view) {
            super(view);

            // grab animated progress views
            mAnimtedProgressBackground = (ImageView)view.findViewById(R.id.video_animated_progress_background_imageview);
            mAnimtedProgress = (ImageView)view.findViewById(R.id.video_animated_progress_imageview);

            // grab the thumbnail
            mThumbnail = (ImageView)view.findViewById(R.id.video_thumbnail_imageview);

            // grab the title, subtitle and selector overlay
            mTitle = (TextView)view.findViewById(R.id.video_title_textview);
            mSubtitle = (TextView)view.findViewById(R.id.video_subtitle_textview);
            mSelectorOverlay = (FrameLayout)itemView.findViewById(R.id.list_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.list_selector_unselected);

            // Tap and long-press handling work the same as in the grid holder: -1 positions are
            // skipped, multi-select taps toggle the selection, and every accepted tap rebinds the
            // row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (getRecyclerView() != null) {
                        final int position = getRecyclerView().getChildAdapterPosition(view);
                        if (position != -1) {
                            if (mMultiSelectState.isEnabled()) {
                                mMultiSelectState.toggleSelection(position);
                            } else {
                                mGestureEventListener.onItemClick(view, position);
                            }
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    if (getRecyclerView() != null) {
                        final int position = getRecyclerView().getChildAdapterPosition(view);
                        if (position != -1) {
                            mGestureEventListener.onItemLongPress(view, position);
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Binds in this order: status badge, title, size and duration subtitle, thumbnail, then
         * selection state. Here the title is read without the try block the grid holder uses.
         */
        @Override
        public void bindView(final Cursor cursor, final int position) {
            // update the animated progress views state
            // according to the file's current status
            String path = cursor.getString(1);
            int videoId = path.hashCode();
            // Same status-to-badge mapping as the grid holder, keyed by the hash of the path in
            // column 1.
            switch (DivXMobileApp.getInstance().getFileStatus(videoId)) {
                case Media.FileStatus.ERROR:
                    mAnimtedProgress.setImageResource(android.R.drawable.stat_notify_error);
                    mAnimtedProgress.setVisibility(View.VISIBLE);
                    mAnimtedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.COMPLETE:
                    mAnimtedProgress.setImageResource(R.drawable.ic_done_white_36dp);
                    mAnimtedProgress.setVisibility(View.VISIBLE);
                    mAnimtedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.UPLOADING:
                    mAnimtedProgress.setImageResource(R.drawable.stat_sys_upload);
                    AnimationDrawable drawable = (AnimationDrawable) mAnimtedProgress.getDrawable();
                    drawable.setCallback(mAnimtedProgress);
                    drawable.setVisible(true, true);
                    drawable.start();
                    mAnimtedProgress.setVisibility(View.VISIBLE);
                    mAnimtedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                default:
                    mAnimtedProgress.setVisibility(View.GONE);
                    mAnimtedProgressBackground.setVisibility(View.GONE);
                    break;
            }

            mTitle.setText(cursor.getString(2));
            // Column 9 is read as a byte count and formatted with the device's size units, for
            // example into text such as "12 MB".
            long fileSize = cursor.getLong(9);
            String sizeStr = Formatter.formatFileSize(mSubtitle.getContext(), fileSize);
            // The duration column is found by name, unlike the other columns, which are read by
            // fixed index.
            long durationMs = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            // The duration is added only when it is nonzero. A size of "12 MB" with duration 0
            // stays "12 MB"; otherwise it becomes "12 MB, " followed by the time from
            // MediaUtil.formatTime.
            sizeStr = String.format("%s%s", sizeStr, durationMs != 0 ? ", " + MediaUtil.formatTime(durationMs) : "");
            mSubtitle.setText(sizeStr);

            // Thumbnail choice and loading match the grid holder: the resource's own thumb if its
            // file exists, otherwise the thumb generated from the video's file name.
            VideoResource videoResource = MediaUtil.videoResourceFromCursor(getContext().getContentResolver(), cursor);
            mThumbnail.setTag(videoResource);

            String thumbPath = null;
            if (videoResource != null) {

                thumbPath = videoResource.getThumbUrl();
                // prefer the resource's own thumb file; if it doesn't exist,
                // use the thumb generated for the video file itself
                if (thumbPath == null || !new File(thumbPath).exists()) {
                    // no thumb file;
                    // Try to thumb the video (if needed)
                    File f = new File(videoResource.getLocalUrl());
                    if (!ThumbManager.thumbExists(f.getName())) {
                        ThumbManager.getInstance().scanFile(f.getParent(), f.getName());
                    }
                    thumbPath = "file://" + ThumbManager.getThumbnailPathForMedia(f.getName());
                } else {
                    Uri imageUri = Uri.parse(thumbPath);
                    if (imageUri.getScheme() == null) {
                        thumbPath = "file://" + thumbPath;
                    }
                }
            }
            // Without a resource, thumbPath stays null, and Picasso then shows only the placeholder.
            Picasso picassoLoader = Picasso.with(MyVideosAdapter.this.getContext());
            picassoLoader.load(thumbPath)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_video_60x60)
                    .into(mThumbnail);

            // Selector visibility is reset on every bind, so a reused row never keeps the overlay
            // of a row that was selected before.
            mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ? View.VISIBLE : View.GONE);
        }
    }
}
