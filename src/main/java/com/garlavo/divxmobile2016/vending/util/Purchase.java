/*
 * Parses one purchase JSON record once, at construction, and keeps its productId as the SKU, its
 * developer payload, and the raw JSON for toString.
 */
package com.garlavo.divxmobile2016.vending.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the store reports it: its purchase data (JSON) and the store's signature.
 */
public class Purchase
{
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOriginalJson;

    Purchase(String jsonPurchaseInfo) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // getString throws JSONException when productId is missing, so a record without it never
        // becomes a Purchase.
        mSku = o.getString("productId");
        // optString does not throw when developerPayload is absent, unlike getString above.
        mDeveloperPayload = o.optString("developerPayload");
        mOriginalJson = jsonPurchaseInfo;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + mOriginalJson;
    }
}
