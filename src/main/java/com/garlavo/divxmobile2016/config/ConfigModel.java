/*
 * Holds the app's remote settings as one immutable value object. Values are collected on a Builder
 * through chained setters, and build() copies them into a ConfigModel with final fields that are
 * read through plain getters. A property whose setter is never called keeps the Builder's default:
 * 60 for the fetch interval, an empty codec list, and null, false or 0 for the rest. The premium
 * codec list is the one exception to immutability. The model keeps a reference to the Builder's
 * own ArrayList, so the model and its Builder share that list.
 */
package com.garlavo.divxmobile2016.config;

import android.content.Context;

import com.garlavo.divxmobile2016.DivXMobileApp;

import java.util.ArrayList;
import java.util.List;

public class ConfigModel {

    /**
     * Key strings, one per model property, and each constant's value is spelled exactly like its
     * own name. The ad unit key ends in "ID", while the matching Builder setter and getter end in
     * "Id", so mapping key names to method names by text needs care there.
     */
    public interface Field {
        String serverBaseUrl = "serverBaseUrl";
        String configFileFetchIntervalInMinutes = "configFileFetchIntervalInMinutes";
        String googleAdUnitID = "googleAdUnitID";
        String adMobEnabled = "adMobEnabled";
        String emailToSendLogs = "emailToSendLogs";
        String premiumCodecs = "premiumCodecs";
        String analyticsEnabled = "analyticsEnabled";
        String sponsorLogoLaunchScreenEnabled = "sponsorLogoLaunchScreenEnabled";
        String sponsorLogoLaunchScreenDurationInSeconds = "sponsorLogoLaunchScreenDurationInSeconds";
        String dmsInfoPageUrl = "dmsInfoPageUrl";
        String legalPageUrl = "legalPageUrl";
        String faqPageUrl = "faqPageUrl";
        String eulaPageUrl = "eulaPageUrl";
        String termsOfUsePageUrl = "termsOfUsePageUrl";
        String privacyPageUrl = "privacyPageUrl";
        String disableApp = "disableApp";
        String disableAppMessage = "disableAppMessage";
        String hockeyAppEnabled = "hockeyAppEnabled";
        String ratingsEnabled = "ratingsEnabled";
        String ratingsShowAfterCount = "ratingsShowAfterCount";
    }

    /**
     * Every field is final and is assigned only once, in the private constructor. Apart from the
     * codec list, a built model never changes.
     */
    private final String mServerBaseUrl;
    private final int mConfigFileFetchIntervalInMinutes;
    private final String mGoogleAdUnitId;
    private final boolean mAdMobEnabled;
    private final String mEmailToSendLogs;
    /**
     * This is the same list object the Builder fills, not a copy. If premiumCodec is called again
     * on that Builder after build(), the new entry also shows up in this model.
     */
    private final List<String> mPremiumCodecs;
    private final boolean mAnalyticsEnabled;
    private final boolean mSponsorLogoLaunchScreenEnabled;
    private final int mSponsorLogoLaunchScreenDurationInSeconds;
    private final String mDmsInfoPageUrl;
    private final String mLegalPageUrl;
    private final String mFaqPageUrl;
    private final String mEulaPageUrl;
    private final String mTermsOfUsePageUrl;
    private final String mPrivacyPageUrl;
    private final boolean mDisableApp;
    private final String mDisableAppMessage;
    private final boolean mHockeyAppEnabled;
    private final boolean mRatingsEnabled;
    private final int mRatingsShowAfterCount;

