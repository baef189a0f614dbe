// Stand-in for the billing store's inventory (com.google.android.iab.Inventory): the purchases
// the store holds as owned, by product id.
package com.google.android.iab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> purchases) {
        mPurchaseMap = purchases;
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.mItemType.equals(itemType)) skus.add(p.mSku);
        }
        return skus;
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
