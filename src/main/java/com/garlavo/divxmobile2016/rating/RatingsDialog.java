/*
 * Decides whether to show an in-app rating prompt and records the outcome in a private preference
 * file named after the package. A caller bumps a stored startup counter through
 * incrementAppStartupCount, and canShow lets show build the dialog only when the remote config
 * enables ratings, the user has not rated yet, and the counter has reached the configured
 * threshold. The dialog's rating bar writes mNumStars, which onClick reads when a button is
 * pressed. "Not now" resets the counter so the wait starts over. "Rate now" marks the user as
 * rated and either opens the store listing or posts a thank-you snackbar.
 */
package com.garlavo.divxmobile2016.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.config.ConfigManager;

public class RatingsDialog implements DialogInterface.OnClickListener {

    private static final String TAG = RatingsDialog.class.getSimpleName();

    private static final String RATINGS_APP_STARTUP_COUNT = "ratings-app-startup-count";
    private static final String RATINGS_APP_VERSION = "ratings-app-version";
    private static final String RATINGS_USER_DID_RATE = "ratings-user-did-rate";

    /**
     * Last star count chosen in the rating bar, truncated to a whole number. It stays 0 if a
     * button is pressed without touching the bar, and show does not reset it, so a reused instance
     * keeps the previous choice.
     */
    int mNumStars;

    public RatingsDialog() {}

    public void show(Context context) {
        // Nothing is inflated or shown when canShow is false, so show can be called
        // unconditionally.
        if(canShow()) {
            View dialogContent =
                    LayoutInflater.from(context).inflate(R.layout.fragment_rating, null);
            RatingBar ratingBar = (RatingBar) dialogContent.findViewById(R.id.rating_bar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    Log.d(TAG, "onRatingChanged() called with: " + "ratingBar = [" + ratingBar + "], rating = [" + rating + "], fromUser = [" + fromUser + "]");
                    // The cast drops any fraction: 3.5 becomes 3, which onClick then treats as a
                    // low rating.
                    mNumStars = (int) rating;
                }
            });

            // Both buttons report to this object, which tells them apart by the which code in
            // onClick.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_title_rate_divx_mobile)
                    .setView(dialogContent)
                    .setNegativeButton(R.string.button_ratings_not_now, this)
                    .setPositiveButton(R.string.button_ratings_rate_now, this)
                    .create();
            dialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Resetting also clears the did-rate flag, so canShow becomes true again once the
                // counter climbs back to the threshold.
                resetAppStartupCount();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Only 4 or more whole stars lead to the store. Ratings of 0 to 3, including an
                // untouched bar, only get the snackbar.
                if(mNumStars > 3) {
                    openDeepLinkToProductDetailsPage();
                } else {
                    EventBus.getInstance().post(new SnackbarEvent("Thanks for your support!"));
                }
                // This is set on both branches, so after "rate now" canShow stays false whatever
                // the star count. Through setUserDidRate it also stores the version marker.
                setUserDidRate(true);
                break;
        }

        dialog.dismiss();
    }

    public void resetAppStartupCount() {
        Context context = DivXMobileApp.getContext();
        // Every method here uses getSharedPreferences with the package name, a different file from
        // the default preferences used by AppPrefs, so these keys live apart from those.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(RATINGS_APP_STARTUP_COUNT, 0);
        prefEditor.commit();

        setUserDidRate(false);
    }

    public int getAppStartupCount() {
        Context context = DivXMobileApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt(RATINGS_APP_STARTUP_COUNT, 0);
    }

    public void incrementAppStartupCount() {
        Context context = DivXMobileApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // This is a read, increment and write on the stored value. A missing key counts as 0, so
        // the first call stores 1.
        prefEditor.putInt(RATINGS_APP_STARTUP_COUNT, (prefs.getInt(RATINGS_APP_STARTUP_COUNT, 0) + 1));
        prefEditor.commit();
    }

    public void setUserDidRate(boolean didRate) {
        Context context = DivXMobileApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(RATINGS_USER_DID_RATE, didRate);
        // Only a true flag writes the version marker, and that write commits through its own
        // editor before this editor's flag is committed.
        if(didRate) {
            setRatingsAppVersion(110042);
        }
        prefEditor.commit();
    }

    public boolean getUserDidRate() {
        Context context = DivXMobileApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(RATINGS_USER_DID_RATE, false);
    }

    public void setRatingsAppVersion(int appVersionCode) {
        Context context = DivXMobileApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(RATINGS_APP_VERSION, appVersionCode);
        prefEditor.commit();
    }

    public int getRatingsAppVersion() {
        Context context = DivXMobileApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt(RATINGS_APP_VERSION, 0);
    }

    public boolean canShow() {

        // Example: ratings are enabled, no rating is recorded and the configured count is 5. A
        // stored count of 4 gives false, and the next incrementAppStartupCount makes it true. A
        // configured count of 0 or less passes on any startup count.
        return ConfigManager.getInstance().getConfigModel().isRatingsEnabled() &&
                !getUserDidRate() &&
                (getAppStartupCount() >= ConfigManager.getInstance().getConfigModel().getRatingsShowAfterCount());
    }

    public boolean appDidUpdate() {
        // True while the stored marker is below 110042. A missing marker reads as 0, so this stays
        // true until setUserDidRate(true) has stored 110042.
        return (getRatingsAppVersion() < 110042);
    }

    /**
     * Starts a new activity to view the Android market entry for DIVX Mobile. If Android market
     * isn't installed, a web browser will attempt to load a Google Play Store page instead
     */
    private void openDeepLinkToProductDetailsPage() {
        try {
            // Both intents are started from whichever activity DivXMobileApp reports as current,
            // and both build the id from this app's package name.
            DivXMobileApp.getInstance().getCurrentActivity()
                    .startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + DivXMobileApp.getContext().getPackageName())));

        } catch (Exception anfe) {
            // Any exception from the first start leads here, not only a missing handler for the
            // market scheme.
            DivXMobileApp.getInstance().getCurrentActivity()
                    .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + DivXMobileApp.getContext().getPackageName())));
        }
    }
}
