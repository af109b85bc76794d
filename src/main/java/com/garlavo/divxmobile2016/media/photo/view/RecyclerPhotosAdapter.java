/*
 * Binds rows of a photo cursor to list or grid item views in a RecyclerView, showing each file's
 * transfer-status badge, a Picasso-loaded thumbnail, a title and multi-select markers. Both
 * holders read the file path from cursor column 1, hash it to look up a status from the app
 * singleton, and read the shared MultiSelectState on every bind. A tap either toggles selection
 * (while multi-select is enabled) or goes to the gesture listener, then asks for that position to
 * be rebound so its markers update. Long presses go to the listener whether or not multi-select is
 * on. The outer adapter exposes the selection state and maps positions to PhotoResource objects
 * for callers.
 */
package com.garlavo.divxmobile2016.media.photo.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.RecyclerCursorAdapter;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

/**
 * Both holder types are inner (non-static) classes so they can reach mMultiSelectState,
 * mGestureEventListener and notifyItemChanged on the enclosing adapter instance.
 */
public class RecyclerPhotosAdapter extends RecyclerCursorAdapter<RecyclerCursorAdapter.ViewHolder> implements MultiSelect {

    /**
     * List row layout: the file name is the title and the formatted file size is the subtitle.
     */
    public class ListViewHolder extends RecyclerCursorAdapter.ViewHolder {
        public final ImageView mAnimatedProgressBackground;
        public final ImageView mAnimatedProgress;
        public final ImageView mThumbnail;
        public final TextView mTitle;
        public final TextView mSubtitle;
        /**
         * The overlay marks a selected row; the unselected marker shows on every row while
         * multi-select mode is on.
         */
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public ListViewHolder(View itemView) {
            super(itemView);
            mAnimatedProgressBackground = (ImageView) itemView.findViewById(R.id.photo_animated_progress_background_imageview);
            mAnimatedProgress = (ImageView) itemView.findViewById(R.id.photo_animated_progress_imageview);
            mThumbnail = (ImageView) itemView.findViewById(R.id.photo_thumbnail_imageview);
            mTitle = (TextView) itemView.findViewById(R.id.photo_title_textview);
            mSubtitle = (TextView) itemView.findViewById(R.id.photo_subtitle_textview);
            mSelectorOverlay = (FrameLayout) itemView.findViewById(R.id.list_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.list_selector_unselected);
            // To mirror GridViewHolder logic
            // Attach item click listener to itemView
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the adapter is not attached to a RecyclerView, the tap is ignored.
                    if (getRecyclerView() != null) {
                        // The position is looked up at tap time rather than stored at bind time
                        // because the holder is reused for other positions; -1 means the view no
                        // longer maps to an adapter item, so nothing is done.
                        int index = getRecyclerView().getChildAdapterPosition(view);
                        if (index != -1) {
                            if (mMultiSelectState.isEnabled()) {
                                mMultiSelectState.toggleSelection(index);
                            } else {
                                mGestureEventListener.onItemClick(view, index);
                            }
                            // Rebinding this position runs bindView again, so the selection
                            // overlay reflects the toggled state.
                            notifyItemChanged(index);
                        }
                    }
                }
            });
            // Mirror GridViewHolder logic
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getRecyclerView() != null) {
                        int index = getRecyclerView().getChildAdapterPosition(view);
                        if (index != -1) {
                            mGestureEventListener.onItemLongPress(view, index);
                        }
                    }
                    // Returning true consumes the long press, so a click is not also delivered for
                    // the same touch.
                    return true;
                }
            });
        }

        @Override
        public void bindView(Cursor cursor, int position) {
            // Column 1 holds the file path; its String hash is the key for the status lookup, so
            // the same path gives the same key on every rebind.
            String fileUrl = cursor.getString(1);
            int trackingTag = fileUrl.hashCode();
            int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
            // Each branch sets both the icon and the visibility because the holder is recycled;
            // the default branch hides both so a badge from a previous row does not linger.
            switch (status) {
                case Media.FileStatus.COMPLETE:
                    mAnimatedProgress.setImageResource(R.drawable.ic_done_white_36dp);
                    mAnimatedProgress.setVisibility(View.VISIBLE);
                    mAnimatedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.ERROR:
                    mAnimatedProgress.setImageResource(android.R.drawable.stat_notify_error);
                    mAnimatedProgress.setVisibility(View.VISIBLE);
                    mAnimatedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.UPLOADING:
                    mAnimatedProgress.setImageResource(R.drawable.stat_sys_upload);
                    // The upload icon is cast to an AnimationDrawable and started so the badge
                    // animates; setCallback links redraws to the ImageView, and setVisible(true,
                    // true) restarts it from the first frame on every bind.
                    AnimationDrawable drawable = (AnimationDrawable) mAnimatedProgress.getDrawable();
                    drawable.setCallback(mAnimatedProgress);
                    drawable.setVisible(true, true);
                    drawable.start();
                    mAnimatedProgress.setVisibility(View.VISIBLE);
                    mAnimatedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                default:
                    mAnimatedProgress.setVisibility(View.GONE);
                    mAnimatedProgressBackground.setVisibility(View.GONE);
                    break;
            }
            // Title list view
            Uri imageUri = Uri.parse(cursor.getString(1));
            mTitle.setText(imageUri.getLastPathSegment());
            // Column 3 is treated as a size in bytes and formatted into a readable size in
            // kilobytes or megabytes for the subtitle.
            mSubtitle.setText(Formatter.formatFileSize(DivXMobileApp.getContext(), cursor.getLong(3)));
            PhotoResource photoResource = MediaUtil.photoResourceFromCursor(cursor);
            // The tag is set even when the resource is null, so a recycled row does not keep the
            // previous row's resource.
            mThumbnail.setTag(photoResource);
            if (photoResource != null) {
                Picasso.with(getContext()).load("file://" + photoResource.getThumbUrl()).fit().centerCrop()
                        .placeholder(R.drawable.ic_picture_60x60)
                        .into(mThumbnail);
            } else {
                // Without a resource the row falls back to the generic picture icon.
                Picasso.with(getContext()).load(R.drawable.ic_picture_60x60).fit().centerCrop()
                        .into(mThumbnail);
            }
            // Show multi-select state
            mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Grid cell layout: the thumbnail fills the cell and the title sits on a background panel.
     */
    public class GridViewHolder extends RecyclerCursorAdapter.ViewHolder {
        public final ImageView mAnimatedProgressBackground;
        public final ImageView mAnimatedProgress;
        public final ImageView mThumbnail;
        /**
         * Background behind the title; passed with the title to updateGridViewTitleVisibility.
         */
        public final View mTitleBackgroundPanel;
        public final TextView mTitle;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public GridViewHolder(View itemView) {
            super(itemView);
            mAnimatedProgressBackground = (ImageView) itemView.findViewById(R.id.photo_animated_progress_background_imageview);
            mAnimatedProgress = (ImageView) itemView.findViewById(R.id.photo_animated_progress_imageview);
            mThumbnail = (ImageView) itemView.findViewById(R.id.photo_thumbnail_imageview);
            mTitleBackgroundPanel = itemView.findViewById(R.id.photos_gridview_title_background_panel);
            mTitle = (TextView) itemView.findViewById(R.id.photos_gridview_title_textview);
            mSelectorOverlay = (FrameLayout) itemView.findViewById(R.id.grid_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.grid_selector_unselected);
            // Attach item click listener to itemView
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getRecyclerView() != null) {
                        int index = getRecyclerView().getChildAdapterPosition(view);
                        if (index != -1) {
                            if (mMultiSelectState.isEnabled()) {
                                mMultiSelectState.toggleSelection(index);
                            } else {
                                mGestureEventListener.onItemClick(view, index);
                            }
                            notifyItemChanged(index);
                        }
                    }
                }
            });
            // Attach long-press listener
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getRecyclerView() != null) {
                        int index = getRecyclerView().getChildAdapterPosition(view);
                        if (index != -1) {
                            mGestureEventListener.onItemLongPress(view, index);
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public void bindView(Cursor cursor, int position) {
            // Same status lookup as the list holder: the hash of the column 1 path is the key.
            String fileUrl = cursor.getString(1);
            int trackingTag = fileUrl.hashCode();
            int status = DivXMobileApp.getInstance().getFileStatus(trackingTag);
            switch (status) {
                case Media.FileStatus.COMPLETE:
                    mAnimatedProgress.setImageResource(R.drawable.ic_done_white_36dp);
                    mAnimatedProgress.setVisibility(View.VISIBLE);
                    mAnimatedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.ERROR:
                    mAnimatedProgress.setImageResource(android.R.drawable.stat_notify_error);
                    mAnimatedProgress.setVisibility(View.VISIBLE);
                    mAnimatedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.UPLOADING:
                    mAnimatedProgress.setImageResource(R.drawable.stat_sys_upload);
                    AnimationDrawable drawable = (AnimationDrawable) mAnimatedProgress.getDrawable();
                    drawable.setCallback(mAnimatedProgress);
                    drawable.setVisible(true, true);
                    drawable.start();
                    mAnimatedProgress.setVisibility(View.VISIBLE);
                    mAnimatedProgressBackground.setVisibility(View.VISIBLE);
                    break;
                default:
                    mAnimatedProgress.setVisibility(View.GONE);
                    mAnimatedProgressBackground.setVisibility(View.GONE);
                    break;
            }
            // Title grid view
            PhotoResource photoResource = MediaUtil.photoResourceFromCursor(cursor);
            mThumbnail.setTag(photoResource);
            // Unlike the list holder, the grid title comes from the resource, and a null resource
            // shows a broken-image icon with the title "Error".
            if (photoResource != null) {
                Picasso.with(getContext()).load("file://" + photoResource.getThumbUrl()).fit().centerCrop()
                        .placeholder(R.drawable.ic_picture_60x60)
                        .into(mThumbnail);
                mTitle.setText(photoResource.getTitle());
            } else {
                Picasso.with(getContext()).load(R.drawable.ic_broken_image_white_36dp).fit().centerCrop()
                        .into(mThumbnail);
                mTitle.setText("Error");
            }
            // Ensure proper title view visibility if grid view
            updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);
            // Show multi-select state
            mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
            // The overlay is driven by the bind position, which matches the index toggled in the
            // click listener.
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One selection state shared by every holder and exposed through the MultiSelect methods
     * below; toggles are by adapter position.
     */
    protected MultiSelectState mMultiSelectState = new MultiSelectState();

    /**
     * Receives taps outside multi-select mode and all long presses, with the view and its adapter
     * position.
     */
    private final RecyclerItemGestureListener.OnGestureEvent mGestureEventListener;

    public RecyclerPhotosAdapter(Context context, RecyclerItemGestureListener.OnGestureEvent listener) {
        // No initial cursor and no flags
        super(context, null, 0);
        mGestureEventListener = listener;
    }


    @Override
    protected ViewHolder createListViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the view itself; parent is passed
        // only for its layout parameters.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_photo, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    protected ViewHolder createGridViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gridview_item_photo, parent, false);
        return new GridViewHolder(view);
    }

    /**
     * Text for the given position: a formatted date when sorted by date, otherwise the first
     * character of the title, e.g. "Beach" gives "B".
     */
    @Override
    public String getPreviewText(int position) {
        String s;
        if (isSortByDate()) {
            // The date is read from the cursor of the wrapped mCursorAdapter at the given
            // position, as milliseconds since 1970.
            long dateInMillisSince1970 = Util.getDateFromCursor(mCursorAdapter.getCursor(), position);
            s = getFormatter().format(new Date(dateInMillisSince1970));
        } else {
            String title = Util.getTitleFromCursor(mCursorAdapter.getCursor(), position);
            s = title.substring(0, 1);
        }
        return s;
    }

    /**
     * Reports whether taps currently toggle selection instead of going to the gesture listener.
     */
    public boolean isMultiSelectEnabled() {
        return mMultiSelectState.isEnabled();
    }

    /**
     * Only changes the state; rows already on screen show the new mode when they are rebound.
     */
    public void setMultiSelectEnabled(boolean enable) {
        mMultiSelectState.setEnabled(enable);
    }

    /**
     * Clears selected positions in the shared state; visible overlays change when rows are
     * rebound.
     */
    public void clearSelections() {
        mMultiSelectState.clearSelections();
    }

    public int getSelectedItemCount() {
        return mMultiSelectState.getSelectedItemCount();
    }

    /**
     * Positions are returned as kept by MultiSelectState, in adapter positions.
     */
    public List<Integer> getSelectedItemPositions() {
        return mMultiSelectState.getSelectedItems();
    }

    @Override
    public Object getItemAt(int position) {
        Object o = null;
        try {
            Cursor elementInCursorAt = (Cursor) mCursorAdapter.getItem(position);
            if (elementInCursorAt != null) {
                o = MediaUtil.photoResourceFromCursor(elementInCursorAt);
            }
        } catch (IndexOutOfBoundsException ex) {
            // An out-of-range position is logged and turns into a null return instead of an
            // exception.
            Log.e(getClass().getSimpleName(), "caught excpetion: ", ex);
        }
        return o;
    }
}
