/*
 * Holds the result of a store query in two maps keyed by SKU: the owned purchases and the raw JSON
 * details of items. Code in the same package fills them through addPurchase and addSkuDetails, and
 * callers read purchases through getPurchase.
 */
package com.garlavo.divxmobile2016.vending.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a store query found: the owned items, and the store's details (JSON) of those items when
 * they were asked for.
 */
public class Inventory
{
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();
    private final Map<String, String> mSkuDetailsMap = new HashMap<>();

    /** Returns the purchase of sku, or null when the account does not own it. */
    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase)
    {
        // Keyed by the purchase's SKU, so a second purchase with the same SKU replaces the first.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(String sku, String json)
    {
        mSkuDetailsMap.put(sku, json);
    }

    @Override
    public String toString()
    {
        return "Inventory: owned " + mPurchaseMap.keySet() + ", details " + mSkuDetailsMap.keySet();
    }
}
