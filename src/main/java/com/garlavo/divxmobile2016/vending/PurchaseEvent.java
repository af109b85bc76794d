/*
 * Wraps the Sku of a purchase in an event object whose reference never changes.
 */
package com.garlavo.divxmobile2016.vending;

public class PurchaseEvent {

    private final Sku mSku;

    public PurchaseEvent(Sku sku) {
        mSku = sku;
    }

    public Sku getSku() {
        return mSku;
    }
}
