/*
 * Shows Google Drive File entries in a RecyclerView, as list or grid rows, backed by a SortedList.
 * Its comparator puts folders first, then orders by creation time or by title, according to the
 * sort flags kept by RecyclerAdapter. Because SortedList places items only when they are inserted,
 * sortByName and sortByDate snapshot the items, clear the list and add them back. The view holders
 * load icons or thumbnails with Picasso and draw selection marks from mMultiSelectState. A click
 * toggles the selection of a non-folder in multi-select mode and otherwise goes to the gesture
 * listener. The MultiSelect methods delegate to mMultiSelectState, and getPreviewText supplies the
 * fast-scroll label.
 */
package com.garlavo.divxmobile2016.storage.googledrive;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.MultiSelect;
import com.garlavo.divxmobile2016.common.view.RecyclerAdapter;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends RecyclerAdapter<FileAdapter.ViewHolder> implements MultiSelect {

    private static final String TAG = FileAdapter.class.getSimpleName();

    /**
     * The only store of items; a position is valid only until the next insert or removal, because
     * items are kept in comparator order.
     */
    private SortedList<File> mSortedList;
    private final RecyclerItemGestureListener.OnGestureEvent mGestureEventListener;

    public FileAdapter(RecyclerItemGestureListener.OnGestureEvent listener) {
        super();
        mGestureEventListener = listener;

        // The callback forwards every SortedList change to the matching RecyclerView notify call,
        // so rows animate in place without a full rebind.
        mSortedList = new SortedList<>(File.class, new SortedList.Callback<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Folders rank before files whatever the sort mode; within the same kind, titles
                // use String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha"
                // because 'Z' (90) is less than 'a' (97).
                if (GoogleDriveUtils.fileIsFolder(o1) && !GoogleDriveUtils.fileIsFolder(o2)) {
                    // folders sort before files
                    return -1;
                }
                else if (GoogleDriveUtils.fileIsFolder(o2) && !GoogleDriveUtils.fileIsFolder(o1)) {
                    return 1;
                }
                else if (isSortByDate()) {
                    if (isReverseSort()) {
                        // Reverse date order swaps the operands; getValue() gives the creation
                        // time in milliseconds since the epoch.
                        return Long.compare(o2.getCreatedDate().getValue(), o1.getCreatedDate().getValue());
                    }
                    return Long.compare(o1.getCreatedDate().getValue(), o2.getCreatedDate().getValue());
                }
                else if (isReverseSort()) {
                    return o2.getTitle().compareTo(o1.getTitle());
                }
                else {
                    return o1.getTitle().compareTo(o2.getTitle());
                }
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(File oldItem, File newItem) {
                // used by SortedList to determine whether an item's contents changed
                return oldItem.getTitle().equals(newItem.getTitle()) &&
                        GoogleDriveUtils.fileIsFolder(oldItem) == GoogleDriveUtils.fileIsFolder(newItem);
            }

            @Override
            public boolean areItemsTheSame(File item1, File item2) {
                // SortedList treats an added item as an update of an existing one only when
                // compare returns 0 and the ids match; two different files with the same title and
                // kind are both kept.
                return item1.getId().equals(item2.getId());
            }
        });
    }

    @Override
    protected ViewHolder createListViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_google_drive, parent, false);
        return new ListViewHolder(v);
    }

    @Override
    protected ViewHolder createGridViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gridview_item_google_drive, parent, false);
        return new GridViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mSortedList.size();
    }

    public File getItem(int position) {
        // Out-of-range positions return null instead of throwing, and getItemAt relies on this.
        if (position < 0 || position >= mSortedList.size()) {
            return null;
        }
        return mSortedList.get(position);
    }

    public void addItem(File file) {
        // SortedList inserts the item at its sorted position and reports it through onInserted.
        mSortedList.add(file);
    }

    public void addAll(List<File> files) {
        try {
            // addAll sorts the incoming batch and merges it in; any exception is logged and
            // swallowed, so the caller cannot tell whether the items were added.
            mSortedList.addAll(files);
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "addAll: caught exception: ", e );
        }
    }

    public void clear() {
        try {
            // Batching merges the removals into as few onRemoved calls as possible, and removing
            // from the end means no remaining item has to shift.
            mSortedList.beginBatchedUpdates();
            while (mSortedList.size() > 0) {
                mSortedList.removeItemAt(mSortedList.size()-1);
            }
            mSortedList.endBatchedUpdates();
        } catch (Exception e) {
            Log.e(TAG, "clear: caught exception: ", e );
        }
    }

    @Override
    public void sortByName(boolean reverse) {
        // Re-adding has to follow the super call, because the comparator checks isSortByDate() and
        // isReverseSort() on every insert and existing items are not re-sorted.
        super.sortByName(reverse);

        // Snapshot first, since clear() empties the only store of the items.
        ArrayList<File> fileList = getResourceList();

        clear();

        for (File f : fileList) {
            addItem(f);
        }

        notifyDataSetChanged();
    }

    @Override
    public void sortByDate(boolean reverse) {
        super.sortByDate(reverse);

        ArrayList<File> fileList = getResourceList();

        clear();

        for (File f : fileList) {
            addItem(f);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns a new ArrayList in current display order, so changes to it do not affect the
     * adapter; an empty adapter yields an empty list.
     */
    public ArrayList<File> getResourceList() {

        ArrayList<File> list;

        if (mSortedList.size() == 0) {
            list = new ArrayList<>();
        }
        else {
            list = new ArrayList<>(mSortedList.size());

            for (int i=0; i<mSortedList.size(); i++) {
                list.add(mSortedList.get(i));
            }
        }
        return list;
    }

    /**
     * Common base for both layouts, so the adapter can return either holder through the same type.
     */
    public abstract class ViewHolder extends RecyclerAdapter.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public abstract void bindView(int position);
    }

    public class ListViewHolder extends FileAdapter.ViewHolder {

        private ImageView mThumbnail;

        private final TextView mTitle;
        private final TextView mSubtitle;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public ListViewHolder(View itemView) {
            super(itemView);

            mThumbnail = (ImageView) itemView.findViewById(R.id.google_drive_thumbnail_imageview);
            mTitle = (TextView) itemView.findViewById(R.id.google_drive_title_textview);
            mSubtitle = (TextView) itemView.findViewById(R.id.google_drive_subtitle_textview);
            mSelectorOverlay = (FrameLayout) itemView.findViewById(R.id.list_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.list_selector_unselected);

            // getChildAdapterPosition returns NO_POSITION while the row is being removed or the
            // adapter has pending changes, and such clicks are ignored.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getRecyclerView() != null) {
                        int position = getRecyclerView().getChildAdapterPosition(v);

                        if (position != RecyclerView.NO_POSITION) {
                            if (mMultiSelectState.isEnabled()) {
                                // users shouldn't be able to "select" folders
                                if (!GoogleDriveUtils.fileIsFolder(getItem(position))) {
                                    mMultiSelectState.toggleSelection(position);
                                }
                            }
                            else {
                                mGestureEventListener.onItemClick(v, position);
                            }
                            // Rebinding the row makes the selection overlay match the toggled
                            // state; folders are rebound too, even though their selection does not
                            // change.
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getRecyclerView() != null) {
                        int position = getRecyclerView().getChildAdapterPosition(v);

                        if (position != RecyclerView.NO_POSITION) {
                            mGestureEventListener.onItemLongPress(v, position);
                        }
                    }
                    // Returning true consumes the long press, so no click is fired after it.
                    return true;
                }
            });

        }

        @Override
        public void bindView(int position) {
            File f = getItem(position);

            // Without a thumbnail link the icon follows the MIME type, checked in order video,
            // image, then folder; for example "video/mp4" gets the video icon, and anything
            // unmatched keeps the generic file icon.
            if (f.getThumbnailLink() == null) {
                // this is either a folder or file type that doesn't have a thumbnail link
                int resourceId = R.drawable.ic_insert_drive_file_blue_36dp;
                if (f.getMimeType().startsWith("video/")) {
                    resourceId = R.drawable.ic_video_60x60;
                } else if (f.getMimeType().startsWith("image/")) {
                    resourceId = R.drawable.ic_picture_60x60;
                } else if (GoogleDriveUtils.fileIsFolder(f)) {
                    resourceId = R.drawable.ic_folder_60x60;
                }
                Picasso.with(DivXMobileApp.getContext()).load(resourceId).placeholder(R.drawable.ic_picture_60x60).into(mThumbnail);

                // all items should be selectable except for folders
                if (resourceId != R.drawable.ic_folder_60x60) {
                    // The unselected marker shows in multi-select mode whether or not the row is
                    // selected; the overlay shows only for selected rows.
                    mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
                    mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ?
                            View.VISIBLE : View.GONE);
                }
                else {
                    mSelectorUnselected.setVisibility(View.GONE);
                    mSelectorOverlay.setVisibility(View.GONE);
                }
            }
            else {
                // Picasso shows the placeholder until the remote thumbnail loads, so a recycled
                // row does not keep showing the previous image.
                Picasso.with(DivXMobileApp.getContext()).load(f.getThumbnailLink())
                        .placeholder(R.drawable.ic_picture_60x60).into(mThumbnail);

                mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
            }

            mTitle.setText(f.getTitle());

            // getFileSize() is a Long that can be null; the subtitle is then cleared so a recycled
            // row does not keep an old size.
            if (f.getFileSize() != null) {
                mSubtitle.setText(Formatter.formatFileSize(DivXMobileApp.getContext(),
                        f.getFileSize()));
            }
            else {
                mSubtitle.setText("");
            }

            // Runs for every row, so the overlay set inside the branches above is always
            // overwritten from the selection state.
            mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    public class GridViewHolder extends FileAdapter.ViewHolder {

        private final ImageView mThumbnail;
        private final TextView mTitle;
        private final View mTitleBackgroundPanel;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        /**
         * Same click and long-press handling as ListViewHolder, bound to the grid layout's views.
         */
        public GridViewHolder(View itemView) {
            super(itemView);

            mThumbnail = (ImageView) itemView.findViewById(R.id.google_drive_gridview_thumbnail);
            mTitle = (TextView) itemView.findViewById(R.id.google_drive_gridview_title_textview);
            mTitleBackgroundPanel = itemView.findViewById(R.id.google_drive_gridview_title_background_panel);
            mSelectorOverlay = (FrameLayout) itemView.findViewById(R.id.grid_selector_overlay);
            mSelectorUnselected = (ImageView) itemView.findViewById(R.id.grid_selector_unselected);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getRecyclerView() != null) {
                        int position = getRecyclerView().getChildAdapterPosition(v);

                        if (position != RecyclerView.NO_POSITION) {
                            if (mMultiSelectState.isEnabled()) {
                                // users shouldn't be able to "select" folders
                                if (!GoogleDriveUtils.fileIsFolder(getItem(position))) {
                                    mMultiSelectState.toggleSelection(position);
                                }
                            }
                            else {
                                mGestureEventListener.onItemClick(v, position);
                            }
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getRecyclerView() != null) {
                        int position = getRecyclerView().getChildAdapterPosition(v);

                        if (position != RecyclerView.NO_POSITION) {
                            mGestureEventListener.onItemLongPress(v, position);
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public void bindView(int position) {
            File f = getItem(position);
            // The title is set before the branches, which only decide whether its panel is
            // visible.
            mTitle.setText(f.getTitle());

            // Folders hide the title background panel, while video, image and thumbnail rows pass
            // visibility to updateGridViewTitleVisibility; a generic file leaves the panel as the
            // recycled view had it.
            if (f.getThumbnailLink() == null) {
                int resourceId = R.drawable.ic_insert_drive_file_blue_36dp;
                if (f.getMimeType().startsWith("video/")) {
                    resourceId = R.drawable.ic_video_60x60;
                    updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);
                }
                else if (f.getMimeType().startsWith("image/")) {
                    resourceId = R.drawable.ic_picture_60x60;
                    updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);
                }
                else if (GoogleDriveUtils.fileIsFolder(f)) {
                    resourceId = R.drawable.ic_folder_60x60;
                    mTitleBackgroundPanel.setVisibility(View.GONE);
                }
                Picasso.with(DivXMobileApp.getContext()).load(resourceId).placeholder(R.drawable.ic_picture_60x60).into(mThumbnail);

                // all items should be selectable except for folders
                if (resourceId != R.drawable.ic_folder_60x60) {
                    mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
                    mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ?
                            View.VISIBLE : View.GONE);
                }
                else {
                    mSelectorUnselected.setVisibility(View.GONE);
                    mSelectorOverlay.setVisibility(View.GONE);
                }
            }
            else {
                Picasso.with(DivXMobileApp.getContext()).load(f.getThumbnailLink())
                        .placeholder(R.drawable.ic_picture_60x60).into(mThumbnail);
                // Rows with a remote thumbnail are always selectable, since the folder check runs
                // only on the no-thumbnail path.
                updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);

                mSelectorUnselected.setVisibility(mMultiSelectState.isEnabled() ? View.VISIBLE : View.GONE);
                mSelectorOverlay.setVisibility(mMultiSelectState.isSelected(position) ?
                        View.VISIBLE : View.GONE);
            }
        }
    }

    // just some hooks to interface methods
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
        // Positions refer to the current sorted order, so a re-sort or insert can make them point
        // at different files.
        return mMultiSelectState.getSelectedItems();
    }

    @Override
    public Object getItemAt(int position) {
        // Returns null for out-of-range positions through getItem.
        return getItem(position);
    }

    private Formatter mFormatter = new Formatter();

    @Override
    public String getPreviewText(int position) {
        // Builds the fast-scroll label: the creation month and year when sorting by date,
        // otherwise the first character of the title, so "Movie.avi" gives "M"; positions outside
        // the list return null.
        String previewText = null;

        if (position >= 0 && position < mSortedList.size()) {
            File f = mSortedList.get(position);

            if (f != null) {
                if (isSortByDate()) {
                    return mFastScrollFormatter.format(new Date(f.getCreatedDate().getValue()));
                }
                else {
                    return f.getTitle().substring(0, 1);
                }
            }
            else {
                // A null entry in the list yields the literal label "error" rather than null.
                previewText = "error";
            }
        }

        return previewText;
    }

    /**
     * Short month name and four-digit year in the default locale as it was when the adapter was
     * created.
     */
    private SimpleDateFormat mFastScrollFormatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
}
