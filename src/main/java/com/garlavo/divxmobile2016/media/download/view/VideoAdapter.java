/*
 * Backs a downloads RecyclerView that shows each media resource as a list row or a grid tile,
 * keeping the items in a SortedList whose callback forwards every insert, remove, move and change
 * to the adapter's notify methods. The sort mode (name or date, normal or reversed) comes from the
 * base adapter and is read on each comparison, so a new order takes effect only through sortByName
 * or sortByDate, which empty and refill the list. Holders fetch their item by position at bind
 * time. They show a status badge looked up from the app by the hash of the local URL, load a
 * thumbnail with Picasso, and reflect the shared multi-select state. A tap toggles selection while
 * multi-select is on and otherwise goes to the gesture listener.
 */
package com.garlavo.divxmobile2016.media.download.view;

import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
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
import com.garlavo.divxmobile2016.common.view.RecyclerAdapter;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The adapter associated with the downloads recyclerview.
 */
public class VideoAdapter extends RecyclerAdapter<VideoAdapter.ViewHolder> implements MultiSelect {
    private static final String TAG = VideoAdapter.class.getSimpleName();
    /**
     * The only store of items; every position used by this adapter, its holders and the selection
     * state indexes into this list's current order.
     */
    private SortedList<MediaResource> mSortedList;
    /**
     * Month abbreviation plus four-digit year in the device locale, used only for the fast-scroll
     * preview text while sorting by date.
     */
    private SimpleDateFormat mFormatter;
    /**
     * Receives taps when multi-select is off, and every long press regardless of mode.
     */
    private final RecyclerItemGestureListener.OnGestureEvent mGestureEventListener;

    public VideoAdapter(RecyclerItemGestureListener.OnGestureEvent gestureEventListener) {
        mGestureEventListener = gestureEventListener;
        // The callback is an inner class, so it can read this adapter's sort flags and send its
        // notifications.
        mSortedList = new SortedList<>(MediaResource.class, new SortedListCallback());
        mFormatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    }

