// Stand-in for the billing store's purchase (com.google.android.iab.Purchase): the store's receipt
// JSON, parsed, and its signature. The receipt-with-signature form is
// {"receipt": <original JSON>, "signature": <signature>}.
package com.google.android.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    final String mItemType;
    final String mOrderId;
    final String mSku;
    final int mPurchaseState;
    final String mDeveloperPayload;
    final String mToken;
    final String mOriginalJson;
    final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public Purchase(String itemType, String receiptJsonWithSignature) throws JSONException {
        this(itemType, new JSONObject(receiptJsonWithSignature));
    }

    private Purchase(String itemType, JSONObject withSignature) throws JSONException {
        this(itemType, withSignature.getString("receipt"), withSignature.getString("signature"));
    }

    public String getOrderId() {
        return mOrderId;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getReceiptJsonWithSignature() {
        try {
            return new JSONObject().put("receipt", mOriginalJson).put("signature", mSignature).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "):" + mOriginalJson;
    }
}
