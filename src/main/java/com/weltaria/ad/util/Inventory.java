/*
 * Keeps owned purchases keyed by product id, so a second purchase of the same id replaces the
 * first, and an unknown id gives null.
 */
package com.weltaria.ad.util;

import java.util.HashMap;

/**
 * The purchases the user owns, by product id.
 */
public class Inventory {
    private final HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
