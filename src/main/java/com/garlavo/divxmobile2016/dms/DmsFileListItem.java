/*
 * Renders one media-server entry as a list row. Views are inflated once per recycled row and
 * cached in a ViewHolder stored as the view's tag. Each bind first hides the download progress
 * images, then shows a folder glyph for a container, a thumbnail loaded with Picasso for a file
 * that has a thumbnail URL, or a film glyph otherwise, and finally writes both text lines. getData
 * returns the object passed to the constructor, which DmsDirectory reads back as a MediaElement.
 */
package com.garlavo.divxmobile2016.dms;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatix.data.MediaElement;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.media.Media;
import com.squareup.picasso.Picasso;

public class DmsFileListItem implements ListItem {

    private String mLine1;
    private String mLine2;
    private final Media.ItemType mFileType;
    /**
     * May be any object; getView reads it as a MediaElement only when it is one.
     */
    private final Object mUserData;

    public DmsFileListItem(String line1, String line2, Media.ItemType fileType, Object userData) {
        mFileType = fileType;
        mUserData = userData;
        mLine1 = line1;
        mLine2 = line2;
    }

    @Override
    public int getViewType() {
        // Every row reports the same view type, so any recycled row can be rebound by any item.
        return ItemType.ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and view lookups happen only for a new row; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_dms_browse, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.icon = (TextView) convertView.findViewById(R.id.file_icon_textview);
            // The icon text view uses the FontAwesome typeface so the glyph strings set later
            // display as icons.
            holder.icon.setTypeface(Util.getFontAwesomeTypeface(convertView.getContext()));
            holder.line1 = (TextView) convertView.findViewById(R.id.line1_textview);
            holder.line2 = (TextView) convertView.findViewById(R.id.line2_textview);
            holder.animatedImageBackground = (ImageView) convertView.findViewById(R.id
                    .dms_animated_progress_background_imageview);
            holder.animatedImage = (ImageView) convertView.findViewById(R.id
                    .dms_animated_progress_imageview);
            // The download image is assigned once at inflation; later binds only change its
            // visibility.
            holder.animatedImage.setImageResource(android.R.drawable.stat_sys_download);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset on every bind because a recycled row may still show these images from an earlier
        // item.
        holder.animatedImageBackground.setVisibility(View.GONE);
        holder.animatedImage.setVisibility(View.GONE);
        if (mFileType == Media.ItemType.DMS_CONTAINER) {

            holder.animatedImageBackground.setVisibility(View.GONE);
            holder.animatedImage.setVisibility(View.GONE);

            // INVISIBLE hides the thumbnail but keeps its layout space, unlike GONE.
            holder.thumbnail.setVisibility(View.INVISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setText(convertView.getContext().getString(R.string.fa_icon_folder_close_alt));
        } else if (mFileType == Media.ItemType.DMS_FILE) {
            // isInstance is false for null, so missing data falls through to the film glyph.
            if (MediaElement.class.isInstance(getData())) {
                MediaElement elem = (MediaElement) getData();
                if (elem.getThumbnailUrl() != null && !elem.getThumbnailUrl().isEmpty()) {

                    // fit and centerCrop scale the image to the thumbnail view's size, and the
                    // placeholder shows until loading finishes.
                    Picasso.with(convertView.getContext())
                            .load(elem.getThumbnailUrl())
                            .fit()
                            .centerCrop()
                            .placeholder(R.mipmap.image_placeholder)
                            .into(holder.thumbnail);

                    holder.thumbnail.setVisibility(View.VISIBLE);
                    holder.icon.setVisibility(View.INVISIBLE);
                } else {

                    holder.thumbnail.setVisibility(View.INVISIBLE);
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setText(convertView.getContext().getString(R.string.fa_icon_film));
                }
            } else {
                holder.thumbnail.setVisibility(View.INVISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setText(convertView.getContext().getString(R.string.fa_icon_film));
            }
        } else {
            // For other types, thumbnail and icon visibility are left as the recycled view had
            // them.
            holder.icon.setText("??");
        }

        holder.line1.setText(getLine1());
        holder.line2.setText(getLine2());
        return convertView;
    }

    @Override
    public Object getData() {
        return mUserData;
    }

    public String getLine1() {
        return mLine1;
    }

    public void setLine1(String line1) {
        mLine1 = line1;
    }

    public String getLine2() {
        return mLine2;
    }

    public void setLine2(String line2) {
        mLine2 = line2;
    }

    /**
     * Caches the row's child views; it is stored as the row's tag and read back on reuse.
     */
    static class ViewHolder {
        ImageView animatedImageBackground;
        ImageView animatedImage;
        private ImageView thumbnail;
        private TextView icon;
        private TextView line1;
        private TextView line2;
    }
}
