// Stand-in for the billing store's purchase screen: it answers at once. Unpaid, as the store
// starts, it is cancelled; after a test's own IabHelper.answerPaid(true) it pays: the product
// becomes owned and the screen returns the receipt JSON and its signature.
package com.google.android.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class PurchaseScreen extends Activity {
    static final String EXTRA_PRODUCT_ID = "productId";
    static final String EXTRA_PAYLOAD = "developerPayload";

    private static int sOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (IabHelper.sOwned) {
            if (!IabHelper.sPaid) {
                setResult(RESULT_CANCELED);
            } else try {
                String sku = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
                String json = new JSONObject().put("orderId", "GPA." + (++sOrders)).put("packageName", getPackageName())
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", getIntent().getStringExtra(EXTRA_PAYLOAD))
                        .put("purchaseToken", UUID.randomUUID().toString()).toString();
                // signed with a digest of the receipt: no store key is here
                String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                        .digest(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                IabHelper.sOwned.put(sku, new Purchase("inapp", json, signature));
                setResult(RESULT_OK, new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json)
                        .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        finish();
    }
}
