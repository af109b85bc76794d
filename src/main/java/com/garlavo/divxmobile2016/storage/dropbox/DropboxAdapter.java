/*
 * Backs a RecyclerView that shows Dropbox folders and files as list or grid rows, with a
 * multi-select mode. Items are kept in a SortedList. Its comparator puts folders first, then
 * orders by title or by modification date, ascending or reversed, using sort flags kept by the
 * base adapter. The list's callbacks pass each insert, removal, move and change on to the matching
 * RecyclerView notification. Changing the flags does not reorder items already stored, so
 * sortByName and sortByDate copy, clear and re-add every item. Both holder types bind one item by
 * position, load thumbnails through Picasso, and send taps either to the inherited selection state
 * or to the gesture listener given to the constructor.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.DbxFiles;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.MultiSelect;
import com.garlavo.divxmobile2016.common.view.RecyclerAdapter;
import com.garlavo.divxmobile2016.media.util.RecyclerItemGestureListener;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements MultiSelect by delegating to the inherited mMultiSelectState, so selections are
 * recorded as positions in the sorted list.
 */
public class DropboxAdapter extends RecyclerAdapter<DropboxAdapter.ViewHolder>
    implements MultiSelect
{
    private static final String TAG = DropboxAdapter.class.getSimpleName();

    // -------------------------------
    // Adapter used to display Dropbox files and folders
    // -------------------------------

    public abstract class ViewHolder extends RecyclerAdapter.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindView(int position);
    }

    // -------------------------------
    // Internal Sorted List
    // -------------------------------
    private SortedList<DropboxListItem> mSortedList;
    /**
     * Shared by every ListViewHolder and GridViewHolder; receives clicks when multi-select is off
     * and every long press.
     */
    private final RecyclerItemGestureListener.OnGestureEvent mGestureEventListener;

    /**
     * Built once and reused by getPreviewText. It formats with the device's default locale,
     * showing an abbreviated month and a four-digit year.
     */
    private SimpleDateFormat mFormatter;

    public DropboxAdapter(final RecyclerItemGestureListener.OnGestureEvent gestureEventListener)
    {
        mGestureEventListener = gestureEventListener;

        // SortedList places each item only when it is added, comparing it with the items already
        // stored, so the ordering rules here apply at insertion time.
        mSortedList = new SortedList<>(DropboxListItem.class, new SortedList.Callback<DropboxListItem>()
        {
            @Override
            public int compare(DropboxListItem r1, DropboxListItem r2)
            {
                // Always put the folder before the file
                if (r1.isDirectory() && !r2.isDirectory())
                    return -1;
                else if (r2.isDirectory() && !r1.isDirectory())
                    return 1;
                // isSortByDate and isReverseSort are read on every comparison. Flipping them alone
                // leaves stored items where they are. In ascending date mode an item modified
                // earlier gets a smaller timestamp and sorts first; reverse mode swaps the
                // arguments so the newest comes first.
                if (isSortByDate())
                {
                    if (isReverseSort())
                        return Long.compare(r2.getDateModified(), r1.getDateModified());
                    else
                        return Long.compare(r1.getDateModified(), r2.getDateModified());
                }
                else
                {
                    // String.compareTo compares character codes, so it is case-sensitive: "Zoo"
                    // sorts before "apple" in ascending order because uppercase letters have lower
                    // codes.
                    if (isReverseSort())
                        return r2.getTitle().compareTo(r1.getTitle());
                    else
                        return r1.getTitle().compareTo(r2.getTitle());
                }
            }

            // Each SortedList change is mirrored by the matching RecyclerView notification, so
            // rows animate without a full rebind.
            @Override
            public void onInserted(int position, int count)
            {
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

            // Only the title and the folder flag are compared. A renamed item counts as different
            // content, while a size or date change does not.
            @Override
            public boolean areContentsTheSame(DropboxListItem oldItem, DropboxListItem newItem)
            {
                return (oldItem.getTitle().equals(newItem.getTitle())) && (oldItem.isDirectory() == newItem.isDirectory());
            }

            // Identity reuses the content test. When an added item compares equal to a stored one
            // and this returns true, SortedList updates that entry in place instead of adding a
            // second row.
            @Override
            public boolean areItemsTheSame(DropboxListItem item1, DropboxListItem item2) {
                return areContentsTheSame(item1, item2);
            }
        });

        // Created after the list, but getPreviewText is its only user and is called only after
        // construction.
        mFormatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    }

    @Override
    public int getItemCount()
    {
        return mSortedList.size();
    }

    /**
     * Returns null for any position outside 0..size-1 instead of throwing, so callers must handle
     * null.
     */
    public DropboxListItem getItem(int position)
    {
        if (position >= 0 && position < mSortedList.size())
            return mSortedList.get(position);
        return null;
    }

    public void addItem(DropboxListItem item)
    {
        mSortedList.add(item);
    }

    public void clear()
    {
        // Batching lets SortedList merge the consecutive removals into fewer onRemoved callbacks,
        // and so fewer RecyclerView notifications.
        mSortedList.beginBatchedUpdates();

        // Removing from the end each time means no remaining item has to shift. For three items
        // the indices removed are 2, 1, 0.
        while (mSortedList.size() > 0)
        {
            mSortedList.removeItemAt(mSortedList.size() - 1);
        }

        mSortedList.endBatchedUpdates();
    }

    public void sortByName(boolean sortReverse)
    {
        // The base call updates the flags that compare reads. It must run before the items are
        // re-added, or they would be placed using the old order.
        super.sortByName(sortReverse);

        // Taken before clear(), because clear empties the SortedList this snapshot is copied from.
        ArrayList<DropboxListItem> resources = getResourceList();

        // Re-add every item so the list is sorted again with the new order
        clear();
        for (DropboxListItem resource : resources)
        {
            addItem(resource);
        }

        // Rebinds every visible row after the removals and insertions have already been announced
        // one by one.
        notifyDataSetChanged();
    }

    public void sortByDate(boolean sortReverse)
    {
        // Same sequence as sortByName: set the flags first, then copy, clear and re-insert so the
        // date comparator places every item.
        super.sortByDate(sortReverse);

        ArrayList<DropboxListItem> resources = getResourceList();

        // Re-add every item so the list is sorted again with the new order
        clear();
        for (DropboxListItem resource : resources)
        {
            addItem(resource);
        }

        notifyDataSetChanged();
    }

    public ArrayList<DropboxListItem> getResourceList()
    {
        ArrayList<DropboxListItem> list;
        // Returns a new, independent ArrayList in both cases, so callers can keep it while the
        // SortedList changes.
        if (mSortedList.size() == 0)
        {
            list = new ArrayList<DropboxListItem>();
        }
        else
        {
            // Pre-sized to the current count. Items are copied in sorted order, from index 0
            // upward.
            list = new ArrayList<>(mSortedList.size());
            for (int index = 0; index < mSortedList.size(); index++)
                list.add(mSortedList.get(index));
        }
        return list;
    }

    protected DropboxAdapter.ViewHolder createListViewHolder(ViewGroup parent)
    {
        // attachToRoot is false because RecyclerView attaches holder views itself; the parent is
        // passed only so the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_dropbox, parent, false);
        return new ListViewHolder(view);
    }

    protected DropboxAdapter.ViewHolder createGridViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gridview_item_dropbox, parent, false);
        return new GridViewHolder(view);
    }

    /**
     * Produces a short label for a position, following the active sort mode. Out-of-range
     * positions give null.
     */
    public String getPreviewText(int position)
    {
        String text = null;
        if (position >= 0 && position < mSortedList.size())
        {
            DropboxListItem resource = mSortedList.get(position);
            if (resource != null)
            {
                if (isSortByDate())
                {
                    // getDateModified is passed to Date(long), so it is read as milliseconds since
                    // the epoch and shown as month and year.
                    text = mFormatter.format(new Date(resource.getDateModified()));
                }
                else
                {
                    // Name mode shows only the first character of the title, for example "M" for
                    // "Movies".
                    text = resource.getTitle().substring(0, 1);
                }
            }
            else
            {
                // A null entry at a valid position yields the literal label "error" instead of
                // null.
                text = "error";
            }
        }
        return text;
    }

    // -------------------------------
    // Recyclerview ViewHolders
    // -------------------------------
    public class ListViewHolder extends ViewHolder
    {
        /**
         * View references are looked up once per holder and reused each time RecyclerView rebinds
         * it to another item.
         */
        private final ImageView mThumbnail;
        private final TextView mTitle;
        private final TextView mSubtitle;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public ListViewHolder(View itemView)
        {
            super(itemView);

            mThumbnail = (ImageView) itemView.findViewById(R.id.dropbox_thumbnail_imageview);
            mTitle = (TextView) itemView.findViewById(R.id.dropbox_title_textview);
            mSubtitle  = (TextView) itemView.findViewById(R.id.dropbox_subtitle_textview);

            mSelectorOverlay = (FrameLayout)itemView.findViewById(R.id.list_selector_overlay);
            mSelectorUnselected = (ImageView)itemView.findViewById(R.id.list_selector_unselected);

            // Setup item click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                // Reads the position at click time, not at bind time, because items shift as the
                // SortedList inserts and removes.
                @Override
                public void onClick(View v) {
                    if (getRecyclerView() != null)
                    {
                        // getChildAdapterPosition returns NO_POSITION for a view that is no longer
                        // bound to an adapter item, for example one being removed; the check skips
                        // those clicks.
                        int position = getRecyclerView().getChildAdapterPosition(v);
                        if (position != RecyclerView.NO_POSITION)
                        {
                            // In multi-select mode a tap only toggles selection and never reaches
                            // the gesture listener.
                            if (mMultiSelectState.isEnabled())
                            {
                                DropboxListItem item = getItem(position);
                                // Folders are never toggled, which matches bindView hiding their
                                // selectors.
                                if (item.isFile())
                                {
                                    mMultiSelectState.toggleSelection(position);
                                }
                            }
                            else
                            {
                                mGestureEventListener.onItemClick(v, position);
                            }
                            // Rebinding the row lets bindView redraw the selection overlay to
                            // match the new state.
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            // Setup item long press listener
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                // Long presses reach the listener whether or not multi-select is on.
                @Override
                public boolean onLongClick(View v)
                {
                    if (getRecyclerView() != null) {
                        int position = getRecyclerView().getChildAdapterPosition(v);
                        if (position != RecyclerView.NO_POSITION) {
                            mGestureEventListener.onItemLongPress(v, position);
                        }
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public void bindView(int position)
        {
            // Every visibility and image is set on each bind because holders are recycled: a row
            // that showed a selected file could otherwise keep its overlay when reused for a
            // folder.
            DropboxListItem item = getItem(position);

            if (item.isFile())
            {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // Takes the text after the last dot. "clip.mp4" gives "mp4" and "archive.tar.gz"
                // gives "gz". A name with no dot gives lastIndexOf -1, so the whole name is looked
                // up.
                String extension = item.getMetadata().name.substring(item.getMetadata().name.lastIndexOf(".") + 1);
                String mimeType = mime.getMimeTypeFromExtension(extension);
                // Image and video files load a thumbnail URI built from the file metadata, with a
                // type-specific placeholder while it loads. fit().centerCrop() scales it to fill
                // the thumbnail view and crops the overflow.
                if ((mimeType != null) && mimeType.startsWith("image/"))
                {
                    PicassoClient.getPicasso()
                            .load(FileThumbnailRequestHandler.buildPicassoUri((DbxFiles.FileMetadata) item.getMetadata()))
                            .placeholder(R.drawable.ic_picture_60x60)
                            .fit().centerCrop()
                            .into(mThumbnail);
                }
                else if ((mimeType != null) && (mimeType.startsWith("video/")))
                {
                    PicassoClient.getPicasso()
                            .load(FileThumbnailRequestHandler.buildPicassoUri((DbxFiles.FileMetadata)item.getMetadata()))
                            .placeholder(R.drawable.ic_video_60x60)
                            .fit().centerCrop()
                            .into(mThumbnail);
                }
                else
                {
                    // Other file types show a fixed icon. NO_CACHE on memory and network tells
                    // Picasso neither to read nor to store this load in its caches.
                    PicassoClient.getPicasso()
                            .load(R.drawable.ic_insert_drive_file_blue_36dp)
                            .fit().centerCrop()
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(mThumbnail);
                }

                // The cast holds because this branch runs only for items where isFile() is true.
                long fileSize = ((DbxFiles.FileMetadata)item.getMetadata()).size;
                String subtitleText;

                // formatFileSize turns the byte count into a readable size with units, for example
                // about "1.5 MB" for 1,500,000 bytes.
                subtitleText = Formatter.formatFileSize(DivXMobileApp.getContext(), fileSize);

                mTitle.setText(item.getTitle());

                // Places the localized label string directly before the size, with nothing
                // inserted between them.
                String text = String.format("%s%s", DivXMobileApp.getContext()
                        .getString(R.string.label_file_size_colon), subtitleText);
                mSubtitle.setText(text);

                // The empty selector circle marks every file as selectable while multi-select is
                // on. The overlay shows only for positions recorded as selected.
                mSelectorUnselected.setVisibility((mMultiSelectState.isEnabled() ?
                        View.VISIBLE : View.GONE));
                mSelectorOverlay.setVisibility((mMultiSelectState.isSelected(position) ?
                        View.VISIBLE : View.GONE));
            }
            else if (item.isDirectory())
            {
                // Folders always show the same icon and never load a remote thumbnail.
                PicassoClient.getPicasso()
                        .load(R.drawable.ic_folder_60x60)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(mThumbnail);

                mTitle.setText(item.getTitle());
                // Cleared explicitly so a recycled row does not keep a previous file's size text.
                mSubtitle.setText("");

                // Hide selector for directories
                mSelectorUnselected.setVisibility(View.GONE);
                mSelectorOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Grid cell holder. Click and long-press handling matches ListViewHolder, but cells show no
     * size and use the inherited helper for the title.
     */
    public class GridViewHolder extends ViewHolder 
    {
        private final ImageView mThumbnail;
        private final TextView mTitle;
        private final View mTitleBackgroundPanel;
        private final FrameLayout mSelectorOverlay;
        private final ImageView mSelectorUnselected;

        public GridViewHolder(View itemView)
        {
            super(itemView);
            mThumbnail = (ImageView) itemView.findViewById(R.id.dms_gridview_thumbnail_imageview);
            mTitle = (TextView) itemView.findViewById(R.id.dropbox_gridview_title_textview);
            mTitleBackgroundPanel = itemView.findViewById(R.id.dropbox_gridview_title_background_panel);

            mSelectorOverlay = (FrameLayout)itemView.findViewById(R.id.grid_selector_overlay);
            mSelectorUnselected = (ImageView)itemView.findViewById(R.id.grid_selector_unselected);

            // Setup item click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getRecyclerView() != null)
                    {
                        int position = getRecyclerView().getChildAdapterPosition(v);
                        if (position != RecyclerView.NO_POSITION)
                        {
                            if (mMultiSelectState.isEnabled())
                            {
                                DropboxListItem item = getItem(position);
                                if (item.isFile())
                                    mMultiSelectState.toggleSelection(position);
                            }
                            else
                            {
                                mGestureEventListener.onItemClick(v, position);
                            }
                            notifyItemChanged(position);
                        }
                    }
                }
            });

            // Setup item long press listener
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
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
        public void bindView(int position)
        {
            DropboxListItem item = getItem(position);

            // The title is set before branching, so files and folders both show their name.
            mTitle.setText(item.getTitle());

            // Async loading of thumbnail

            if (item.isFile())
            {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String extension = item.getMetadata().name.substring(item.getMetadata().name.lastIndexOf(".") + 1);
                String mimeType = mime.getMimeTypeFromExtension(extension);
                // Same extension-to-MIME lookup as the list holder. The only difference is that
                // placeholder is chained after centerCrop, which does not change the result.
                if ((mimeType != null) && mimeType.startsWith("image/"))
                {
                    PicassoClient.getPicasso()
                            .load(FileThumbnailRequestHandler.buildPicassoUri((DbxFiles.FileMetadata) item.getMetadata()))
                            .fit().centerCrop()
                            .placeholder(R.drawable.ic_picture_60x60)
                            .into(mThumbnail);
                }
                else if ((mimeType != null) && (mimeType.startsWith("video/")))
                {
                    PicassoClient.getPicasso()
                            .load(FileThumbnailRequestHandler.buildPicassoUri((DbxFiles.FileMetadata)item.getMetadata()))
                            .fit().centerCrop()
                            .placeholder(R.drawable.ic_video_60x60)
                            .into(mThumbnail);
                }
                else
                {
                    PicassoClient.getPicasso()
                            .load(R.drawable.ic_insert_drive_file_blue_36dp)
                            .fit().centerCrop()
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(mThumbnail);
                }
                // The inherited helper decides whether the title and its background panel show
                // over a file thumbnail.
                updateGridViewTitleVisibility(mTitle, mTitleBackgroundPanel);

                mSelectorUnselected.setVisibility((mMultiSelectState.isEnabled() ?
                        View.VISIBLE : View.GONE));
                mSelectorOverlay.setVisibility((mMultiSelectState.isSelected(position) ?
                        View.VISIBLE : View.GONE));
            }
            else if (item.isDirectory())
            {
                PicassoClient.getPicasso()
                        .load(R.drawable.ic_folder_60x60)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(mThumbnail);

                // Hide selector for directories
                mSelectorUnselected.setVisibility(View.GONE);
                mSelectorOverlay.setVisibility(View.GONE);
                // Folder cells always hide the title background panel. They never call
                // updateGridViewTitleVisibility, so they do not follow its rule.
                mTitleBackgroundPanel.setVisibility(View.GONE);
            }
        }
    }

    // -------------------------------
    // MultiSelect Interface
    // -------------------------------
    @Override
    public boolean isMultiSelectEnabled() {
        // All of these MultiSelect methods forward to the shared selection state inherited from
        // the base adapter.
        return mMultiSelectState.isEnabled();
    }

    @Override
    public void setMultiSelectEnabled(boolean enabled)
    {
        mMultiSelectState.setEnabled(enabled);
    }

    @Override
    public void clearSelections()
    {
        mMultiSelectState.clearSelections();
    }

    @Override
    public int getSelectedItemCount()
    {
        return mMultiSelectState.getSelectedItemCount();
    }

    @Override
    public List<Integer> getSelectedItemPositions()
    {
        // Returns positions as stored by the selection state. Map them to items with getItemAt,
        // which gives null for an out-of-range position.
        return mMultiSelectState.getSelectedItems();
    }

    @Override
    public Object getItemAt(int position)
    {
        // Returns the item at the given position of the sorted list
        return getItem(position);
    }
}
