/*
 * RecyclerView adapter over a list of filter thumbnails with single selection. A click on a cell
 * moves mSelectedPosition and asks both the old and the new positions to rebind, so
 * onBindViewHolder can update their selected state. It then records the clicked item and notifies
 * the optional outer listener with the cell view. Subclasses supply getChildAdapterPosition, which
 * the click handler uses to turn a cell view into its index.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.SelectCellAnimator;
import com.garlavo.divxmobile2016.common.view.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageFilterAdapter extends RecyclerView.Adapter<ImageFilterAdapter.ViewHolder> {

    private List<ImageFilterItem> mImageFilterItems;
    private View.OnClickListener mOnItemClickListener;

    private ImageFilterItem mSelectedImageFilterItem;
    /**
     * Position 0 shows as selected from the start, but mSelectedImageFilterItem stays null until
     * the first click.
     */
    private int mSelectedPosition = 0;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mThumbnail;
        private final TextView mTitle;

        public ViewHolder(final View itemView) {
            super(itemView);

            mThumbnail = (ImageView)itemView.findViewById(R.id.photo_filter_imageview);
            mTitle = (TextView)itemView.findViewById(R.id.filter_name_textview);

            itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(final View view) {
                    final int position = getChildAdapterPosition(view);

                    // A click that resolves to NO_POSITION changes nothing.
                    if(position != RecyclerView.NO_POSITION){
                        // Both the old and the new position are rebound so that exactly one cell
                        // ends up selected. Moving from 0 to 3, for example, notifies cells 0 and
                        // 3.
                        notifyItemChanged(mSelectedPosition);
                        mSelectedPosition = position;
                        notifyItemChanged(mSelectedPosition);

                        new SelectCellAnimator(itemView);

                        mSelectedImageFilterItem = mImageFilterItems.get(position);

                        // The listener receives the cell view, not the item; read the choice
                        // through getSelectedImageFilter.
                        if(mOnItemClickListener != null) {
                            mOnItemClickListener.onClick(itemView);
                        }
                    }
                }
            });


        }

        public void bindView(final ImageFilterItem imageFilterItem){
            mThumbnail.setImageBitmap(imageFilterItem.getBitmap());
            mTitle.setText(imageFilterItem.getTitle());
        }
    }

    public ImageFilterAdapter(){
        super();
        mImageFilterItems = new ArrayList<>();



    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType){
        View filterItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_filter_carousel_item, parent, false);

        return new ViewHolder(filterItemView);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Each bind fades the cell in over 500 ms, including the rebinds caused by selection
        // changes.
        ViewAnimator.createFade(holder.itemView, 500, 0.0f, 1.0f, new LinearInterpolator()).start();

        final ImageFilterItem imageFilterItem = mImageFilterItems.get(position);

        holder.itemView.setSelected(mSelectedPosition == position);

        holder.bindView(imageFilterItem);
    }

    @Override
    public int getItemCount() {
        return mImageFilterItems.size();
    }

    public void addItem(final ImageFilterItem filter){
        mImageFilterItems.add(filter);
        // Items are always appended, so the new item's index is the new size minus one.
        notifyItemInserted(mImageFilterItems.size() - 1);
    }

    public void clear() {
        // Each item is destroyed, which recycles its bitmap, before the list is emptied. The
        // selected position and item are not reset here.
        for(ImageFilterItem imageFilterItem : mImageFilterItems){
            imageFilterItem.destroy();
        }

        mImageFilterItems.clear();
        notifyDataSetChanged();
    }


    public ImageFilterItem getSelectedImageFilter(){
        return mSelectedImageFilterItem;
    }


    public int getSelecteItemPosition(){
        return mSelectedPosition;
    }

    public void setOnItemClickListener(final View.OnClickListener l){
        mOnItemClickListener = l;
    }

    /**
     * Must return the adapter index of the given cell view, or RecyclerView.NO_POSITION.
     */
    public abstract int getChildAdapterPosition(final View v);


}
