// Stand-in for the billing store's helper (com.google.android.iab.IabHelper): the store itself is
// not here. It answers unpaid: nothing is owned and its purchase screen (PurchaseScreen) is
// cancelled, until a test's own call to answerPaid(true).
package com.google.android.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // The store's side: whether it pays, and the purchases it holds as owned, by product id.
    static boolean sPaid;
    static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

    private volatile boolean mAsyncInProgress;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** A test's own call: the store pays (true) or answers unpaid (false, as it starts); either way nothing is owned. */
    public static void answerPaid(boolean paid) {
        synchronized (sOwned) {
            sPaid = paid;
            sOwned.clear();
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Calls back at once with success; the real helper reports only after binding the billing
        // service.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    public void dispose() {
        mPurchaseListener = null;
    }

    /** The details of the requested product ids ("ITEM_ID_LIST"), one JSON string each. */
    public ArrayList<String> getSkuDetails(int apiVersion, String itemType, Bundle querySkus) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String id : querySkus.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject().put("productId", id).put("type", itemType).put("title", id).toString());
            }
        } catch (JSONException e) {
            return null;
        }
        return details;
    }

    /** Reads the owned purchases on another thread and answers on the main thread. */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Set without any check; the real helper throws IllegalStateException while another async
        // call is running.
        mAsyncInProgress = true;
        new Thread(() -> {
            final Inventory inv;
            synchronized (sOwned) {
                inv = new Inventory(new LinkedHashMap<>(sOwned));
            }
            handler.post(() -> {
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            });
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        boolean owned;
        synchronized (sOwned) {
            owned = sOwned.containsKey(sku);
        }
        if (owned) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item: already owned."), null);
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(act, PurchaseScreen.class)
                .putExtra(PurchaseScreen.EXTRA_PRODUCT_ID, sku).putExtra(PurchaseScreen.EXTRA_PAYLOAD, extraData), requestCode);
    }

    /** Answers only the purchase screen's result for the request code given to launchPurchaseFlow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) return false;
        mPurchaseListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        Purchase purchase;
        try {
            // Parsed without verifying the signature, which the real helper checks.
            purchase = new Purchase("inapp", data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /** Removes the owned purchase with the same product id and token; else the store's 'item not owned'. */
    public void consume(Purchase itemInfo) throws IabException {
        // Only this map changes; the real helper asks the billing service to consume the token.
        synchronized (sOwned) {
            Purchase owned = sOwned.get(itemInfo.mSku);
            if (owned == null || !owned.mToken.equals(itemInfo.mToken)) {
                throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + itemInfo.mSku + ": item not owned."));
            }
            sOwned.remove(itemInfo.mSku);
        }
    }
}
