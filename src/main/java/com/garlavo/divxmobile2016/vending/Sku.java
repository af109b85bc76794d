/*
 * Pairs a product id with a payload string; both are fixed in the constructor and only read
 * through the two getters.
 */
package com.garlavo.divxmobile2016.vending;

public class Sku {

    private final String mProductId;
    private final String mPayload;

    public Sku(String productId, String payload) {
        mProductId = productId;
        mPayload = payload;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getPayload() {
        return mPayload;
    }
}
