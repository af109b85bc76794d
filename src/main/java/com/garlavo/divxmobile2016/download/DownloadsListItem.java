/*
 * Renders one entry of the downloads list: a thumbnail, the file name, a size and duration line,
 * and a status badge. The item keys its status lookup by the hashCode of the media's local URL,
 * the same hash-of-path scheme Downloader uses. On each getView it asks DivXMobileApp for the
 * current status to choose the badge. Rows are recycled through a ViewHolder kept as the view's
 * tag. Thumbnails load through Picasso, and invalidate clears a cached image so the next load
 * fetches it again.
 */
package com.garlavo.divxmobile2016.download;

import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.media.util.MediaUtil;
import com.squareup.picasso.Picasso;

public class DownloadsListItem implements ListItem {

    private final MediaResource mMediaResource;
    private final Object mData;
    private int mTrackingTag;

    public DownloadsListItem(MediaResource mediaResource, Object userData) {
        mMediaResource = mediaResource;
        mData = userData;
        // The tag is computed once, so it stays fixed for this item's lifetime, and a null local
        // URL fails here with an exception.
        mTrackingTag = mediaResource.getLocalUrl().hashCode();
    }

    @Override
    public int getViewType() {
        return ItemType.ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_downloads, parent, false);

            holder = new ViewHolder();
            holder.mediaThumbnail = (ImageView) convertView.findViewById(R.id.media_thumbnail_imageview);
            holder.mediaTitle = (TextView) convertView.findViewById(R.id.media_title_textview);
            holder.mediaSubtitle = (TextView) convertView.findViewById(R.id.media_subtitle_textview);
            holder.animatedImageBackground = (ImageView) convertView.findViewById(R.id.downloads_animated_progress_background_imageview);
            holder.animatedImage = (ImageView) convertView.findViewById(R.id.downloads_animated_progress_imageview);
            // The badge gets a default icon when the row is inflated; the status switch below
            // overwrites it on every bind.
            holder.animatedImage.setImageResource(android.R.drawable.stat_sys_download);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The status is read only when getView runs, so the badge changes only when the list
        // redraws, e.g. after notifyDataSetChanged.
        int status = DivXMobileApp.getInstance().getFileStatus(mTrackingTag);
        switch (status) {
            case Media.FileStatus.ERROR:
                holder.animatedImage.setImageResource(android.R.drawable.stat_notify_error);
                holder.animatedImageBackground.setVisibility(View.VISIBLE);
                holder.animatedImage.setVisibility(View.VISIBLE);
                break;
            case Media.FileStatus.COMPLETE:
                holder.animatedImage.setImageResource(R.drawable.ic_check_black_36dp);
                holder.animatedImage.setVisibility(View.VISIBLE);
                holder.animatedImageBackground.setVisibility(View.GONE);
                break;
            case Media.FileStatus.DOWNLOADING:
                holder.animatedImage.setImageResource(R.drawable.stat_sys_download);
                // The cast requires this drawable resource to be an AnimationDrawable.
                // setVisible(true, true) restarts it from its first frame before start runs the
                // animation.
                AnimationDrawable downDrawable = (AnimationDrawable)holder.animatedImage.getDrawable();
                downDrawable.setCallback(holder.animatedImage);
                downDrawable.setVisible(true, true);
                downDrawable.start();
                holder.animatedImageBackground.setVisibility(View.VISIBLE);
                holder.animatedImage.setVisibility(View.VISIBLE);
                break;
            case Media.FileStatus.UPLOADING:
                holder.animatedImage.setImageResource(R.drawable.stat_sys_upload);
                AnimationDrawable upDrawable = (AnimationDrawable)holder.animatedImage.getDrawable();
                upDrawable.setCallback(holder.animatedImage);
                upDrawable.setVisible(true, true);
                upDrawable.start();
                holder.animatedImageBackground.setVisibility(View.VISIBLE);
                holder.animatedImage.setVisibility(View.VISIBLE);
                break;
            // Unrecognised statuses hide both badge views, so a recycled row shows no stale badge.
            default:
                holder.animatedImageBackground.setVisibility(View.GONE);
                holder.animatedImage.setVisibility(View.GONE);
                break;
        }

        String thumbnailUrl = ThumbManager.getThumbnailUrlForVideo(mMediaResource);
        Picasso
                .with(convertView.getContext())
                .load(thumbnailUrl)
                .placeholder(R.drawable.ic_movie_gray_48dp)
                .fit()
                .centerCrop()
                .into(holder.mediaThumbnail);

        Uri uri = Uri.parse(mMediaResource.getLocalUrl());
        holder.mediaTitle.setText(uri.getLastPathSegment());

        // The subtitle joins the formatted size and the formatted duration with ", ". The size is
        // omitted when it is 0, and the duration when it is null or empty. A duration that does
        // not parse as a long makes Long.valueOf throw.
        String subtitle = "";
        long size = mMediaResource.getSize();
        if (size != 0) {
            subtitle = Formatter.formatFileSize(convertView.getContext(), size);
        }
        String duration = mMediaResource.getDuration();
        if (duration != null && !duration.isEmpty()) {
            duration = MediaUtil.formatTime(Long.valueOf(duration));
        } else {
            duration = "";
        }

        subtitle += (!duration.isEmpty() ? ", " + duration : "");
        holder.mediaSubtitle.setText(subtitle);

        return convertView;
    }

    @Override
    public Object getData() {
        return mData;
    }

    public MediaResource getMediaResource() {
        return mMediaResource;
    }

    /**
     * Asks ThumbManager for the URL with false as the second argument and drops that URL's cached
     * image from Picasso, so the next load fetches it again.
     */
    public void invalidate() {
        String thumbnailUrl = ThumbManager.getThumbnailUrlForVideo(mMediaResource, false);
        Picasso
                .with(DivXMobileApp.getContext())
                .invalidate(thumbnailUrl);
    }

    public static class ViewHolder {
        ImageView mediaThumbnail;
        TextView mediaTitle;
        TextView mediaSubtitle;
        ImageView animatedImageBackground;
        ImageView animatedImage;
    }

    /**
     * Handler that receives the specific item the action was taken on.
     */
    public interface OnRemoveItemClickListener {
        void onClick(DownloadsListItem downloadsListItem);
    }
}
