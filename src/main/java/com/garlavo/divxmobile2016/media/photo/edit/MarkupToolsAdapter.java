/*
 * Shows MarkupItem entries in a RecyclerView and remembers which one the user last tapped. Items
 * are appended with addItem or dropped with clear, and each call notifies the view.
 * onCreateViewHolder inflates a cell, and onBindViewHolder fills in its title and icon. A tap is
 * mapped back to a position through the subclass's getChildAdapterPosition and stored as the
 * current item. Only then is it passed to the optional click listener, so the listener can read
 * getCurrentMarkupItem.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.SelectCellAnimator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public abstract class MarkupToolsAdapter extends RecyclerView.Adapter<MarkupToolsAdapter.ViewHolder> {
    private List<MarkupItem> mMarkupItems = new ArrayList<>();
    /**
     * Last tapped item; null until the first tap that maps to a valid position.
     */
    private MarkupItem mCurrentMarkupItem;
    private View.OnClickListener mOnItemClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View itemView = inflater.inflate(R.layout.markup_tool_item, parent, false);

        // Return a new holder instance
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindView(mMarkupItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mMarkupItems.size();
    }

    /**
     * Subclasses map a cell view to its adapter position; a result of RecyclerView.NO_POSITION
     * makes the tap be ignored.
     */
    public abstract int getChildAdapterPosition(View view);

    public void addItem(MarkupItem item) {
        mMarkupItems.add(item);
        // The new item is always last, so its index is size - 1: adding to a list of two items
        // notifies position 2.
        notifyItemInserted(mMarkupItems.size() - 1);
    }

    public MarkupItem getItemAt(int position) {
        // Returns null instead of throwing for any index outside 0..size-1.
        return position >= 0 && position < mMarkupItems.size() ? mMarkupItems.get(position) : null;
    }

    public void clear() {
        mMarkupItems.clear();
        notifyDataSetChanged();
    }

    public MarkupItem getCurrentMarkupItem() {
        return mCurrentMarkupItem;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * MarkupItem ViewHolder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mThumbnail;
        private final TextView mTitle;

        public ViewHolder(final View itemView) {
            super(itemView);

            mThumbnail = (ImageView) itemView.findViewById(R.id.markup_tool_imageview);
            mTitle = (TextView) itemView.findViewById(R.id.markup_tool_name_textview);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getChildAdapterPosition(view);

                    // NO_POSITION is -1, so skipping it keeps mMarkupItems.get from being called
                    // with an invalid index.
                    if (position != RecyclerView.NO_POSITION) {
                        new SelectCellAnimator(itemView);
                        mCurrentMarkupItem = mMarkupItems.get(position);
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onClick(view);
                        }
                    }
                }
            });
        }

        public void bindView(MarkupItem markupItem, int position) {
            mTitle.setText(markupItem.getTitle());
            // Picasso loads the icon resource asynchronously into the thumbnail.
            Picasso.with(mThumbnail.getContext())
                    .load(markupItem.getIconResId())
                    .into(mThumbnail);
        }
    }
}
