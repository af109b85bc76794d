package com.garlavo.divxmobile2016.common.util;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.garlavo.divxmobile2016.config.ConfigManager;
import com.garlavo.divxmobile2016.vending.VendingManager;

/**
 * Holds at most one ad view, created on the first enabled inject and released by destroy.
 */
public class PublisherAd {
    /**
     * Ads show only when a purchase cannot disable them and the config enables AdMob; either check
     * alone turns them off.
     */
    public static boolean getAdsEnabled() {
        return !VendingManager.getInstance().canDisableAds() &&
                ConfigManager.getInstance().getConfigModel().isAdMobEnabled();
    }

    private PublisherAdView mAdView;

    /**
     * Method inspects the current premium purchase state of the user and if ads are enabled
     * injects an ad into the view hierarchy of the passed ViewGroup.
     *
     * @param context       A valid context.
     * @param adUnitViewGrp A ViewGroup to inject the ad into.
     *
     * @return true if an ad was added, false if no ad was added.
     */
    public boolean injectAd(Context context, ViewGroup adUnitViewGrp) {
        boolean injectedAd = false;
        boolean enabled = getAdsEnabled();

        if (enabled) {
            // create a new PublisherAdView if we don't have one yet.
            if (mAdView == null) {
                // Created with the first context passed; later calls reuse this view until
                // destroy.
                mAdView = new PublisherAdView(context);
            }

            // get the ad unit id for the app.
            String adUnitId = ConfigManager.getInstance().getConfigModel().getGoogleAdUnitId();

            // Unit id and banner size are set before loadAd below.
            mAdView.setAdUnitId(adUnitId);
            mAdView.setAdSizes(AdSize.BANNER);
            adUnitViewGrp.addView(mAdView);

            // Create an ad request.
            PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

            // Start loading the ad.
            mAdView.loadAd(adRequestBuilder.build());

            injectedAd = true;
        }

        return injectedAd;
    }

    /**
     * Pause and resume do nothing before the first inject or after destroy.
     */
    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
            // Cleared so the next inject builds a new view.
            mAdView = null;
        }
    }
}
