/*
 * Binds each device to a list row showing a TV icon and the device's friendly name, or its model
 * name when the friendly name is null. Each row is inflated once and then reused through a
 * ViewHolder kept in the row's tag.
 */
package com.garlavo.divxmobile2016.connect;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.util.Util;

public class DeviceActionSheetAdapter extends ArrayAdapter<ConnectableDevice>
{
    /**
     * Caches the icon and title views, so a recycled row is rebound without looking its views up
     * again.
     */
    public class ViewHolder
    {
        private final ImageView mIconImageView;
        private final TextView mTitleTextView;
        public ViewHolder(View itemView)
        {
            mIconImageView = (ImageView) itemView.findViewById(R.id.bottom_sheet_action_icon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.bottom_sheet_action_title);
        }
    }

    private final int mLayoutId;

    DeviceActionSheetAdapter(Context context)
    {
        // A resource id of 0 is passed because getView inflates its own row layout, so
        // ArrayAdapter's default view creation is never used.
        super(context, 0);
        mLayoutId = R.layout.actionsheet_listitem_media;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        if (convertView == null)
        {
            // The row is inflated without a parent, and its tag holds the holder that later
            // getView calls read back.
            convertView = View.inflate(getContext(), mLayoutId, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The 48dp minimum height is converted to pixels and applied on every bind, for both new
        // and recycled rows.
        convertView.setMinimumHeight((int) Util.convertDpUnitsToPixelUnits(48));

        final ConnectableDevice device = getItem(position);

        holder.mIconImageView.setImageResource(R.mipmap.ic_tv_white_24dp);
        holder.mTitleTextView.setText(device.getFriendlyName() != null ? device.getFriendlyName() : device.getModelName());

        return convertView;
    }
}