    @Override
    protected ViewHolder createListViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // passed only so the layout params resolve.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_downloads,
                parent, false);
        return new ListViewHolder(v);
    }

    @Override
    protected ViewHolder createGridViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item_downloads,
                parent, false);
        return new GridViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mSortedList.size();
    }

    public MediaResource getItem(int position) {
        // Out-of-range positions, such as -1 (RecyclerView.NO_POSITION) or size itself, yield null
        // instead of throwing.
        if (position >= 0 && position < mSortedList.size()) {
            return mSortedList.get(position);
        }

        return null;
    }

    public void addItem(MediaResource item) {
        // SortedList places the item by compare; an existing entry that compares equal and has the
        // same local URL is replaced rather than duplicated.
        mSortedList.add(item);
    }

    public void removeItem(MediaResource item) {
        // Located through compare and areItemsTheSame; an item that is not present leaves the list
        // unchanged.
        mSortedList.remove(item);
    }

    public void clear() {
        // Remove from the end inside a single batch.
        mSortedList.beginBatchedUpdates();
        while (mSortedList.size() > 0) {
            mSortedList.removeItemAt(mSortedList.size() - 1);
        }
        mSortedList.endBatchedUpdates();
    }

    @Override
    public void sortByName(boolean reverse) {
        // The super call updates the flags that SortedListCallback.compare reads, so it must run
        // before the items are re-inserted.
        super.sortByName(reverse);

        // Re-add every item so the list is sorted in the new order.
        ArrayList<MediaResource> resources = getResourceList();
        // Once clear runs, resources holds the only copy of the items; each addItem then inserts
        // by the comparator that now uses the new order.
        clear();
        for (MediaResource resource : resources) {
            addItem(resource);
        }
        // Rebinds every visible holder in addition to the range notifications the callback already
        // sent during clear and the re-adds.
        notifyDataSetChanged();
    }

    @Override
    public void sortByDate(boolean reverse) {
        // Same refill sequence as sortByName, with the flags now set for date ordering.
        super.sortByDate(reverse);

        // Re-add every item so the list is sorted in the new order.
        ArrayList<MediaResource> resources = getResourceList();
        clear();
        for (MediaResource resource : resources) {
            addItem(resource);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a new list in the current sorted order; changing it does not touch the adapter, and
     * an empty adapter gives an empty list rather than null.
     */
    public ArrayList<MediaResource> getResourceList() {
        ArrayList<MediaResource> list;
        if (mSortedList.size() == 0) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>(mSortedList.size());
            for (int i = 0; i < mSortedList.size(); ++i) {
                list.add(mSortedList.get(i));
            }
        }
        return list;
    }

    @Override
    public String getPreviewText(int position) {
        // The cast assumes every item is a VideoResource; any other MediaResource type throws
        // ClassCastException here.
        VideoResource res = (VideoResource) mSortedList.get(position);
        if (res != null) {
            if (isSortByDate()) {
                // Formats the modification time, read as epoch milliseconds by Date, into the
                // month-year label.
                return mFormatter.format(new Date(res.getDateModified()));
            } else {
                // In name mode the preview is the title's first character, so an empty title
                // throws StringIndexOutOfBoundsException.
                return res.getTitle().substring(0, 1);
            }
        }

        return "error";
    }

    @Override
    public boolean isMultiSelectEnabled() {
        // The multi-select methods delegate to the base adapter's state, which stores selections
        // as positions; after a re-sort a selected position refers to whichever item now sits
        // there.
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

    @Override
    public Object getItemAt(int position) {
        // Unlike getItem, this relies on SortedList throwing for a bad index; the exception is
        // logged and null is returned.
        Object itemAt = null;
        try {
            itemAt = mSortedList.get(position);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "caught excpetion: ", e);
        }
        return itemAt;
    }

    /**
     * Common base for both layouts, so the base adapter can create either one and bind it by
     * position.
     */
    public abstract class ViewHolder extends RecyclerAdapter.ViewHolder {
        private int mTitleVisibility;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public abstract void bindView(int position);
    }

    public class ListViewHolder extends ViewHolder {
        private final ImageView mThumbnail;
        private final TextView mTitle;
        private final TextView mSubtitle;
        /**
         * The badge background and the status icon are shown or hidden as a pair in bindView.
         */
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
            // A starting icon set before any bind; bindView replaces it for every non-default
            // status.
            mIndicatorImage.setImageResource(android.R.drawable.stat_sys_download);
            mSelectorOverlay = (FrameLayout) itemView.findViewById(R.id.list_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.list_selector_unselected);
            // The position is resolved at click time rather than stored, because holders are
            // recycled and items move as the sorted list changes.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getRecyclerView() != null) {
                        int itemPosition = getRecyclerView().getChildAdapterPosition(v);
                        // NO_POSITION occurs while the view is being removed or a layout pass is
                        // pending, and the tap is then ignored.
                        if (itemPosition != RecyclerView.NO_POSITION) {
                            if (mMultiSelectState.isEnabled()) {
                                mMultiSelectState.toggleSelection(itemPosition);
                            } else {
                                mGestureEventListener.onItemClick(v, itemPosition);
                            }
                            // Rebinding the row in both modes refreshes its selection overlay and
                            // selector marker.
                            notifyItemChanged(itemPosition);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getRecyclerView() != null) {
                        int itemPosition = getRecyclerView().getChildAdapterPosition(v);
                        if (itemPosition != RecyclerView.NO_POSITION) {
                            // Long presses go to the listener even in multi-select mode. Returning
                            // true consumes the event, so no click follows.
                            mGestureEventListener.onItemLongPress(v, itemPosition);
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public void bindView(int position) {
            MediaResource resource = mSortedList.get(position);
            String videoLocalUrl = resource.getLocalUrl();
            // Check what the status is of the download.
            int fileStatus = DivXMobileApp.getInstance().getFileStatus(videoLocalUrl.hashCode());
            switch (fileStatus) {
                case Media.FileStatus.DOWNLOADING:
                    mIndicatorImage.setImageResource(R.drawable.stat_sys_download);
                    // The cast requires the new drawable to be an AnimationDrawable. setCallback
                    // lets its frames redraw the image view, and setVisible(true, true) restarts
                    // it from the first frame before start runs it.
                    AnimationDrawable downloadingAnim = (AnimationDrawable) mIndicatorImage.getDrawable();
                    downloadingAnim.setCallback(mIndicatorImage);
                    downloadingAnim.setVisible(true, true);
                    downloadingAnim.start();
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.UPLOADING:
                    mIndicatorImage.setImageResource(R.drawable.stat_sys_upload);
                    AnimationDrawable uploadingAnim = (AnimationDrawable) mIndicatorImage.getDrawable();
                    uploadingAnim.setCallback(mIndicatorImage);
                    uploadingAnim.setVisible(true, true);
                    uploadingAnim.start();
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                // The error and complete states use static icons, so no animation is started.
                case Media.FileStatus.ERROR:
                    mIndicatorImage.setImageResource(android.R.drawable.stat_notify_error);
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.COMPLETE:
                    mIndicatorImage.setImageResource(R.drawable.ic_done_white_36dp);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Hiding both views is needed because a recycled holder may still show a badge
                    // from its previous item.
                    mIndicatorImageBackground.setVisibility(View.GONE);
                    mIndicatorImage.setVisibility(View.GONE);
                    break;
            }

            String thumbnailUrl = ThumbManager.getThumbnailUrlForVideo(resource);
            // The placeholder shows until the thumbnail loads, and fit plus centerCrop scale it to
            // the view bounds. Picasso cancels any earlier request into the same ImageView, so a
            // recycled row does not receive its previous item's image.
            Picasso.with(DivXMobileApp.getContext()).load(thumbnailUrl).placeholder(R.drawable.ic_video_60x60).fit().centerCrop().into(mThumbnail);
            Uri videoLocalUri = Uri.parse(videoLocalUrl);
            mTitle.setText(videoLocalUri.getLastPathSegment());

            long bytes = resource.getSize();
            String fileSize = "";
            // A size of zero leaves the size part blank rather than showing a zero-byte figure.
            if (0 != bytes) {
                fileSize = android.text.format.Formatter.formatFileSize(DivXMobileApp.getContext(), bytes);
            }
            String duration = resource.getDuration();
            if (null != duration && !duration.isEmpty()) {
                // The duration is stored as a numeric string; non-numeric text makes Long.valueOf
                // throw NumberFormatException.
                duration = MediaUtil.formatTime(Long.valueOf(duration));
            } else {
                duration = "";
            }
            // The comma is added only when a duration exists. Size plus duration gives "size,
            // duration", size alone gives just the size, and neither gives an empty subtitle.
            String durationText = !duration.isEmpty() ? ", " + duration: "";
            mSubtitle.setText(String.format("%s%s", fileSize, durationText));
            // The unselected marker appears on every row while multi-select is on, and the overlay
            // only on selected positions; both are set on each bind so recycled rows reset.
            mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * Binds like the list row, except that the title comes from getTitle and sits on a background
     * panel.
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
                public void onClick(View v) {
                    if (getRecyclerView() != null) {
                        int itemPosition = getRecyclerView().getChildAdapterPosition(v);
                        if (itemPosition != RecyclerView.NO_POSITION) {
                            if (mMultiSelectState.isEnabled()) {
                                mMultiSelectState.toggleSelection(itemPosition);
                            } else {
                                mGestureEventListener.onItemClick(v, itemPosition);
                            }
                            notifyItemChanged(itemPosition);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getRecyclerView() != null) {
                        int itemPosition = getRecyclerView().getChildAdapterPosition(v);
                        if (itemPosition != RecyclerView.NO_POSITION) {
                            mGestureEventListener.onItemLongPress(v, itemPosition);
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public void bindView(int position) {
            MediaResource resource = mSortedList.get(position);
            String videoLocalUrl = resource.getLocalUrl();
            // Check what the status is of the download.
            int fileStatus = DivXMobileApp.getInstance().getFileStatus(videoLocalUrl.hashCode());
            switch (fileStatus) {
                case Media.FileStatus.DOWNLOADING:
                    mIndicatorImage.setImageResource(R.drawable.stat_sys_download);
                    AnimationDrawable downloadingAnim = (AnimationDrawable) mIndicatorImage.getDrawable();
                    downloadingAnim.setCallback(mIndicatorImage);
                    downloadingAnim.setVisible(true, true);
                    downloadingAnim.start();
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.UPLOADING:
                    mIndicatorImage.setImageResource(R.drawable.stat_sys_upload);
                    AnimationDrawable uploadingAnim = (AnimationDrawable) mIndicatorImage.getDrawable();
                    uploadingAnim.setCallback(mIndicatorImage);
                    uploadingAnim.setVisible(true, true);
                    uploadingAnim.start();
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.ERROR:
                    mIndicatorImage.setImageResource(android.R.drawable.stat_notify_error);
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    break;
                case Media.FileStatus.COMPLETE:
                    mIndicatorImage.setImageResource(R.drawable.ic_done_white_36dp);
                    mIndicatorImage.setVisibility(View.VISIBLE);
                    mIndicatorImageBackground.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Resets the badge for recycled tiles whose previous item had a status.
                    mIndicatorImageBackground.setVisibility(View.GONE);
                    mIndicatorImage.setVisibility(View.GONE);
                    break;
            }

            String thumbnailUrl = ThumbManager.getThumbnailUrlForVideo(resource);
            // Same Picasso request as the list row, so stale thumbnails are cancelled on reuse.
            Picasso.with(DivXMobileApp.getContext()).load(thumbnailUrl).placeholder(R.drawable.ic_video_60x60).fit().centerCrop().into(mThumbnail);
            mTitle.setText(resource.getTitle());
            // Runs after the title text is set, passing both the title and its background panel.
            updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);
            // Selection visuals are reapplied on each bind, as in the list row.
            mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * Bridges SortedList to this adapter: it orders items by the current sort flags and turns each
     * structural change into a RecyclerView notification.
     */
    private class SortedListCallback extends SortedList.Callback<MediaResource> {

        @Override
        public int compare(MediaResource o1, MediaResource o2) {
            // The flags are read on every comparison, so changing them without re-inserting leaves
            // the existing order in place while new inserts use the new order.
            if (isSortByDate()) {
                // Reversing swaps the operands instead of negating the result. Dates compare as
                // longs, so equal modification times count as equal.
                return isReverseSort() ?
                        Long.compare(o2.getDateModified(), o1.getDateModified()) :
                        Long.compare(o1.getDateModified(), o2.getDateModified());
            } else {
                // String.compareTo is case-sensitive, so "Zoo" sorts before "apple" in normal
                // order.
                return isReverseSort() ?
                        o2.getTitle().compareTo(o1.getTitle()) :
                        o1.getTitle().compareTo(o2.getTitle());
            }
        }

        @Override
        public void onInserted(int position, int count) {
            // Inside a batched update, SortedList merges these calls before they reach the
            // adapter.
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            // Called once for each removeItemAt in clear, or once for a merged range when batched.
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            // Fires when an updated item's new sort key moves it to another position.
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            // Fires only when areContentsTheSame reports a difference for an item that matched by
            // identity.
            notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(MediaResource oldItem,
                                          MediaResource newItem) {
            // Only the title is compared, so a replacement with the same title but a different
            // size, duration or status triggers no rebind.
            return oldItem.getTitle().equals(newItem.getTitle());
        }

        @Override
        public boolean areItemsTheSame(MediaResource item1,
                                       MediaResource item2) {
            // Identity is the local URL. An item with a null URL never matches anything, so it can
            // be added repeatedly and cannot be replaced.
            return (null != item1.getLocalUrl()) &&
                   (null != item2.getLocalUrl()) &&
                   item1.getLocalUrl().equals(item2.getLocalUrl());
        }
    }

}
