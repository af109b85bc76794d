/*
 * Stand-in: the Play store's billing service (action com.android.vending.billing.InAppBillingService.BIND,
 * package com.android.vending), a host program these machines lack. It answers as the store does
 * for an account that has bought nothing: no owned item, and a purchase screen that ends unpaid
 * (RESULT_CANCELED, user cancelled). It has no signing key, so it signs nothing. Only a test's own
 * call to recordPurchase() makes an item owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** purchase data (JSON) by package name + "/" + sku */
    private final Map<String, String> mPurchases = new LinkedHashMap<>();

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
    {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            if (mPurchases.containsKey(packageName + "/" + sku))
            {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
            Intent intent = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("sku", sku);
            Bundle bundle = response(RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (Map.Entry<String, String> purchase : mPurchases.entrySet())
            {
                // type and continuationToken are ignored here; the store filters purchases by type
                // and splits long lists with a continuation token.
                if (purchase.getKey().startsWith(packageName + "/"))
                {
                    skus.add(purchase.getKey().substring(packageName.length() + 1));
                    data.add(purchase.getValue());
                    // An empty signature, whereas the store returns a signature of each purchase's
                    // data that the app's public key verifies.
                    signatures.add("");
                }
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /** For tests only: records that the account owns sku of packageName, bought with developerPayload. */
    public void recordPurchase(String packageName, String sku, String developerPayload) throws JSONException
    {
        JSONObject purchase = new JSONObject()
                .put("orderId", "standin." + mPurchases.size())
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", packageName + "." + sku);
        mPurchases.put(packageName + "/" + sku, purchase.toString());
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** The store's purchase screen: the account pays nothing, so it ends cancelled. */
    public static class BuyActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // This screen always ends cancelled; the store's screen lets the user pay and then
            // returns RESULT_OK with the purchase data and its signature.
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
            finish();
        }
    }
}
