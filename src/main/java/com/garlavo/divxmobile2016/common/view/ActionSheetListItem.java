/*
 * Models one action sheet row, either a group header holding only text or an action with an icon,
 * text and optional user data. getViewType maps the header flag to a ListItem.ItemType ordinal.
 * getView inflates the matching layout, caches its child views in a holder stored as the view's
 * tag, and binds this item's text and icon through that holder. A recycled view is reused together
 * with its existing holder, so it keeps the layout it was first inflated with.
 */
package com.garlavo.divxmobile2016.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.R;

public class ActionSheetListItem implements ListItem {
    private final int mActionIconResId;
    private String mActionText;
    private final boolean mIsGroupHeader;
    private final Object mUserData;

    public ActionSheetListItem(String groupName) {
        super();
        // -1 marks the absence of an icon; ItemViewHolder.bind skips setting the image when it
        // sees this value.
        mActionIconResId = -1;
        mActionText = groupName;
        mIsGroupHeader = true;
        mUserData = null;
    }

    public ActionSheetListItem(int iconResId, String text, Object userData) {
        super();
        mActionIconResId = iconResId;
        mActionText = text;
        mIsGroupHeader = false;
        mUserData = userData;
    }

    @Override
    public int getViewType() {
        // Example: a header returns HEADER.ordinal(), which is 0, and an action row returns
        // ITEM.ordinal(), which is 1.
        return mIsGroupHeader ? ItemType.HEADER.ordinal() : ItemType.ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        final View view;
        final ViewHolder holder;

        if (convertView == null) {
            if (mIsGroupHeader) {
                // Inflated with attachToRoot false so that the list adds the row itself.
                view = inflater.inflate(R.layout.actionsheet_listitem_header, parent, false);
                holder = new HeaderViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.actionsheet_listitem_media, parent, false);
                holder = new ItemViewHolder(view);
            }

            view.setTag(holder);
        } else {
            view = convertView;
            // Reuses the holder stored when this view was first inflated, avoiding repeated
            // findViewById lookups.
            holder = (ViewHolder) view.getTag();
        }

        holder.bind(this);

        return view;
    }

    @Override
    public Object getData() {
        return mUserData;
    }

    public int getActionIconResId() {
        return mActionIconResId;
    }

    public String getActionText() {
        return mActionText;
    }

    public void setActionText(String text) {
        mActionText = text;
    }

    //
    // Inner types
    //

    private abstract class ViewHolder {
        /**
         * Writes the given item's data into the cached views.
         * A recycled view's holder was made by another item, so the item is passed in.
         */
        public abstract void bind(ActionSheetListItem item);
    }

    public class ItemViewHolder extends ViewHolder {
        public ImageView icon;
        TextView title;

        public ItemViewHolder(View view) {
            super();
            icon = (ImageView) view.findViewById(R.id.bottom_sheet_action_icon);
            title = (TextView) view.findViewById(R.id.bottom_sheet_action_title);
        }

        @Override
        public void bind(ActionSheetListItem item) {
            if (item.getActionIconResId() != -1) {
                icon.setImageResource(item.getActionIconResId());
            }
            title.setText(item.getActionText());
        }
    }

    public class HeaderViewHolder extends ViewHolder {
        TextView headerText;

        public HeaderViewHolder(View view) {
            super();
            headerText = (TextView) view.findViewById(R.id.action_sheet_group_header_textview);
        }

        @Override
        public void bind(ActionSheetListItem item) {
            headerText.setText(item.getActionText());
        }
    }
}
