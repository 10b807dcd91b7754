/*
 * Drives HvdActivity's launch paths against BackendServer. Without a stored account, the activity
 * starts an account chooser for a result. Tests answer or cancel it, then check the stored user,
 * the loaded free home page and the exit dialog. With an account stored, launch loads settings,
 * the menu and a push ID before loading the free home page. Other tests make the server drop a
 * file, stop, or require a newer version, then check the fatal or non-fatal error dialog that
 * results.
 */
package jp.co.torvavel.hanshinvdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.v_2;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import server.BackendServer;

/** The first launch and a launch with an account. */
public class LaunchTest extends AppTestBase {

    /**
     * getNextStartedActivityForResult removes the intent it returns, so a later call waits for the
     * next chooser.
     */
    private ShadowActivity.IntentForResult awaitChooser() throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult();
    }

    @Test
    public void firstLaunchAsksForAccountAndGoesOn() throws Exception {
        launch();
        ShadowActivity.IntentForResult chooser = awaitChooser();
        assertEquals(42, chooser.requestCode);
        assertEquals(" DailyReaderApp/1.0", activity.userAgentSuffix);
        // T_KAKIN already holds one row before any account is picked.
        assertEquals("1", query("SELECT COUNT(*) FROM T_KAKIN;"));

        // The test expects the stored USER_ID to be the chosen account name without its domain
        // part.
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@gmail.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        // Keeping the old v_2 lets the test check below that picking an account closed the
        // database handle the activity held before.
        v_2 earlier = activity.dbHelper;
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        await(() -> loadedUrl() != null);
        assertFalse(((SQLiteDatabase) earlier.b).isOpen());
        assertEquals("reader", query("SELECT USER_ID FROM ACCOUNT_INFO;"));
        assertEquals(app.getString(R.string.home_free_url), loadedUrl());
        assertEquals(4, activity.menuItems.length);
    }

    @Test
    public void cancellingTheChooserAsksToExit() throws Exception {
        launch();
        ShadowActivity.IntentForResult chooser = awaitChooser();
        // A cancelled chooser brings up the exit question. Answering no starts the chooser again
        // and leaves the activity registered with its database open.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("アプリを終了してもよろしいですか?", dialogMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(42, awaitChooser().requestCode);
        assertEquals(activity, ActivityHolder.activity);
        assertTrue(((SQLiteDatabase) activity.dbHelper.b).isOpen());

        // The second cancel is answered yes, which finishes the activity.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithAccountLoadsSettingsMenuAndPushId() throws Exception {
        storeAccount("reader", "0");
        launch();
        assertEquals(app.getString(R.string.home_free_url), loadedUrl());
        assertEquals("", dialogMessage());
        assertEquals("monthly_plan", activity.purchaseInfo.productInfos.get(0).productId);
        // 5 × 60 × 1000 = 300000 ms, which is the restore interval the settings are expected to
        // yield.
        assertEquals(5L * 60L * 1000L, activity.purchaseInfo.restoreIntervalMs);
        // Three push options stored with END_FLG '0' are expected after launch.
        assertEquals("3", query("SELECT COUNT(*) FROM PUSH_OPT WHERE END_FLG = '0';"));
        String pushId = query("SELECT PUSHID FROM PUSHID_INFO;");
        // The push ID stored locally must be one the server handed out.
        assertTrue(server.pushIds.contains(pushId));
        // The registration ID must be the token Firebase Messaging gives.
        assertEquals(FirebaseMessaging.getInstance(FirebaseApp.getInstance()).blockingGetToken(), activity.registrationId);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("HvdApp"));
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" DailyReaderApp/1.0"));
        assertEquals("0", activity.purchaseInfo.memberStatus);
        assertEquals("0", query("SELECT PURCHASED_MODE FROM ACCOUNT_INFO;"));
    }

    @Test
    public void withoutPlayServicesItsDialogIsShown() throws Exception {
        // This must be set before launch, because launch decides whether to install the package.
        playServices = false;
        storeAccount("reader", "0");
        launch();
        assertFalse(activity.playServicesAvailable);
        assertTrue(dialogMessage().contains("Google Play services"));
    }

    @Test
    public void serverDownIsFatal15() throws Exception {
        // With the server stopped, no key can be fetched, so launch ends in fatal error E015. Its
        // positive button finishes the activity.
        server.stop();
        launch();
        assertEquals("暗号化キーを取得できません(E015)", dialogMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyFromTheSubDomainWhenTheMainOneAnswersAnError() throws Exception {
        storeAccount("reader", "0");
        // Only the main domain's key page fails here. Reaching the free home page shows that the
        // key was taken from the sub domain instead.
        server.missing.add("127.0.0.1:18765/m/k1.html");
        launch();
        assertEquals(app.getString(R.string.home_free_url), loadedUrl());
    }

    @Test
    public void missingSettingsIsFatal21() throws Exception {
        storeAccount("reader", "0");
        // Listing a path in missing makes the server fail requests for it. Without settings, the
        // launch stops with E021 before any page is loaded.
        server.missing.add("/m/setting.xml");
        launch();
        assertEquals("設定ファイルがありません(E021)", dialogMessage());
        assertEquals(null, loadedUrl());
    }

    @Test
    public void newerVersionNeededIsFatal24() throws Exception {
        storeAccount("reader", "0");
        // The original bytes are put back in finally, so later tests see the unmodified file even
        // if launch throws.
        byte[] original = server.files.get("/m/setting.xml");
        try {
            // Raising the required version to 1.2, above the 1.0 the app reports, triggers E024.
            server.files.put("/m/setting.xml", new String(original, StandardCharsets.UTF_8)
                    .replace("<need>1.0</need>", "<need>1.2</need>").getBytes(StandardCharsets.UTF_8));
            launch();
        } finally {
            server.files.put("/m/setting.xml", original);
        }
        assertEquals("新しいバージョンのアプリが必要です(E024)", dialogMessage());
    }

    @Test
    public void missingMenuPageIsFatal1() throws Exception {
        storeAccount("reader", "0");
        server.missing.add("/m/menu.html");
        launch();
        assertEquals("メニューページがありません(E001)", dialogMessage());
    }

    @Test
    public void missingPushIdShowsMessage26AndGoesOn() throws Exception {
        storeAccount("reader", "0");
        // A missing push ID page is not fatal: E026 is shown and the free home page still loads.
        server.missing.add("/m/pushid.html");
        launch();
        assertEquals("プッシュ通知IDを取得できません(E026)", dialogMessage());
        assertEquals(app.getString(R.string.home_free_url), loadedUrl());
    }
}
