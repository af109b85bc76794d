/*
 * Shows an upgrade offer as an action-sheet dialog and passes the user's choice to a listener. The
 * constructor inflates the layout and wires both buttons; callers may then set a custom message
 * and call show(). Either button closes the dialog.
 */
package com.garlavo.divxmobile2016.vending;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlavo.divxmobile2016.R;

public class PremiumUpgradePanel {

    private final OnButtonClickListener mListener;
    private final  Dialog mDialog;

    public interface OnButtonClickListener {
        void onUpgradeNow();
        void onNotNow();
    }

    /**
     * The listener is called on every click without a null check, so it must not be null.
     */
    public PremiumUpgradePanel(Context context, OnButtonClickListener listener) {

        mListener = listener;

        mDialog = new Dialog(context, R.style.AppTheme_ActionSheet);
        mDialog.setContentView(R.layout.premium_upgrade);

        Button purchaseButton = (Button)mDialog.findViewById(R.id.purchase_button);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog is dismissed here, but after it for the
                // not-now button.
                mListener.onUpgradeNow();
                mDialog.dismiss();
            }
        });

        Button notnowButton = (Button)mDialog.findViewById(R.id.not_now_button);

        notnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                mListener.onNotNow();
            }
        });
    }

    /**
     * Only replaces the text of the TextView already in the layout, so it works before or after
     * show().
     */
    public void setCustomMessage(String customMessage) {
        TextView textView = (TextView) mDialog.findViewById(R.id.premium_upgrade_textview);
        textView.setText(customMessage);
    }

    public void show() {
        mDialog.show();
    }
}
