/*
 * Shows one carousel thumbnail with a border that marks the selected cell. A click marks the
 * holder selected, shows the border, starts SelectCellAnimator on the item view and then forwards
 * the click to mOnClickListener. bindView sets the border from isSelected() on every bind and
 * loads the thumbnail through Picasso, cropped to fill the view.
 */
package com.garlavo.divxmobile2016.media.carousel;

import android.view.View;
import android.widget.ImageView;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.SelectCellAnimator;
import com.garlavo.divxmobile2016.database.MediaCursorWrapper;
import com.squareup.picasso.Picasso;

public class ThumbnailViewHolder extends CarouselAdapter.ViewHolder {

    private final ImageView mThumbnail;
    private final ImageView mBorder;

    public ThumbnailViewHolder(final View itemView) {
        super(itemView);
        mThumbnail = (ImageView) itemView.findViewById(R.id.photo_carousel_imageview);
        mBorder = (ImageView) itemView.findViewById(R.id.photo_carousel_thumbnail_selected_border);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setSelected(true);
                mBorder.setVisibility(View.VISIBLE);
                // Built only for its effect on the item view; the instance is not kept.
                new SelectCellAnimator(itemView);
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void bindView(final MediaCursorWrapper cursor, final int position) {
        // Set on every bind because a recycled holder still has the previous row's border
        // visibility.
        mBorder.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
        String thumbUrl = cursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver());
        float alpha = 1.0f;
        // A row without a thumbnail URL gets the bundled video icon as an android.resource URI,
        // which Picasso loads like any other URI, shown at quarter opacity.
        if (thumbUrl == null) {
            // Fall back to a bundled drawable, drawn faded
            thumbUrl = "android.resource://" + DivXMobileApp.getContext().getPackageName()
                    + "/" + R.drawable.ic_video_60x60;
            alpha = 0.25f;
        }
        // Alpha is set back to 1.0 for rows with a thumbnail, since a recycled view may still
        // carry 0.25 from a row that had none.
        mThumbnail.setAlpha(alpha);
        Picasso.with(itemView.getContext())
                .load(thumbUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.ic_picture_60x60)
                .into(mThumbnail);
    }
}
