/*
 * Draws one media server as a list row with an image and a title, for the shared ListAdapter.
 * getView inflates the row layout only when it is not given a recycled view. It keeps the image
 * and title views in a ViewHolder stored as the row's tag, so recycled rows skip the view lookups.
 * getDms gives the server to the fragment's click handler and sort, and getData returns the extra
 * object passed to the constructor.
 */
package com.garlavo.divxmobile2016.media.dms;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatix.data.Dms;
import com.landatix.util.ImageResource;
import com.landatix.util.NetworkImageView;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.ListItem;

public class DmsListItem implements ListItem {

    private final Dms mDms;
    private final Object mData;
    private final int mLayoutId;

    public DmsListItem(final Dms dms, final Object data, final int layoutId) {
        mDms = dms;
        mData = data;
        mLayoutId = layoutId;
    }

    @Override
    public int getViewType() {
        return ItemType.ITEM.ordinal();
    }

    @Override
    public View getView(final LayoutInflater inflater, final View convertView, final ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(mLayoutId, parent, false);
            // The holder is created once per inflated view and reused for as long as Android
            // recycles that view.
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (mDms.getImageResource() == null) {
            // No server image: show a Wi-Fi placeholder icon
            holder.image.setImageResource(ImageResource.Utils.createResourcesResource(R.mipmap.ic_wifi_black_24dp));
            // Placeholder background, icon scaled to inside
            holder.image.setBackgroundResource(R.mipmap.image_placeholder);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Add 56dp of bottom padding
            final float scale = view.getContext().getResources().getDisplayMetrics().density;
            // Converts 56dp to whole pixels by rounding. At density 2.0, 56 * 2.0 + 0.5 = 112.5
            // truncates to 112; at density 1.5, 84.5 truncates to 84.
            final int dpAsPixels = (int) (56 * scale + 0.5f);
            holder.image.setPadding(0, 0, 0, dpAsPixels);
        } else {
            // Set image resource and scale to fill
            holder.image.setImageResource(mDms.getImageResource());
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Padding is cleared because a recycled row may still carry the placeholder's 56dp
            // bottom padding.
            holder.image.setPadding(0, 0, 0, 0);
        }

        // Break the title into lines after each ": "
        final String title = mDms.getTitle().replace(": ", ":\n");
        // The space after each colon is dropped, so "Home: Videos" shows as "Home:" over "Videos".
        holder.title.setText(title);

        return view;
    }

    @Override
    public Object getData() {
        return mData;
    }

    public Dms getDms() {
        return mDms;
    }

    /**
     * Holds the row's image and title views, found once when the row is inflated.
     */
    static class ViewHolder {
        public NetworkImageView image;
        public TextView title;

        public ViewHolder(final View view) {
            image = (NetworkImageView) view.findViewById(R.id.dms_imageview);
            title = (TextView) view.findViewById(R.id.dms_title_textview);
        }
    }
}