    /**
     * Private, so build() is the only way to get an instance. It copies each Builder value as it
     * stands at the moment build() runs.
     */
    private ConfigModel(Builder builder) {
        mServerBaseUrl = builder.mServerBaseUrl;
        mConfigFileFetchIntervalInMinutes = builder.mConfigFileFetchIntervalInMinutes;
        mGoogleAdUnitId = builder.mGoogleAdUnitId;
        mAdMobEnabled = builder.mAdMobEnabled;
        mEmailToSendLogs = builder.mEmailToSendLogs;
        mPremiumCodecs = builder.mPremiumCodecs;
        mAnalyticsEnabled = builder.mAnalyticsEnabled;
        mSponsorLogoLaunchScreenEnabled = builder.mSponsorLogoLaunchScreenEnabled;
        mSponsorLogoLaunchScreenDurationInSeconds = builder.mSponsorLogoLaunchScreenDurationInSeconds;
        mDmsInfoPageUrl = builder.mDmsInfoPageUrl;
        mLegalPageUrl = builder.mLegalPageUrl;
        mFaqPageUrl = builder.mFaqPageUrl;
        mEulaPageUrl = builder.mEulaPageUrl;
        mTermsOfUsePageUrl = builder.mTermsOfUsePageUrl;
        mPrivacyPageUrl = builder.mPrivacyPageUrl;
        mDisableApp = builder.mDisableApp;
        mDisableAppMessage = builder.mDisableAppMessage;
        mHockeyAppEnabled = builder.mHockeyAppEnabled;
        mRatingsEnabled = builder.mRatingsEnabled;
        mRatingsShowAfterCount = builder.mRatingsShowAfterCount;
    }

    public String getServerBaseUrl() {
        return mServerBaseUrl;
    }

    public int getConfigFileFetchIntervalInMinutes() {
        return mConfigFileFetchIntervalInMinutes;
    }

    public String getGoogleAdUnitId() {
        return mGoogleAdUnitId;
    }

    public boolean isAdMobEnabled() {
        return mAdMobEnabled;
    }

    public String getEmailToSendLogs() {
        return mEmailToSendLogs;
    }

    /**
     * Returns the live list rather than a copy. A caller that adds to or removes from it changes
     * this model, and also the Builder that created it.
     */
    public List<String> getPremiumCodecs() {
        return mPremiumCodecs;
    }

    public boolean isAnalyticsEnabled() {
        return mAnalyticsEnabled;
    }

    public boolean isSponsorLogoLaunchScreenEnabled() {
        return mSponsorLogoLaunchScreenEnabled;
    }

    public int getSponsorLogoLaunchScreenDurationInSeconds() {
        return mSponsorLogoLaunchScreenDurationInSeconds;
    }

    public String getDmsInfoPageUrl() {
        return mDmsInfoPageUrl;
    }

    public String getLegalPageUrl() {
        return mLegalPageUrl;
    }

    public String getFaqPageUrl() {
        Context context = DivXMobileApp.getContext();
        String languageCode = context.getResources().getConfiguration().locale.getCountry();
        return mFaqPageUrl;
    }

    public String getEulaPageUrl() {
        return mEulaPageUrl;
    }

    public String getTermsOfUsePageUrl() {
        return mTermsOfUsePageUrl;
    }

    public String getPrivacyPageUrl() {
        return mPrivacyPageUrl;
    }

    public boolean isDisableApp() {
        return mDisableApp;
    }

    public String getDisableAppMessage() {
        return mDisableAppMessage;
    }

    public boolean isHockeyAppEnabled() {
        return mHockeyAppEnabled;
    }

    public boolean isRatingsEnabled() {
        return mRatingsEnabled;
    }

    public int getRatingsShowAfterCount() {
        return mRatingsShowAfterCount;
    }

    /**
     * Mutable accumulator for ConfigModel. Each setter returns this so calls can be chained, and a
     * later call for the same property overwrites the earlier one. mAdMobEnabled,
     * mHockeyAppEnabled, mRatingsEnabled and mRatingsShowAfterCount are public, so code can also
     * assign them directly without the setters.
     */
    public static class Builder {
        private String mServerBaseUrl;
        /**
         * Default used when configFileFetchIntervalInMinutes(...) is never called. A Builder with
         * no calls at all produces a model that reports 60.
         */
        private int mConfigFileFetchIntervalInMinutes = 60;
        private String mGoogleAdUnitId;
        public boolean mAdMobEnabled;
        private String mEmailToSendLogs;
        /**
         * Starts empty, so a model built without any premiumCodec calls returns an empty list,
         * never null.
         */
        private List<String> mPremiumCodecs = new ArrayList<>();
        private boolean mAnalyticsEnabled;
        private boolean mSponsorLogoLaunchScreenEnabled;
        private int mSponsorLogoLaunchScreenDurationInSeconds;
        private String mDmsInfoPageUrl;
        private String mLegalPageUrl;
        private String mFaqPageUrl;
        private String mEulaPageUrl;
        private String mTermsOfUsePageUrl;
        private String mPrivacyPageUrl;
        private boolean mDisableApp;
        private String mDisableAppMessage;
        public boolean mHockeyAppEnabled;
        public boolean mRatingsEnabled;
        public int mRatingsShowAfterCount;

