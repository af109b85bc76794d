/*
 * Wraps one poster for list and pager use: a poster URL, a title and arbitrary user data, with
 * extra handling when that data is a MediaResource. getView loads the poster into a recycled
 * coverflow view through Picasso and derives a thumbnail from the media's local file when no URL
 * was given. invalidate evicts the URL from Picasso's cache.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.view.ListItem;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PosterListItem implements ListItem {
    private String mPosterUrl;
    private final String mTitle;
    private final Object mUserData;
    private final MediaResource mMediaResource;
    /**
     * True only for MediaResource data whose MIME type starts with video/, compared
     * case-insensitively, e.g. VIDEO/mp4.
     */
    private boolean mIsVideo = false;

    public PosterListItem(String posterUrl, String title, Object userData) {
        this.mPosterUrl = posterUrl;
        this.mTitle = title;
        this.mUserData = userData;

        if (userData instanceof MediaResource) {
            mMediaResource = (MediaResource) userData;
            mIsVideo = mMediaResource.getMimeType() != null && mMediaResource.getMimeType().toLowerCase().startsWith("video/");

            // If mPosterUrl is local file without URI scheme, then we attach "file://" to convert it
            // to a *valid* URI.
            if (mPosterUrl != null) {
                Uri uri = Uri.parse(mPosterUrl);
                if (uri.getScheme() == null) {
                    mPosterUrl = "file://" + mPosterUrl;
                }
            }
        } else {
            mMediaResource = null;
        }
    }

    @Override
    public int getViewType() {
        return ItemType.ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View oView, ViewGroup viewGroup) {
        View view;
        ViewHolder viewHolder;
        // New views get a ViewHolder stored as their tag; recycled views are expected to carry
        // that holder already.
        if (oView == null) {
            view = layoutInflater.inflate(R.layout.coverflow_item, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = oView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // With no URL, the local file name keys the thumbnail, which is scanned first if it does
        // not exist yet; this branch needs MediaResource data with a local URL.
        if (mPosterUrl == null) {
            File file = new File(mMediaResource.getLocalUrl());
            if (!ThumbManager.thumbExists(file.getName())) {
                ThumbManager.getInstance().scanFile(file.getParent(), file.getName());
            }
            String thumbPath = "file://" + ThumbManager.getThumbnailPathForMedia(file.getName());
            Picasso.with(view.getContext()).load(thumbPath).fit().centerCrop().placeholder(R.mipmap.image_placeholder).into(viewHolder.poster);
        } else {
            Picasso.with(view.getContext()).load(mPosterUrl).fit().centerCrop().placeholder(R.mipmap.image_placeholder).into(viewHolder.poster);
        }
        return view;
    }

    @Override
    public Object getData() {
        return mUserData;
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    /**
     * A null URL is skipped, so thumbnails loaded by file name are not evicted here.
     */
    public void invalidate() {
        if (mPosterUrl != null) {
            Picasso.with(DivXMobileApp.getContext()).invalidate(mPosterUrl);
        }
    }

    class ViewHolder {
        @Bind(R.id.poster_image)
        ImageView poster;
        @Bind(R.id.cast_image)
        ImageView casting;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
