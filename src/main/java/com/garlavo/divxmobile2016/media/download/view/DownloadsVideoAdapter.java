/*
 * Shows rows of a media cursor as list or grid cells in a RecyclerView, with a CursorAdapter used
 * only to hold the cursor and count its rows (its own newView and bindView are never used). The
 * layout manager seen at attach time picks the view type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder moves the one shared cursor to the row before the holder reads from
 * it. Each holder looks up a transfer status by the hash of the row's local URL, loads the
 * thumbnail with Picasso and reflects the MultiSelectState held here. Clicks toggle selection in
 * multi-select mode or go to the gesture listener, and updateItemByLocalUrl refreshes one row
 * after a transfer event.
 */
package com.garlavo.divxmobile2016.media.download.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.garlavo.divxmobile2016.common.MultiSelectState;
import com.garlavo.divxmobile2016.common.event.CursorItemUpdateEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.view.RecyclerCellAnimator;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.RecyclerLayout;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

public class DownloadsVideoAdapter extends RecyclerView.Adapter<DownloadsVideoAdapter.ViewHolder> implements MultiSelect {
    private static final String TAG = DownloadsVideoAdapter.class.getSimpleName();

    /**
     * Receives taps and long presses from both holder types, but only when multi-select is off for
     * taps.
     */
    private final RecyclerItemGestureListener.OnGestureEvent mGestureEventListener;
    /**
     * Owns the current cursor; every position lookup and row count goes through it.
     */
    private final CursorAdapter mCursorAdapter;
    /**
     * Weak so the adapter does not keep a detached RecyclerView alive; holders use it to turn a
     * clicked view into an adapter position.
     */
    private WeakReference<RecyclerView> mRecyclerViewWeakReference;
    /**
     * Shared by every row, so all rows report the same view type; it only changes when the adapter
     * is attached to a RecyclerView.
     */
    private RecyclerLayout.ViewType mViewType = RecyclerLayout.ViewType.LIST_VIEW;
    protected MultiSelectState mMultiSelectState = new MultiSelectState();
    private SimpleDateFormat mFormatter;
    private boolean mIsReverseSort;
    /**
     * Both sort flags are only stored and returned here; the adapter never reorders rows itself.
     */
    private boolean mIsSortByDate;

    public DownloadsVideoAdapter(Context context, RecyclerItemGestureListener.OnGestureEvent gestureEventListener) {
        mGestureEventListener = gestureEventListener;
        mCursorAdapter = new CursorAdapter(context, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                //  This method is not used.
                return null;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                //  This method is not used.
            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewWeakReference = new WeakReference<>(recyclerView);
        // A GridLayoutManager yields GRID_VIEW and any other manager yields LIST_VIEW, so attach
        // the adapter after the layout manager is set.
        mViewType = (recyclerView.getLayoutManager() instanceof GridLayoutManager ?
                         RecyclerLayout.ViewType.GRID_VIEW : RecyclerLayout.ViewType.LIST_VIEW);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Clears the reference so click handlers see no RecyclerView and ignore input while
        // detached.
        mRecyclerViewWeakReference = null;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is passed back as viewType to onCreateViewHolder, which compares it against
        // GRID_VIEW's ordinal.
        return mViewType.ordinal();
    }

    private RecyclerView getRecyclerView() {
        return (mRecyclerViewWeakReference != null ? mRecyclerViewWeakReference.get() : null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        // Any view type other than the grid ordinal falls through to the list layout.
        if (viewType == RecyclerLayout.ViewType.GRID_VIEW.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridview_item_downloads, parent, false);
            holder = new GridViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_downloads, parent, false);
            holder = new ListViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mCursorAdapter != null) {
            // Positions the shared cursor so the holder's bindView reads this row's columns; the
            // holder must read them before anything else moves the cursor.
            mCursorAdapter.getCursor().moveToPosition(position);
        }

        Cursor cursor = mCursorAdapter.getCursor();
        holder.bindView((MediaCursorWrapper) cursor, position);
    }

    @Override
    public int getItemCount() {
        return (mCursorAdapter != null ? mCursorAdapter.getCount() : 0);
    }

