/*
 * Robolectric tests for IaBilling, whose answers to the game are checked as messages of the form
 * "Receiver.Method(argument)", read through KeyboardPluginTest.sentToGame. IabHelper.answerPaid
 * decides whether the store's screen reports a payment. purchase walks the same path as a real
 * request: RequestPurchase starts IabPurchaseActivity, which starts PurchaseScreen for a result
 * that is fed back to it. setUp clears the static instance and the paid answer before Init runs
 * again.
 */
package com.y2k.unity.iab.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.iab.IabHelper;
import com.google.android.iab.PurchaseScreen;
import com.melvodor.yparty.unityplugin.KeyboardPluginTest;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IaBillingTest {
    private IaBilling billing;

    @Before
    public void setUp() {
        // A second Init keeps the existing instance's receiver name (see
        // receiverNameIsKeptByInitAndChangedBySetReceiverName), so the instance is cleared first
        // and this test's Init takes effect.
        IaBilling._instance = null;
        IabHelper.answerPaid(false);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        billing = IaBilling.Init("Shop", true);
        // Log lines written during setup are cleared, so sent sees only what each test causes.
        ShadowLog.clear();
    }

    /** The one message sent since the last call, which it clears. */
    private static String sent() {
        List<String> messages = KeyboardPluginTest.sentToGame();
        // The list is used as the failure message, so a wrong count shows what was actually sent.
        assertEquals(messages.toString(), 1, messages.size());
        ShadowLog.clear();
        return messages.get(0);
    }

    private static String arg(String message) {
        // Takes the text after the first '(' and drops the last character, e.g.
        // "Shop.OnGetSkuList([])" gives "[]".
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    /** Runs RequestPurchase as the game does: its activity opens, and so does the store's screen, whose result comes back. */
    private IaBilling.IabPurchaseActivity purchase(String productId) {
        billing.RequestPurchase(productId, "payload-1");
        // RequestPurchase does not open the store itself; it starts IabPurchaseActivity, whose
        // intent is taken here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IaBilling.IabPurchaseActivity host = Robolectric.buildActivity(IaBilling.IabPurchaseActivity.class, started).setup().get();
        // screen is null when the purchase activity started nothing for a result; then no result
        // is fed back.
        ShadowActivity.IntentForResult screen = shadowOf(host).getNextStartedActivityForResult();
        if (screen != null) {
            ShadowActivity store = shadowOf(Robolectric.buildActivity(PurchaseScreen.class, screen.intent).setup().get());
            // receiveResult delivers the store screen's result code and intent to the purchase
            // activity under the request code it used to start the screen.
            shadowOf(host).receiveResult(screen.intent, store.getResultCode(), store.getResultIntent());
        }
        return host;
    }

    private String paidReceipt(String productId) {
        IabHelper.answerPaid(true);
        purchase(productId);
        // The argument of OnPurchased is a JSON object that holds both receipt and signature.
        return arg(sent());
    }

    @Test
    public void skuDetailsAreBuiltFromTheRequestedIds() throws Exception {
        // The ids are comma-separated. The answer holds one detail per id in the order given, and
        // each detail is itself a JSON string.
        billing.GetSkuDetails("coin_100,coin_500");
        String message = sent();
        assertTrue(message, message.startsWith("Shop.OnGetSkuList("));
        JSONArray details = new JSONArray(arg(message));
        assertEquals(2, details.length());
        assertEquals("coin_100", new JSONObject(details.getString(0)).getString("productId"));
        assertEquals("coin_500", new JSONObject(details.getString(1)).getString("productId"));

        // An empty id list is answered with an empty array rather than with nothing.
        billing.GetSkuDetails("");
        assertEquals("Shop.OnGetSkuList([])", sent());
    }

    @Test
    public void receiverNameIsKeptByInitAndChangedBySetReceiverName() {
        // A second Init still answers to "Shop"; its "Other" is not taken.
        IaBilling again = IaBilling.Init("Other", false);
        again.GetSkuDetails("");
        assertEquals("Shop.OnGetSkuList([])", sent());

        // SetReceiverName on again also redirects billing's answers, so the two share one receiver
        // name.
        again.SetReceiverName("Other");
        billing.GetSkuDetails("");
        assertEquals("Other.OnGetSkuList([])", sent());

        // With an empty receiver name nothing is sent at all.
        billing.SetReceiverName("");
        billing.GetSkuDetails("");
        assertTrue(KeyboardPluginTest.sentToGame().isEmpty());
    }

    @Test
    public void restoreAnswersLaterWithTheOwnedReceipts() throws Exception {
        // RestoreTransactions answers later through the main looper, not during the call.
        billing.RestoreTransactions();
        assertTrue(KeyboardPluginTest.sentToGame().isEmpty());
        // Any log line under the IaBilling tag that starts with the given text counts.
        boolean kept = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IaBilling")) {
            kept |= item.msg.startsWith("cannot shotdown helper");
        }
        assertTrue("the helper is kept while the query runs", kept);
        assertEquals("Shop.OnRestoredTransactions([])", answered());

        // After one paid purchase, the restore lists exactly that receipt.
        String receipt = paidReceipt("gem");
        ShadowLog.clear();
        billing.RestoreTransactions();
        JSONArray restored = new JSONArray(arg(answered()));
        assertEquals(1, restored.length());
        // Both sides are parsed and written out again before comparing, so whitespace in the two
        // strings does not count.
        assertEquals(new JSONObject(receipt).toString(), restored.getJSONObject(0).toString());
    }

    private static String answered() {
        Looper main = Looper.getMainLooper();
        // Runs what is already posted, then polls for up to a second at a time, at most 10 times,
        // idling after each poll until a message arrives; sent then fails if none came.
        shadowOf(main).idle();
        for (int i = 0; i < 10 && KeyboardPluginTest.sentToGame().isEmpty(); i++) {
            ((ShadowPausedLooper) Shadow.extract(main)).poll(1000);
            shadowOf(main).idle();
        }
        return sent();
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        IaBilling.IabPurchaseActivity host = purchase("gem");
        // With answerPaid false the store reports no payment: the game gets OnCanceledPurchase
        // with an empty argument, the purchase activity closes, and no receipt is saved.
        assertEquals("Shop.OnCanceledPurchase()", sent());
        assertTrue(host.isFinishing());
        assertEquals("", billing.getUnprocessedPurchadedReceipt());
    }

    @Test
    public void paidPurchaseIsSavedAndThenOwned() throws Exception {
        IabHelper.answerPaid(true);
        IaBilling.IabPurchaseActivity host = purchase("gem");
        String message = sent();
        assertTrue(message, message.startsWith("Shop.OnPurchased("));
        assertTrue(host.isFinishing());
        JSONObject withSignature = new JSONObject(arg(message));
        JSONObject receipt = new JSONObject(withSignature.getString("receipt"));
        assertEquals("gem", receipt.getString("productId"));
        assertEquals("payload-1", receipt.getString("developerPayload"));
        assertEquals(0, receipt.getInt("purchaseState"));
        assertTrue(withSignature.getString("signature").length() > 0);
        // The saved receipt is the whole message argument, receipt and signature together.
        assertEquals(arg(message), billing.getUnprocessedPurchadedReceipt());

        // A second purchase of the same unconsumed product is answered as already owned, and the
        // activity still closes.
        host = purchase("gem");
        assertEquals("Shop.OnItemAlreadyOwned()", sent());
        assertTrue(host.isFinishing());

        billing.clearAllUnprocessedData();
        assertEquals("", billing.getUnprocessedPurchadedReceipt());
    }

    @Test
    public void purchaseResultForAnotherRequestIsNotAnswered() {
        // Even with a null payload, the request still carries a non-empty payload extra.
        billing.RequestPurchase("gem", null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getStringExtra("payload").length() > 0);
        IaBilling.IabPurchaseActivity host = Robolectric.buildActivity(IaBilling.IabPurchaseActivity.class, started).setup().get();
        // A result for request code 1 with no data is not one the activity waits for: it sends
        // nothing, yet the activity still finishes.
        shadowOf(host).callOnActivityResult(1, android.app.Activity.RESULT_OK, null);
        assertTrue(KeyboardPluginTest.sentToGame().isEmpty());
        assertTrue(host.isFinishing());
    }

    @Test
    public void consumeRemovesTheItemAndClearsItsSavedReceipt() throws Exception {
        JSONObject withSignature = new JSONObject(paidReceipt("gem"));
        String receipt = withSignature.getString("receipt");
        String signature = withSignature.getString("signature");

        // Consume takes receipt and signature separately and echoes them back as one object; it
        // also clears the saved receipt.
        billing.Consume(receipt, signature);
        assertEquals("Shop.OnCosumed(" + withSignature + ")", sent());
        assertEquals("", billing.getUnprocessedPurchadedReceipt());

        // Consuming the same item again gives OnErrorConsumed, and so does text that is not JSON.
        billing.Consume(receipt, signature);
        assertTrue(sent().startsWith("Shop.OnErrorConsumed("));
        billing.Consume("not json", signature);
        assertTrue(sent().startsWith("Shop.OnErrorConsumed("));

        // Once consumed, the product can be bought again instead of being reported as owned.
        purchase("gem");
        assertTrue(sent().startsWith("Shop.OnPurchased("));
    }

    @Test
    public void restoredConsumeTakesBothFormsAndKeepsTheSavedReceipt() throws Exception {
        String saved = paidReceipt("gem");
        // The single-argument form takes the saved receipt-with-signature text. Unlike Consume, it
        // leaves the saved receipt in place.
        billing.ConsumeRestoredTransaction(saved);
        assertEquals("Shop.OnCosumed(" + saved + ")", sent());
        assertEquals(saved, billing.getUnprocessedPurchadedReceipt());

        JSONObject withSignature = new JSONObject(paidReceipt("coin"));
        // The two-argument form takes receipt and signature separately and answers with them
        // joined into one object.
        billing.ConsumeRestoredTransaction(withSignature.getString("receipt"), withSignature.getString("signature"));
        assertEquals("Shop.OnCosumed(" + withSignature + ")", sent());

        // A repeat consume fails, and so does a wrapper with an empty receipt and no signature.
        billing.ConsumeRestoredTransaction(withSignature.getString("receipt"), withSignature.getString("signature"));
        assertTrue(sent().startsWith("Shop.OnErrorConsumed("));
        billing.ConsumeRestoredTransaction("{\"receipt\": \"{}\"}");
        assertTrue(sent().startsWith("Shop.OnErrorConsumed("));
    }
}
