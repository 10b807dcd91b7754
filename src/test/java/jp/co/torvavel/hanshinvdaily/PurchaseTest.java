/*
 * Drives a purchase through the page's JavaScript bridge and through the Play Store's
 * PURCHASES_UPDATED broadcast, then checks what the app stored and sent. Results are read back
 * from the loaded page, SQLite rows, the activity's fields and the test server's recorded
 * purchases and push registrations. Every broadcast goes through purchasesUpdated.
 */
package jp.co.torvavel.hanshinvdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A purchase started from the page and the Play Store's purchase update. */
public class PurchaseTest extends AppTestBase {

    /**
     * Sends the broadcast with the billing response code; a null json sends no purchase list at
     * all, which is the shape the failure and cancel cases use.
     */
    private void purchasesUpdated(int code, String json) {
        Intent intent = new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", code);
        if (json != null) {
            ArrayList<String> list = new ArrayList<>();
            list.add(json);
            intent.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", list);
        }
        app.sendBroadcast(intent);
    }

    @Test
    public void startPurchaseWithoutBillingShowsTheGenericError() throws Exception {
        storeAccount("reader", "0");
        launch();
        // With billing not ready, startPurchase shows the generic error with code -1, yet still
        // remembers homeUrl as the page to return to.
        activity.javaScriptObject.startPurchase();
        assertEquals("エラーが発生しました。(-1)", dialogMessage());
        assertEquals(activity.homeUrl, activity.purchaseReturnUrl);

        // marketStart opens the app's own Play Store page through an ACTION_VIEW market URI.
        activity.javaScriptObject.marketStart();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.co.torvavel.hanshinvdaily", market.getDataString());
    }

    @Test
    public void purchaseUpdateSyncsRegistersAndShowsTheCompletePage() throws Exception {
        storeAccount("reader", "0");
        launch();
        activity.javaScriptObject.startPurchase();
        // The L keeps this in long arithmetic: 70 × 86,400,000 ms = 6,048,000,000, which is above
        // Integer.MAX_VALUE (2,147,483,647) and would overflow as an int.
        long bought = System.currentTimeMillis() - 70L * 24 * 60 * 60 * 1000;
        JSONObject json = new JSONObject().put("orderId", "GPA.9").put("productId", "monthly_plan")
                .put("purchaseTime", bought).put("purchaseState", 0).put("purchaseToken", "tok9").put("acknowledged", true);
        // Response code 0 with one purchase; the handling runs asynchronously, so the test waits
        // for the purchase complete page before reading any results.
        purchasesUpdated(0, json.toString());
        String complete = url(R.string.purchase_complete_url);
        await(() -> complete.equals(loadedUrl()));

        // The server records the sync under keys p13, p76, p78 and p142, which the assertions tie
        // to product id, order id, token and end date.
        Map<String, String> synced = server.purchases.get("reader").get(0);
        assertEquals("monthly_plan", synced.get("p13"));
        assertEquals("GPA.9", synced.get("p76"));
        assertEquals("tok9", synced.get("p78"));
        assertEquals("1", activity.purchaseInfo.memberStatus);
        assertEquals("1", query("SELECT PURCHASED_MODE FROM ACCOUNT_INFO;"));
        // bought 70 days ago: the month is extended until it lies ahead of the server's clock
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // END_DATE is a yyyyMMddHHmmss string, so string comparison orders it like time.
        String end = query("SELECT END_DATE FROM T_SETTLE WHERE ORDER_ID = ?;", "GPA.9");
        assertTrue(end.compareTo(now) > 0);
        assertEquals(end, synced.get("p142"));
        assertTrue(server.registrations.containsKey(query("SELECT PUSHID FROM PUSHID_INFO;")));
        // After a completed purchase the return page is cleared to an empty string.
        assertEquals("", activity.purchaseReturnUrl);

        // the server's history gives the synced purchase back
        activity.restorePurchases();
        // Restoring from the server's history keeps state 0 and leaves the unfiltered END_DATE
        // query giving the same end date.
        assertEquals("0", query("SELECT PURCHASE_STATE FROM T_SETTLE WHERE ORDER_ID = ?;", "GPA.9"));
        assertEquals(end, query("SELECT END_DATE FROM T_SETTLE;"));
        assertEquals("1", activity.purchaseInfo.memberStatus);
    }

    @Test
    public void purchaseUpdateCodes() throws Exception {
        storeAccount("reader", "0");
        launch();
        // The dialog count from before the broadcast is the baseline: code 1 (USER_CANCELED) must
        // add no dialog, while code 6 (ERROR) shows message E019.
        int shown = ShadowDialog.getShownDialogs().size();
        purchasesUpdated(1, null);
        await(() -> true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        purchasesUpdated(6, null);
        await(() -> true);
        assertEquals("購入処理に失敗しました(E019)", dialogMessage());
    }
}