    /**
     * Closes the replaced cursor here but does not notify this RecyclerView adapter, so the caller
     * decides when rows are redrawn.
     */
    public void swapCursor(Cursor cursor) {
        if (mCursorAdapter != null) {
            Cursor oldCursor = mCursorAdapter.swapCursor(cursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Unlike swapCursor, this lets CursorAdapter close the old cursor and then redraws every row;
     * passing null empties the list.
     */
    public void changeCursor(Cursor cursor) {
        if (mCursorAdapter != null) {
            mCursorAdapter.changeCursor(cursor);
            notifyDataSetChanged();
        }
    }

    public boolean isReverseSort() {
        return mIsReverseSort;
    }

    public void setReverseSort(boolean reverseSort) {
        mIsReverseSort = reverseSort;
    }

    public boolean isSortByDate() {
        return mIsSortByDate;
    }

    public void setSortByDate(boolean sortByDate) {
        mIsSortByDate = sortByDate;
    }

    /**
     * Marks the order as by name; nothing in this adapter re-queries, so the caller must reload
     * the cursor to see the new order.
     */
    protected void sortByName(boolean reverseSort) {
        setReverseSort(reverseSort);
        setSortByDate(false);
    }

    protected void sortByDate(boolean reverseSort) {
        setReverseSort(reverseSort);
        setSortByDate(true);
    }

    @Override
    public boolean isMultiSelectEnabled() {
        return mMultiSelectState.isEnabled();
    }

    @Override
    public void setMultiSelectEnabled(boolean enabled) {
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

    /**
     * Returns the shared cursor moved to the row, not a copy, so read it before any later bind
     * moves it again; any exception, including a failed cast, yields null.
     */
    @Override
    public Object getItemAt(int position) {
        try {
            MediaCursorWrapper item = (MediaCursorWrapper) mCursorAdapter.getItem(position);
            if (item.moveToPosition(position)) {
                return item;
            }
        } catch (Exception e) {
            Log.e(TAG, "getItemAt: caught exception: ", e);
        }
        return null;
    }

    /**
     * Takes the file name before its first dot, for example "/sdcard/Download/clip.final.mp4"
     * gives "clip", and redraws the first cursor row whose column 1 equals it.
     */
    public void updateItemByLocalUrl(String localUri) {
        if (localUri != null && !localUri.isEmpty()) {
            File currentFile = new File(localUri);
            String s = currentFile.getName().split("\\.")[0];

            //Iterate on all the elements of the cursor and update the one with the correct id
            Cursor cursor = mCursorAdapter.getCursor();
            // An empty cursor or a null one leaves every row untouched.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String url = cursor.getString(1);
                    if (url != null && s.equals(url)) {
                        // Only the first match is redrawn; the scan leaves the shared cursor at
                        // that row, which is fine because every bind repositions it.
                        notifyItemChanged(cursor.getPosition());
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
    }


    /**
     * Base for both cell types; each subclass finds its own views and fills them from the
     * positioned cursor in bindView.
     */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        private final boolean mShowGridViewTitles;

        public ViewHolder(View itemView) {
            super(itemView);

            new RecyclerCellAnimator(itemView);
            // Read once per holder, so a changed preference only affects holders created
            // afterwards.
            mShowGridViewTitles = AppPrefs.getShowGridViewTitles();
        }

        public void updateGridViewTitleVisibility(@NonNull TextView title, View backgroundPanel) {
            // GONE rather than INVISIBLE, so a hidden title takes no space in the cell.
            int visibility = (mShowGridViewTitles ? View.VISIBLE : View.GONE);
            title.setVisibility(visibility);
            if (backgroundPanel != null) {
                backgroundPanel.setVisibility(visibility);
            }
        }

        abstract public void bindView(MediaCursorWrapper cursor, int position);
    }


    /**
     * List cell showing thumbnail, file name, size and duration, a transfer indicator and the
     * multi-select markers.
     */
    public class ListViewHolder extends ViewHolder {
        private final ImageView mThumbnail;
        private final TextView mTitle;
        private final TextView mSubtitle;
        private final ImageView mIndicatorImageBackground;
        private final ImageView mIndicatorImage;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public ListViewHolder(View itemView) {
            super(itemView);

            mThumbnail = (ImageView) itemView.findViewById(R.id.media_thumbnail_imageview);
            mTitle = (TextView) itemView.findViewById(R.id.media_title_textview);
            mSubtitle = (TextView) itemView.findViewById(R.id.media_subtitle_textview);
            mIndicatorImageBackground = (ImageView) itemView.findViewById(R.id.downloads_animated_progress_background_imageview);
            mIndicatorImage = (ImageView) itemView.findViewById(R.id.downloads_animated_progress_imageview);
            mIndicatorImage.setImageResource(android.R.drawable.stat_sys_download);

            mSelectorOverlay = (FrameLayout) itemView.findViewById(R.id.list_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.list_selector_unselected);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getRecyclerView() != null) {
                        // The position is looked up at click time because a holder is reused for
                        // other rows; NO_POSITION is returned while the row is being removed or
                        // laid out.
                        int position = getRecyclerView().getChildAdapterPosition(view);
                        if (position != RecyclerView.NO_POSITION) {
                            if (mMultiSelectState.isEnabled()) {
                                mMultiSelectState.toggleSelection(position);
                            } else {
                                mGestureEventListener.onItemClick(view, position);
                            }

                            // Rebinds the row so its selection overlay matches the toggled state.
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getRecyclerView() != null) {
                        int position = getRecyclerView().getChildAdapterPosition(view);
                        if (position != RecyclerView.NO_POSITION) {
                            mGestureEventListener.onItemLongPress(view, position);
                        }
                    }
                    // Returning true consumes the long press so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        @Override
        public void bindView(MediaCursorWrapper cursor, int position) {
            // The status lookup is keyed by the hash of the local URL, so it only matches if the
            // same key was used when the transfer was tracked.
            int trackingTag = cursor.getLocalUrl().hashCode();
            int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
            boolean isDownloadComplete = false;

            switch (status) {
                case Media.FileStatus.DOWNLOADING:
                    mIndicatorImage.setImageResource(R.drawable.stat_sys_download);
                    // The cast assumes this drawable resource is an animation list; a plain bitmap
                    // would throw ClassCastException.
                    AnimationDrawable downDrawable = (AnimationDrawable) mIndicatorImage.getDrawable();
                    downDrawable.setCallback(mIndicatorImage);
                    // Restarting from the first frame and starting it makes a recycled cell
                    // animate again instead of showing a frozen frame.
                    downDrawable.setVisible(true, true);
                    downDrawable.start();
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.COMPLETE:
                    mIndicatorImage.setImageResource(R.drawable.ic_done_white_36dp);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    isDownloadComplete = true;
                    break;
                case Media.FileStatus.ERROR:
                    mIndicatorImage.setImageResource(android.R.drawable.stat_notify_error);
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.UPLOADING:
                    mIndicatorImage.setImageResource(R.drawable.stat_sys_upload);
                    AnimationDrawable upDrawable = (AnimationDrawable) mIndicatorImage.getDrawable();
                    upDrawable.setCallback(mIndicatorImage);
                    upDrawable.setVisible(true, true);
                    upDrawable.start();
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Hiding both views here matters because holders are recycled, and a row with
                    // no status would otherwise keep the previous row's indicator.
                    mIndicatorImageBackground.setVisibility(View.GONE);
                    mIndicatorImage.setVisibility(View.GONE);
                    break;
            }

            String thumbUrl = cursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver());
            //If the download has completed but the thumbnail was not found we ask for the item to be updated
            if ( isDownloadComplete &&  thumbUrl.equals("file://null")){
                EventBus.getInstance().post(new CursorItemUpdateEvent(position));
            }
            // Picasso shows the placeholder until the image loads and defers fit() until the view
            // has been measured; centerCrop then fills the cell.
            Picasso.with(DivXMobileApp.getContext())
                    .load(thumbUrl)
                    .placeholder(R.drawable.ic_video_60x60)
                    .fit()
                    .centerCrop()
                    .into(mThumbnail);

            Uri uri = Uri.parse(cursor.getLocalUrl());
            // For "/storage/Download/clip.mp4" the title is "clip.mp4".
            mTitle.setText(uri.getLastPathSegment());
            long size = cursor.getSize();
            // A size of 0 gives an empty string so unknown sizes are not shown as zero bytes.
            String sizeStr = (size != 0 ? Formatter.formatFileSize(DivXMobileApp.getContext(), size) : "");
            String duration = cursor.getDuration();
            // The duration column is parsed as a long, so a non-numeric value throws
            // NumberFormatException during binding.
            duration = (duration != null && !duration.isEmpty() ?
                            MediaUtil.formatTime(Long.valueOf(duration)) : "");
            // Size only gives "size"; size and duration give "size, duration"; with size 0 and a
            // duration the text is ", duration"; with neither it is empty.
            String subtitleStr = String.format("%s%s", sizeStr, (!duration.isEmpty() ? ", " + duration : ""));
            mSubtitle.setText(subtitleStr);

            // Both selector views are set on every bind so recycled cells never keep the selection
            // state of their last row.
            mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ?
                                                  View.VISIBLE : View.GONE);
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ?
                                               View.VISIBLE : View.GONE);
        }
    }


    /**
     * Grid cell with the same status, thumbnail and selection handling as the list cell, but
     * showing the title column and honouring the grid-title preference.
     */
    public class GridViewHolder extends ViewHolder {
        private final ImageView mThumbnail;
        private final TextView mTitle;
        private final View mTitleBackgroundPanel;
        private final ImageView mIndicatorImageBackground;
        private final ImageView mIndicatorImage;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public GridViewHolder(View itemView) {
            super(itemView);

            mThumbnail = (ImageView) itemView.findViewById(R.id.downloads_gridview_thumbnail_imageview);
            mTitle = (TextView) itemView.findViewById(R.id.downloads_gridview_title_textview);
            mTitleBackgroundPanel = itemView.findViewById(R.id.downloads_gridview_title_background_panel);
            mIndicatorImageBackground = (ImageView) itemView.findViewById(R.id.downloads_animated_progress_background_imageview);
            mIndicatorImage = (ImageView) itemView.findViewById(R.id.downloads_animated_progress_imageview);
            mIndicatorImage.setImageResource(android.R.drawable.stat_sys_download);

            mSelectorOverlay = (FrameLayout) itemView.findViewById(R.id.grid_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.grid_selector_unselected);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getRecyclerView() != null) {
                        // Looked up on each tap because the holder may now show another row;
                        // NO_POSITION means the row is in flux and the tap is ignored.
                        int position = getRecyclerView().getChildAdapterPosition(view);
                        if (position != RecyclerView.NO_POSITION) {
                            if (mMultiSelectState.isEnabled()) {
                                mMultiSelectState.toggleSelection(position);
                            } else {
                                mGestureEventListener.onItemClick(view, position);
                            }

                            // Redraws only this cell so its selection overlay follows the toggle.
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getRecyclerView() != null) {
                        int position = getRecyclerView().getChildAdapterPosition(view);
                        if (position != RecyclerView.NO_POSITION) {
                            mGestureEventListener.onItemLongPress(view, position);
                        }
                    }
                    // Consumes the long press so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public void bindView(MediaCursorWrapper cursor, int position) {
            // Same status key as the list cell: the hash of the row's local URL.
            int trackingTag = cursor.getLocalUrl().hashCode();
            int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
            boolean isDownloadComplete = false;

            switch (status) {
                case Media.FileStatus.DOWNLOADING:
                    mIndicatorImage.setImageResource(R.drawable.stat_sys_download);
                    // Requires an animation-list drawable; setCallback lets the animation redraw
                    // the ImageView on each frame.
                    AnimationDrawable downDrawable = (AnimationDrawable) mIndicatorImage.getDrawable();
                    downDrawable.setCallback(mIndicatorImage);
                    downDrawable.setVisible(true, true);
                    downDrawable.start();
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.COMPLETE:
                    mIndicatorImage.setImageResource(R.drawable.ic_done_white_36dp);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    isDownloadComplete = true;
                    break;
                case Media.FileStatus.ERROR:
                    mIndicatorImage.setImageResource(android.R.drawable.stat_notify_error);
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.UPLOADING:
                    mIndicatorImage.setImageResource(R.drawable.stat_sys_upload);
                    AnimationDrawable upDrawable = (AnimationDrawable) mIndicatorImage.getDrawable();
                    upDrawable.setCallback(mIndicatorImage);
                    upDrawable.setVisible(true, true);
                    upDrawable.start();
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Recycled grid cells must hide the indicator when the row has no known
                    // status.
                    mIndicatorImageBackground.setVisibility(View.GONE);
                    mIndicatorImage.setVisibility(View.GONE);
                    break;
            }

            String thumbUrl = cursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver());
            //If the download has completed but the thumbnail was not found we ask for the item to be updated
            if ( isDownloadComplete &&  thumbUrl.equals("file://null")){
                EventBus.getInstance().post(new CursorItemUpdateEvent(position));
            }
            Picasso.with(DivXMobileApp.getContext())
                    .load(thumbUrl)
                    .placeholder(R.drawable.ic_video_60x60)
                    .fit()
                    .centerCrop()
                    .into(mThumbnail);
            mTitle.setText(cursor.getTitle());
            // The title and its background panel show or hide together, based on the preference
            // read when this holder was built.
            updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);

            mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ?
                                                  View.VISIBLE : View.GONE);
            // The overlay follows the selected positions; the unselected marker shows for every
            // cell while multi-select is on.
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ?
                                               View.VISIBLE : View.GONE);
        }
    }
}
