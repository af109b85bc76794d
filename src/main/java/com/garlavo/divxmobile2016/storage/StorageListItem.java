/*
 * Renders one row of the storage list with an icon, a title and a subtitle. Each row also carries
 * an attached object that the fragment reads back through getData to learn which service was
 * tapped. getView inflates the row layout only when no recycled view is given, caches its child
 * views in a holder stored as the view's tag, and rebinds the text and icon on every call.
 */
package com.garlavo.divxmobile2016.storage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.squareup.picasso.Picasso;

public class StorageListItem implements ListItem {
    private final int iconId;
    private final String title;
    private final String subtext;
    /**
     * Not used for display; getData returns it unchanged.
     */
    private final Object userData;

    public StorageListItem(int iconId, String title, String subtext, Object userData) {
        this.iconId = iconId;
        this.title = title;
        this.subtext = subtext;
        this.userData = userData;
    }

    @Override
    public int getViewType() {
        // Every instance reports the same view type, so any recycled row view can be reused for
        // any item.
        return ItemType.ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means there is no recycled row, so the child views are looked up once
        // and cached in the tag; recycled rows reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_storage, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.storage_thumbnail_imageview);
            viewHolder.title = (TextView) convertView.findViewById(R.id.storage_title_textview);
            viewHolder.subtext = (TextView) convertView.findViewById(R.id.storage_subtitle_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Picasso loads the drawable resource into the icon and shows a placeholder until it is
        // ready.
        Picasso.with(convertView.getContext()).load(iconId).placeholder(R.drawable.ic_picture_60x60).into(viewHolder.icon);
        viewHolder.title.setText(getTitle());
        viewHolder.subtext.setText(getSubtext());

        return convertView;
    }

    @Override
    public Object getData() {
        return userData;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtext() {
        return subtext;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtext;
    }
}
