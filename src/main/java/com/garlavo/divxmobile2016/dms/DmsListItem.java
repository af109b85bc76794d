/*
 * Renders one media server entry in a list from the server, an opaque data object and a layout id.
 * getView inflates or recycles a row, then fills its image and title. A ViewHolder bound by
 * ButterKnife is stored as the row's tag and caches the two child views, so recycled rows skip the
 * lookups. When the server has no image, a wifi icon is drawn over its placeholder background with
 * extra bottom padding; otherwise its image fills the view, cropped.
 */
package com.garlavo.divxmobile2016.dms;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.landatix.data.Dms;
import com.landatix.util.ImageResource;
import com.landatix.util.NetworkImageView;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.ListItem;

public class DmsListItem implements ListItem {
    private final Dms mDms;
    private final Object mData;
    private final int mLayoutId;

    public DmsListItem(Dms dms, Object data, int layoutId) {
        mDms = dms;
        mData = data;
        mLayoutId = layoutId;
    }

    @Override
    public int getViewType() {
        return ItemType.ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View view;
        ViewHolder vh;

        // A null convertView means there is no row to reuse, so a new one is inflated and its
        // holder attached as the tag. A recycled row is expected to carry the ViewHolder tag set
        // by this path.
        if (convertView == null) {
            view = inflater.inflate(mLayoutId, parent, false);
            vh = new ViewHolder(view);
            view.setTag(vh);
        } else {
            view = convertView;
            vh = (ViewHolder) view.getTag();
        }

        if (mDms.getImageResource() == null) {
            vh.image.setImageResource(ImageResource.Utils.createResourcesResource(R.mipmap.ic_wifi_black_24dp));
            vh.image.setBackgroundResource(mDms.getPlaceholderResource());
            vh.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Resources r = view.getContext().getResources();
            float density = r.getDisplayMetrics().density;
            // 56dp bottom padding converted to pixels
            final int px = (int)(56 * density + 0.5f);
            // Adding 0.5 before truncating rounds to the nearest pixel, e.g. density 1.33 gives
            // 74.48 + 0.5 = 74.98, truncated to 74.
            vh.image.setPadding(0, 0, 0, px);
        } else {
            vh.image.setImageResource(mDms.getImageResource());
            vh.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Padding is reset here because a recycled row may still carry the bottom padding set
            // by the placeholder branch.
            vh.image.setPadding(0, 0, 0, 0);
        }

        // Breaking after each ": " puts the parts of a title on separate lines, e.g. "Home:
        // Videos" becomes "Home:" then "Videos".
        String title = mDms.getTitle().replace(": ", ":\n");
        vh.title.setText(title);

        return view;
    }

    @Override
    public Object getData() {
        return mData;
    }

    public Dms getDms() {
        return mDms;
    }

    static class ViewHolder {
        @Bind(R.id.dms_imageview)
        NetworkImageView image;

        @Bind(R.id.dms_title_textview)
        TextView title;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
