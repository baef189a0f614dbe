/*
 * Keeps at most one pending purchase receipt, stored under a single key in the app's private
 * shared preferences, so IaBilling can recover a purchase that has not yet been consumed. init
 * must be called first; until then every operation logs a warning and does nothing, and reads
 * return an empty string. Saving overwrites any earlier receipt.
 */
package com.y2k.unity.iab.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.Purchase;

import org.json.JSONException;

class ReceiptManager {
    private static final String PREF_P_RECEIPTS = "_gp_p_r_";

    private static final String TAG = "IaBilling";

    private static boolean enabled() {
        if (_prefs == null) {
            Log.w(TAG, "please init...");
            return false;
        }
        return true;
    }

    private static SharedPreferences _prefs = null;

    public static void init(Context context) {
        // The preferences file is named after the package and opened in private mode.
        _prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void clearAll() {
        if (enabled()) {
            SharedPreferences.Editor editor = _prefs.edit();
            editor.remove(PREF_P_RECEIPTS);
            editor.commit();
        }
    }

    public static String getSavedPurchasedReceipt() {
        // The contains check is made first, so a missing key and an uninitialised manager both
        // give "".
        return (enabled() && _prefs.contains(PREF_P_RECEIPTS)) ? _prefs.getString(PREF_P_RECEIPTS, "") : "";
    }

    public static void savePurchasedReceipt(String receiptsJson) {
        // Empty or null receipts are ignored, so an earlier saved receipt is not wiped by them.
        if (enabled() && !TextUtils.isEmpty(receiptsJson)) {
            SharedPreferences.Editor editor = _prefs.edit();
            editor.putString(PREF_P_RECEIPTS, receiptsJson);
            editor.commit();
        }
    }

    /**
     * Removes the saved receipt only when its parsed order id equals orderId; a different id
     * leaves it in place, and an unparseable stored value is logged and kept.
     */
    public static void clearPurchasedReceipt(String orderId) {
        if (enabled() && !TextUtils.isEmpty(orderId) && _prefs.contains(PREF_P_RECEIPTS)) {
            final String jsonString = _prefs.getString(PREF_P_RECEIPTS, "");
            try {
                Purchase p = new Purchase("inapp", jsonString);
                if (p.getOrderId().compareTo(orderId) == 0) {
                    SharedPreferences.Editor editor = _prefs.edit();
                    editor.remove(PREF_P_RECEIPTS);
                    editor.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
