/*
 * Bridges a Unity game to in-app billing: each public request starts an IabHelper through
 * RunIABHelper, runs one operation once setup reports back, and answers by sending a named method
 * call with a string payload to a Unity receiver object. Init must run first, because it creates
 * the shared _instance that the purchase activity relies on and initialises ReceiptManager.
 * Purchases run inside IabPurchaseActivity, which RequestPurchase starts; that activity launches
 * the purchase flow and hands its activity result back to the helper. A successful purchase
 * receipt is saved through ReceiptManager until a normal Consume clears it by order id. The single
 * _helper field is shared by every operation; GetSkuDetails, RestoreTransactions and the purchase
 * callback try to dispose it when they finish.
 */
package com.y2k.unity.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.IabException;
import com.google.android.iab.IabHelper;
import com.google.android.iab.IabResult;
import com.google.android.iab.Inventory;
import com.google.android.iab.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IaBilling {

    // const values
    private static final String TAG = "IaBilling";
    /**
     * Unity method names that each outcome is delivered to; each is passed as methodName to
     * SendMessage, so renaming one changes which receiver method gets called.
     */
    private static final String ON_RESTORED_TRANSACTIONS = "OnRestoredTransactions";
    private static final String ON_ERROR_RESTORED_TRANSACTIONS = "OnErrorRestoredTransactions";
    private static final String ON_PURCHASED = "OnPurchased";
    private static final String ON_ERROR_PURCHASED = "OnErrorPurchased";
    private static final String ON_ITEM_ALREADY_OWNED = "OnItemAlreadyOwned";
    private static final String ON_CANCELED_PURCHASE = "OnCanceledPurchase";
    private static final String ON_CONSUMED = "OnCosumed";
    private static final String ON_ERROR_CONSUMED = "OnErrorConsumed";
    private static final String ON_GET_SKULIST = "OnGetSkuList";
    private static final String ON_ERROR_GET_SKULIST = "OnErrorGetSkuList";

    /**
     * Gates OutputLog; it is reassigned on every Init call, even when the instance already exists.
     */
    private static boolean _outputLog;

    // static instance
    static IaBilling _instance = null;

    /**
     * Handed to launchPurchaseFlow; the same code comes back through onActivityResult and
     * handleActivityResult.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    // inner vaiables
    String _receiverName = "IABInterface";
    /**
     * Null means no helper is running. RunIABHelper creates it and ShotdownIABHelper disposes and
     * nulls it; both are synchronized on this instance.
     */
    private IabHelper _helper = null;

    private IaBilling() {
    }

    private IaBilling(String receiverName) {
        SetReceiverName(receiverName);
    }

    /**
     * Only the first call creates the instance, so later calls keep the first receiver name and
     * only update the log flag. UnityPlayer.currentActivity must be set, because ReceiptManager is
     * initialised from its application context.
     */
    public static IaBilling Init(String receiverName, boolean outputLog) {
        if (_instance == null) {
            _instance = new IaBilling(receiverName);
        }
        _outputLog = outputLog;

        ReceiptManager.init(UnityPlayer.currentActivity.getApplicationContext());
        return _instance;
    }


    /**
     * Turns the helper's setup callback into a boolean-and-message callback; on a failed setup it
     * tries to dispose the helper before telling the subclass.
     */
    private abstract class OnStartedListener implements IabHelper.OnIabSetupFinishedListener {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isFailure()) {
                Log.e(TAG, "Failure Starting In App Billing Service.");
                ShotdownIABHelper();
            }
            onIabStarted(result.isSuccess(), result.getMessage());
        }

        public abstract void onIabStarted(boolean result, String message);
    }

    /**
     * With an existing helper the listener is called at once with success and an empty message,
     * and setup is not repeated; otherwise setup starts and the listener runs when it completes. A
     * null listener is skipped only on the existing-helper path.
     */
    private synchronized void RunIABHelper(OnStartedListener listener) {
        if (_helper != null) {
            OutputLog("helper is existing already.");
            if (listener != null) listener.onIabStarted(true, "");
        } else {
            OutputLog("heper is created.");
            _helper = new IabHelper();
            _helper.startSetup(listener);
        }
    }

    /**
     * Disposal is refused while the helper reports an async operation in progress; the helper then
     * stays set and the next RunIABHelper reuses it.
     */
    final synchronized void ShotdownIABHelper() {
        if (_helper == null) Log.w(TAG, "helper is not existing.");
        else if (_helper.isAsyncInProgress())
            Log.w(TAG, "cannot shotdown helper because helper is in acync-progress.");
        else {
            _helper.dispose();
            _helper = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // get sku details

    public void GetSkuDetails(final String productIds) {
        RunIABHelper(new OnStartedListener() {
            @Override
            public void onIabStarted(boolean result, String message) {
                if (result) {
                    Bundle querySkus = new Bundle();

                    ArrayList<String> skuList = new ArrayList<String>();
                    if (!TextUtils.isEmpty(productIds)) {
                        // productIds is comma-separated, so "a,b" becomes ["a","b"]; an empty or
                        // null string sends an empty ITEM_ID_LIST.
                        String[] splits = TextUtils.split(productIds, ",");
                        for (String s : splits)
                            skuList.add(s);
                    }
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                    // Queries with version 3 and type "inapp". A null result is reported as a
                    // generic error; otherwise each returned string becomes one element of the
                    // JSON array sent to Unity.
                    ArrayList<String> resultList = _helper.getSkuDetails(3, "inapp", querySkus);
                    if (resultList == null) SendMessage(_receiverName, ON_ERROR_GET_SKULIST, "some error.");
                    else {
                        JSONArray json = new JSONArray(resultList);
                        SendMessage(_receiverName, ON_GET_SKULIST, json.toString());
                    }
                } else
                    SendMessage(_receiverName, ON_ERROR_GET_SKULIST, message);

                // Runs on both branches; after a failed setup the helper is already null, so this
                // only logs a warning.
                ShotdownIABHelper();
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // restore transactions

    public void RestoreTransactions() {
        RunIABHelper(new OnStartedListener() {
            @Override
            public void onIabStarted(boolean result, String message) {
                if (result) {
                    _helper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (result.isSuccess()) {
                                // Only owned "inapp" products are examined; a purchase state of 0
                                // is kept, while 1 or any other value is logged and dropped.
                                List<String> ownedSkus = inv.getAllOwnedSkus("inapp");
                                ArrayList<Purchase> restoreds = new ArrayList<Purchase>();
                                for (String psId : ownedSkus) {
                                    Purchase purchase = inv.getPurchase(psId);
                                    switch (purchase.getPurchaseState()) {
                                        case 0:
                                            OutputLog("purchase is succeeded.");
                                            restoreds.add(purchase);
                                            break;
                                        case 1:
                                        default:
                                            OutputLog("purchase is failed.");
                                            break;
                                    }
                                }

                                JSONArray json = new JSONArray();
                                for (Purchase p : restoreds) {
                                    try {
                                        // Each kept purchase is parsed from its
                                        // receipt-with-signature JSON; empty strings are skipped
                                        // and unparseable ones are logged and left out, so the
                                        // array can be shorter than restoreds.
                                        String pjs = p.getReceiptJsonWithSignature();
                                        if (!TextUtils.isEmpty(pjs)) {
                                            JSONObject obj = new JSONObject(pjs);
                                            json.put(obj);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Sent as a success even when nothing is owned, with the payload
                                // "[]".
                                SendMessage(_receiverName, ON_RESTORED_TRANSACTIONS, json.toString());
                            } else {
                                Log.e(TAG, "Query inventory error: " + result.getMessage());
                                SendMessage(_receiverName, ON_ERROR_RESTORED_TRANSACTIONS, result.getMessage());
                            }
                        }
                    });
                } else
                    SendMessage(_receiverName, ON_ERROR_RESTORED_TRANSACTIONS, message);

                // Called on both branches; if the helper still reports the inventory query in
                // progress, it is kept rather than disposed.
                ShotdownIABHelper();
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // purchase

    public String getUnprocessedPurchadedReceipt() {
        // Returns the last saved purchase receipt, or an empty string when none is saved or
        // ReceiptManager was not initialised.
        return ReceiptManager.getSavedPurchasedReceipt();
    }

    public void clearAllUnprocessedData() {
        // Drops the saved receipt without consuming anything.
        ReceiptManager.clearAll();
    }

    /**
     * Activity that hosts the purchase flow: it reads the product id and payload extras written by
     * RequestPurchase and starts PurchaseInner with itself as the launching activity. Being a
     * static nested class, it reaches billing state only through _instance, so Init must have run.
     */
    public static class IabPurchaseActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Intent intent = getIntent();
            final String productId = intent.getStringExtra(EXT_PRODUCT_ID);
            final String payload = intent.getStringExtra(EXT_DEV_PAYLOAD);

            try {
                _instance.PurchaseInner(this, productId, payload, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        OutputLog("purchase finished. result = " + result + ", purchase = " + info);
                        // Only the already-owned case finishes here; the other outcomes leave
                        // finishing to onActivityResult.
                        boolean doFinish = false;

                        if (result.isSuccess()) {
                            OutputLog("purchased.");
                            String jsonstring = info.getReceiptJsonWithSignature();
                            // The receipt is saved before Unity is notified, so it stays
                            // recoverable through getUnprocessedPurchadedReceipt until Consume
                            // clears it.
                            ReceiptManager.savePurchasedReceipt(jsonstring);
                            SendMessage(_instance._receiverName, ON_PURCHASED, jsonstring);
                        } else if (result.getResponse() == 7) {
                            // item already owned
                            OutputLog("purchased. item already owned.");
                            SendMessage(_instance._receiverName, ON_ITEM_ALREADY_OWNED, "");
                            doFinish = true;
                        } else if (result.getResponse() == -1005) {
                            // user canceled
                            OutputLog("canceled purchase.");
                            SendMessage(_instance._receiverName, ON_CANCELED_PURCHASE, "");
                        } else {
                            OutputLog("purchase error");
                            SendMessage(_instance._receiverName, ON_ERROR_PURCHASED, result.getMessage());
                        }

                        _instance.ShotdownIABHelper();

                        if (doFinish) finish();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "(onCreate) purchase exception item. " + e.getMessage());
                SendMessage(_instance._receiverName, ON_ERROR_PURCHASED, e.getMessage());
                finish();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The result goes to the helper first, and only an unclaimed result falls through to
            // the default handling; the activity finishes in both cases.
            if (!HandlePurchaseResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                if (_instance == null || _instance._helper == null)
                    Log.e(TAG, "purchase helper is not found.");
            }
            finish();
        }
    }

    private static final String EXT_PRODUCT_ID = "product";
    private static final String EXT_DEV_PAYLOAD = "payload";

    public void RequestPurchase(final String productId, final String extraDatas) {
        try {
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
            // because that context is not an activity.
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            Intent intent = new Intent(context, IabPurchaseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXT_PRODUCT_ID, productId);
            // without a payload the intent's hash code is used instead
            intent.putExtra(EXT_DEV_PAYLOAD, TextUtils.isEmpty(extraDatas) ? "" + intent.hashCode() : extraDatas);

            UnityPlayer.currentActivity.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "purchase exception. " + e.getMessage());
            SendMessage(_receiverName, ON_ERROR_PURCHASED, e.getMessage());
        }
    }

    /**
     * The helper needs the hosting activity to launch the purchase; the result comes back to that
     * activity's onActivityResult with PURCHASE_REQUEST_CODE.
     */
    private void PurchaseInner(final IabPurchaseActivity activity, final String productId, final String extraDatas, final IabHelper.OnIabPurchaseFinishedListener listener) {
        RunIABHelper(new OnStartedListener() {
            @Override
            public void onIabStarted(boolean result, String message) {
                if (!result)
                    SendMessage(_receiverName, ON_ERROR_PURCHASED, message);
                else
                    _helper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, listener, extraDatas);
            }
        });
    }

    private static boolean HandlePurchaseResult(int requestCode, int resultCode, Intent data) {
        // False when there is no instance, no helper, or the helper does not claim the result;
        // short-circuiting keeps a null helper from being touched.
        return _instance != null && _instance._helper != null &&
                _instance._helper.handleActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // consume

    public void ConsumeRestoredTransaction(String receipt, String signature) {
        try {
            // Restored consumes pass true, so the saved receipt is left untouched.
            Purchase purchase = new Purchase("inapp", receipt, signature);
            Consume(purchase, true);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "invalid argument(s)!");
            SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
        }
    }

    public void ConsumeRestoredTransaction(String transaction) {
        try {
            // This form parses the transaction string alone, with no separate signature.
            Purchase purchase = new Purchase("inapp", transaction);
            Consume(purchase, true);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "invalid argument(s)!");
            SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
        }
    }

    public void Consume(String receipt, String signature) {
        try {
            Purchase purchase = new Purchase("inapp", receipt, signature);
            // A normal consume passes false, so the saved receipt with the same order id is
            // cleared after a successful consume.
            Consume(purchase, false);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "invalid argument(s)!");
            SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
        }
    }

    /**
     * Only logs when no Unity activity is current. Otherwise, consume runs synchronously inside
     * the setup callback, and on success the receipt and signature are sent back as a JSON object
     * with keys "receipt" and "signature".
     */
    private void Consume(final Purchase purchase, final boolean isRestored) {
        if (UnityPlayer.currentActivity != null) {
            RunIABHelper(new OnStartedListener() {
                @Override
                public void onIabStarted(boolean result, String message) {
                    if (!result) {
                        SendMessage(_receiverName, ON_ERROR_CONSUMED, message);
                    } else {
                        try {
                            // If consume throws, the saved receipt is not cleared, and the method
                            // returns after reporting the error.
                            _helper.consume(purchase);
                            if (!isRestored)
                                ReceiptManager.clearPurchasedReceipt(purchase.getOrderId());
                        } catch (IabException e) {
                            e.printStackTrace();
                            SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject();
                            // putOpt omits a key whose value is null, so a purchase without a
                            // signature yields only "receipt".
                            json.putOpt("receipt", purchase.getOriginalJson());
                            json.putOpt("signature", purchase.getSignature());
                            SendMessage(_receiverName, ON_CONSUMED, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
                        }
                    }
                }
            });
        } else {
            Log.e(TAG, "Consuming was not launched because Application was not found!");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // send message

    public void SetReceiverName(String receiverName) {
        _receiverName = receiverName;
    }

    /**
     * An empty receiver name drops the message with only a log line; a null or empty message is
     * sent as "", and an UnsatisfiedLinkError from the native call is caught and logged.
     */
    public static void SendMessage(String receiverName, String methodName, String message) {
        if (TextUtils.isEmpty(receiverName)) {
            OutputLog("Receiver name is empty!");
        } else {
            try {
                if (TextUtils.isEmpty(message)) UnityPlayer.UnitySendMessage(receiverName, methodName, "");
                else UnityPlayer.UnitySendMessage(receiverName, methodName, message);
            } catch (UnsatisfiedLinkError e) {
                OutputLog("Receiver or Method is not found.");
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // log

    static void OutputLog(String log) {
        // Verbose output only when the flag from Init is true.
        if (_outputLog) Log.v(TAG, log);
    }
}
