/*
 * A settings row that offers one premium product for purchase. It switches between a progress
 * spinner and a purchase button while it asks the vending manager whether the product is already
 * owned. Binding the row captures both views and starts that ownership check. The answer either
 * turns the button into a disabled "purchased" label or leaves it enabled with a click handler
 * that starts the purchase. A purchase that succeeds or fails posts a snackbar message through the
 * event bus. The two view fields are shared by every method and are set only once the row has been
 * bound.
 */
package com.garlavo.divxmobile2016.settings;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.vending.VendingManager;

public class PremiumUpgradePreference extends Preference {
    private static final String TAG = PremiumUpgradePreference.class.getSimpleName();
    /**
     * Null until onBindViewHolder runs; updatePurchaseButtonState and setButtonState test it, so
     * calling them before binding does nothing.
     */
    private Button mPurchaseButton;
    private ProgressBar mProgressBar;
    /**
     * The same id goes to both the ownership query and the purchase call, so they always refer to
     * one product.
     */
    private final String mProductId = "com.garlavo.divxmobile2016";

    public PremiumUpgradePreference(Context context) {
        super(context, null);
    }

    public PremiumUpgradePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PremiumUpgradePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PremiumUpgradePreference(Context context, AttributeSet attrs,
                                   int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // This layout must contain purchase_button and purchase_progress, which onBindViewHolder
        // looks up by id.
        setLayoutResource(R.layout.prefs_format_premium_upgrade);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The views are looked up again on every bind, because a recycled holder can hand over
        // different view instances.
        mPurchaseButton = (Button) holder.findViewById(R.id.purchase_button);
        mProgressBar = (ProgressBar) holder.findViewById(R.id.purchase_progress);

        updatePurchaseButtonState();
    }

    public void updatePurchaseButtonState() {
        if (mPurchaseButton != null) {
            // The old listener is cleared and the label reset before the query starts. Without
            // this, a click handler left from an earlier "not purchased" state could start a
            // purchase while ownership is still unknown.
            showProgress(true);
            mPurchaseButton.setOnClickListener(null);
            mPurchaseButton.setText(R.string.button_purchase);
            VendingManager.getInstance().hasPurchase(mProductId, new VendingManager.ProductQueryResultCallback() {
                @Override
                public void onResult(final boolean didPurchase) {
                    if (getContext() != null) {
                        // The views are changed only inside a Runnable passed to
                        // Util.runOnUiThread, so the callback thread never touches them directly.
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                setButtonState(didPurchase);
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "onError: ");
                    // An error hides the spinner but never calls setButtonState, so the button
                    // comes back with its reset label and no click listener.
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Spinner and button are never shown together. There is no null check here, so both views must
     * already be bound.
     */
    void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mPurchaseButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    void setButtonState(boolean didPurchase) {
        if (mPurchaseButton != null) {
            if (didPurchase) {
                mPurchaseButton.setText(R.string.button_purchased);
                mPurchaseButton.setEnabled(false);
                // Alpha 0 removes the background, so the disabled button shows only its
                // "purchased" label.
                mPurchaseButton.getBackground().setAlpha(0);
            } else {
                mPurchaseButton.setText(getContext().getString(R.string.button_purchase));
                mPurchaseButton.setEnabled(true);
                // Full opacity is restored because the same button may have been made transparent
                // on an earlier bind.
                mPurchaseButton.getBackground().setAlpha(255);

                mPurchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick: purchase");
                        showProgress(true);
                        VendingManager.getInstance().purchaseProduct(mProductId, new VendingManager.ProcuctPurchaseResultCallback() {
                            @Override
                            public void onSuccess() {
                                showProgress(false);
                                if (getContext() != null) {
                                    // A successful purchase switches straight to the purchased
                                    // state; the ownership query is not run again.
                                    setButtonState(true);
                                }
                                // The message is built and posted inside a Runnable for the UI
                                // thread, the same way the query result is handled.
                                Util.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getInstance()
                                                .post(new SnackbarEvent(getContext().getString(R.string.snackbar_message_successfully_purchased_premium_upgrade)));
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int resultCode, String message) {
                                Log.d(TAG, "purchase failed: ["+ resultCode + "] "+ message);
                                showProgress(false);
                                Util.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getInstance()
                                                .post(new SnackbarEvent(getContext().getString(R.string.snackbar_message_purchase_failed)));
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }
}
