/*
 * Shows one poster page. The adapter hands it a PosterListItem, the view is inflated and bound on
 * creation, and each resume loads the image through Picasso from a local file, an http(s) URL or a
 * video thumbnail, falling back to a placeholder. Tapping the image posts a PosterItemClickEvent
 * with the item on the bus.
 */
package com.garlavo.divxmobile2016.media.pager;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.BusProvider;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.ThumbManager;
import com.garlavo.divxmobile2016.media.event.PosterItemClickEvent;
import com.squareup.picasso.Picasso;

public class PosterFragment extends Fragment {
    /**
     * Evaluated once when the class loads and used only by loadPlaceHolder as a square pixel size.
     */
    private static float IMAGE_SIZE = Util.convertDpUnitsToPixelUnits(300);
    private static final String TAG = PosterFragment.class.getSimpleName();
    private PosterListItem mPosterItem;
    private int mLayoutId;

    @Bind(R.id.poster_image)
    ImageView mPosterImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutId = R.layout.coverflow_item;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View infView = inflater.inflate(mLayoutId, container, false);
        ButterKnife.bind(this, infView);
        // The tag holds the item set so far, and setPosterListItem refreshes it later; the click
        // handler reads mPosterItem at the moment of the click.
        mPosterImage.setTag(mPosterItem);
        mPosterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick() called");
                BusProvider.getInstance().post(new PosterItemClickEvent(mPosterItem));
            }
        });
        return infView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume refreshes the image each time the page returns to the
        // foreground.
        loadPoster();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        super.onDestroy();
    }

    void loadPlaceHolder() {
        Picasso.with(getActivity()).load(R.mipmap.image_placeholder).resize((int) IMAGE_SIZE, (int) IMAGE_SIZE).centerCrop().into(mPosterImage);
    }

    String getThumbnailUrlForPhoto(MediaResource mediaResource) {
        String thumbUrl = mediaResource.getLocalUrl();
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            thumbUrl = "file://" + thumbUrl;
        } else {
            if (mediaResource.getPublicUrl() != null) {
                thumbUrl = mediaResource.getPublicUrl();
                if (thumbUrl != null) {
                    Uri uri = Uri.parse(thumbUrl);
                    if (uri == null || uri.getScheme() == null || !uri.getScheme().startsWith("http")) {
                        thumbUrl = null;
                    }
                }
            } else {
                thumbUrl = null;
            }
        }
        return thumbUrl;
    }

    void loadPoster() {
        if (mPosterItem == null) {
            loadPlaceHolder();
        } else {
            try {
                // Data that is not a MediaResource, or a null MIME type, throws here and reaches
                // the catch, which shows the placeholder.
                MediaResource mr = (MediaResource) mPosterItem.getData();
                String path = null;
                if (mr.getMimeType().startsWith("image/")) {
                    path = getThumbnailUrlForPhoto(mr);
                } else if (mr.getMimeType().startsWith("video/")) {
                    path = ThumbManager.getThumbnailUrlForVideo(mr);
                }
                // For a MIME type that is neither image/ nor video/, path is still null when it
                // reaches Picasso.
                Picasso.with(getActivity()).load(path).fit().centerCrop().placeholder(R.mipmap.image_placeholder).into(mPosterImage);
            } catch (Exception e) {
                loadPlaceHolder();
            }
        }
    }

    /**
     * Null is rejected, so loadPoster's placeholder-only branch runs only when no item was ever
     * set; the tag is updated only if the view already exists.
     */
    public void setPosterListItem(PosterListItem posterListItem) {
        if (posterListItem == null) {
            throw new IllegalArgumentException("invalid poster item (null)");
        }

        mPosterItem = posterListItem;
        if (mPosterImage != null) {
            mPosterImage.setTag(posterListItem);
        }
    }
}