        public Builder serverBaseUrl(String serverBaseUrl) {
            mServerBaseUrl = serverBaseUrl;
            return this;
        }

        public Builder configFileFetchIntervalInMinutes(int configFileFetchIntervalInMinutes) {
            mConfigFileFetchIntervalInMinutes = configFileFetchIntervalInMinutes;
            return this;
        }

        public Builder googleAdUnitId(String googleAdUnitId) {
            mGoogleAdUnitId = googleAdUnitId;
            return this;
        }

        public Builder adMobEnabled(boolean adMobEnabled) {
            mAdMobEnabled = adMobEnabled;
            return this;
        }

        public Builder emailToSendLogs(String emailToSendLogs) {
            mEmailToSendLogs = emailToSendLogs;
            return this;
        }

        /**
         * Appends to the list instead of replacing it, which lets codecs be added one at a time.
         * Duplicates are kept: calling it with "x" and then "x" again leaves two entries. A null
         * argument is stored as a null element, because ArrayList accepts nulls.
         */
        public Builder premiumCodec(String premiumCodec) {
            mPremiumCodecs.add(premiumCodec);
            return this;
        }

        public Builder analyticsEnabled(boolean analyticsEnabled) {
            mAnalyticsEnabled = analyticsEnabled;
            return this;
        }

        public Builder sponsorLogoLaunchScreenEnabled(boolean sponsorLogoLaunchScreenEnabled) {
            mSponsorLogoLaunchScreenEnabled = sponsorLogoLaunchScreenEnabled;
            return this;
        }

        public Builder sponsorLogoLaunchScreenDurationInSeconds(int sponsorLogoLaunchScreenDurationInSeconds) {
            mSponsorLogoLaunchScreenDurationInSeconds = sponsorLogoLaunchScreenDurationInSeconds;
            return this;
        }

        public Builder dmsInfoPageUrl(String dmsInfoPageUrl) {
            mDmsInfoPageUrl = dmsInfoPageUrl;
            return this;
        }

        public Builder legalPageUrl(String legalPageUrl) {
            mLegalPageUrl = legalPageUrl;
            return this;
        }

        public Builder faqPageUrl(String faqPageUrl) {
            mFaqPageUrl = faqPageUrl;
            return this;
        }

        public Builder eulaPageUrl(String eulaPageUrl) {
            mEulaPageUrl = eulaPageUrl;
            return this;
        }

        public Builder termsOfUsePageUrl(String termsOfUsePageUrl) {
            mTermsOfUsePageUrl = termsOfUsePageUrl;
            return this;
        }

        public Builder privacyPageUrl(String privacyPageUrl) {
            mPrivacyPageUrl = privacyPageUrl;
            return this;
        }

        public Builder disableApp(boolean disableApp) {
            mDisableApp = disableApp;
            return this;
        }

        public Builder disableAppMessage(String disableAppMessage) {
            mDisableAppMessage = disableAppMessage;
            return this;
        }

        public Builder hockeyAppEnabled(boolean hockeyAppEnabled) {
            mHockeyAppEnabled = hockeyAppEnabled;
            return this;
        }

        public Builder ratingsEnabled(boolean ratingsEnabled) {
            mRatingsEnabled = ratingsEnabled;
            return this;
        }

        public Builder ratingsShowAfterCount(int ratingsShowAfterCount) {
            mRatingsShowAfterCount = ratingsShowAfterCount;
            return this;
        }

        /**
         * Can be called more than once. Each resulting model gets the scalar values current at
         * that call, but every model built from this Builder shares its single codec list.
         */
        public ConfigModel build() {
            return new ConfigModel(this);
        }
    }

}
