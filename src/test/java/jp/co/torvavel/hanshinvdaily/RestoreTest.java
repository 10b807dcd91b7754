/*
 * Restores purchases from the test server's history at launch and checks what follows from them.
 * Each test stores an account, seeds or breaks server paths, launches, then checks membership
 * status, the loaded page, ACCOUNT_INFO, T_SETTLE and PUSHID_INFO rows, and the push registration
 * sent. Cases cover an unexpired purchase, an expired one, refused or erroring push registration,
 * a member whose purchase has lapsed, and an unreachable history.
 */
package jp.co.torvavel.hanshinvdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/** Purchases restored from the server's history. */
public class RestoreTest extends AppTestBase {

    @Test
    public void unexpiredPurchaseMakesAMemberAndRegistersPush() throws Exception {
        storeAccount("reader", "0");
        // History dates are yyyyMMddHHmmss; the end date lies far ahead of any clock, so the
        // purchase counts as unexpired.
        serverPurchase("reader", "GPA.1", "20261201093000", "20990101093000");
        launch();
        assertEquals(app.getString(R.string.home_url), loadedUrl());
        assertEquals("1", activity.purchaseInfo.memberStatus);
        assertEquals("1", query("SELECT PURCHASED_MODE FROM ACCOUNT_INFO;"));
        assertEquals("20990101093000", query("SELECT END_DATE FROM T_SETTLE WHERE ORDER_ID = ?;", "GPA.1"));

        String pushId = query("SELECT PUSHID FROM PUSHID_INFO;");
        // Push registration finishes asynchronously; the wait ends once REGID holds the activity's
        // registration token.
        await(() -> activity.registrationId.equals(query("SELECT REGID FROM PUSHID_INFO;")));
        Map<String, String> sent = server.registrations.get(pushId);
        assertEquals(activity.registrationId, sent.get("reg_id"));
        // The registration sends purchase and limit days cut to yyyyMMdd, so 20261201093000
        // becomes 20261201 and 20990101093000 becomes 20990101.
        assertEquals("20261201", sent.get("purchase_day"));
        assertEquals("20990101", sent.get("limit_day"));
        assertEquals("1", sent.get("select1"));
        // Unlike the registration's limit_day, REGID_ENDDAT keeps the full end timestamp.
        assertEquals("20990101093000", query("SELECT REGID_ENDDAT FROM PUSHID_INFO;"));
    }

    @Test
    public void refusedPushRegistrationShowsItsDialog() throws Exception {
        storeAccount("reader", "0");
        serverPurchase("reader", "GPA.4", "20261201093000", "20990101093000");
        // Making the registration path unreachable must show the push error dialog and leave REGID
        // empty.
        server.missing.add("/m/regist.html");
        launch();
        String error = app.getString(R.string.dialog_message_pushseterror);
        await(() -> error.equals(dialogMessage()));
        assertEquals(error, dialogMessage());
        assertEquals("", query("SELECT REGID FROM PUSHID_INFO;"));
    }

    @Test
    public void pushRegistrationAnsweredWithAnErrorLineShowsItsDialog() throws Exception {
        storeAccount("reader", "0");
        serverPurchase("reader", "GPA.5", "20261201093000", "20990101093000");
        // A reply body of "ERROR" counts as a refusal just like an unreachable path; the finally
        // removes the canned reply even when the wait fails.
        server.files.put("/m/regist.html", "ERROR".getBytes(StandardCharsets.US_ASCII));
        String error = app.getString(R.string.dialog_message_pushseterror);
        try {
            launch();
            await(() -> error.equals(dialogMessage()));
        } finally {
            server.files.remove("/m/regist.html");
        }
        assertEquals(error, dialogMessage());
        assertEquals("", query("SELECT REGID FROM PUSHID_INFO;"));
    }

    @Test
    public void expiredPurchaseIsDroppedFromTheHistory() throws Exception {
        storeAccount("reader", "0");
        // Both dates lie in the past, so the purchase is dropped, status stays 0 and the free home
        // page loads.
        serverPurchase("reader", "GPA.2", "20200101000000", "20200201000000");
        launch();
        assertEquals("0", activity.purchaseInfo.memberStatus);
        assertEquals(app.getString(R.string.home_free_url), loadedUrl());
    }

    @Test
    public void memberWhoBecameFreeSeesTheExpiryDialog() throws Exception {
        // Stored as a member with no purchase on the server: launch turns the account free, shows
        // the expiry dialog and sets expiredNotified.
        storeAccount("reader", "1");
        launch();
        assertEquals("購入の有効期限が切れました。", dialogMessage());
        assertTrue(activity.expiredNotified);
        assertEquals("0", query("SELECT PURCHASED_MODE FROM ACCOUNT_INFO;"));
    }

    @Test
    public void unreachableHistoryShowsMessage27() throws Exception {
        storeAccount("reader", "0");
        // With the history path unreachable, launch shows message E027 and the user stays free.
        server.missing.add("/m/history.html");
        launch();
        assertEquals("サーバーに接続できません(E027)", dialogMessage());
        assertEquals("0", activity.purchaseInfo.memberStatus);
    }
}
