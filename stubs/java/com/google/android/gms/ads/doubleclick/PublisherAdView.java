// Stand-in for Google Mobile Ads (Play services): a banner view that loads and shows nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    private static final String TAG = PublisherAdView.class.getSimpleName();

    private String mAdUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * Sizes are dropped here; the library's view keeps them for its requests.
     */
    public void setAdSizes(AdSize... adSizes) {
    }

    /**
     * No ad server is asked; the view stays empty.
     */
    public void loadAd(PublisherAdRequest request) {
        Log.d(TAG, "loadAd: no ads in this build, unit " + mAdUnitId);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
