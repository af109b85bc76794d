/*
 * Extends ImageView with a setter that takes an ImageResource: a URL goes to Picasso, which loads
 * it asynchronously into this view, while a resource id is set directly.
 */
package com.landatix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * An ImageView that also shows an ImageResource: a resource id at once, a network URL as soon as
 * Picasso has fetched it. A new image cancels the fetch still pending for a recycled view.
 */
public class NetworkImageView extends ImageView {

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageResource(ImageResource imageResource) {
        // The cancel runs for both types, because a fetch started for an earlier URL could
        // otherwise finish after a resource id is set and replace it.
        Picasso.with(getContext()).cancelRequest(this);
        if (imageResource.getType() == ImageResource.Type.NETWORK) {
            Picasso.with(getContext()).load(imageResource.getUrl()).into(this);
        } else {
            setImageResource(imageResource.getResId());
        }
    }
}
