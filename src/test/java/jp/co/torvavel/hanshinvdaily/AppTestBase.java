/*
 * Base for the app's Robolectric tests. Before each test it starts BackendServer, takes the
 * application and installs a fresh AppSettings. After each test it clears the server's missing
 * paths, purchases and registrations. Subclasses seed state with storeAccount and serverPurchase,
 * then call launch. launch installs a Play services package unless playServices is false, builds
 * HvdActivity through setup, and waits until a page loads, a dialog appears or an activity is
 * started for a result. The remaining helpers read the last loaded URL, the latest dialog and
 * single database values.
 */
package jp.co.torvavel.hanshinvdaily;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.v_2;

import host.Start;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/** Starts the backend stand-in and launches the app as its user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected Application app;
    protected ActivityController<HvdActivity> controller;
    protected HvdActivity activity;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // Replacing the shared instance keeps settings changed in one test from reaching the next.
        AppSettings.instance = new AppSettings();
    }

    @After
    public void restoreServer() throws Exception {
        // Clearing these shared collections keeps one test's injected failures, purchases and
        // registrations from leaking into the next test.
        server.missing.clear();
        server.purchases.clear();
        server.registrations.clear();
        BackendServer.start();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits through Start.await for up to 30000 ms, that is 30 seconds, for the condition to
        // hold.
        Start.await(condition, 30000);
    }

    /** A device with Google Play services, unless a test takes them away. */
    protected boolean playServices = true;

    /**
     * Without this package in the shadow package manager, the activity reports
     * playServicesAvailable as false, as withoutPlayServicesItsDialogIsShown checks.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** Stores the account chosen on an earlier launch. */
    protected void storeAccount(String user, String mode) {
        // Going through v_2 makes DatabaseHelper create the tables before the insert. d then
        // closes the file, so the activity opens it afresh.
        v_2 db = new v_2(app);
        ((SQLiteDatabase) db.b).execSQL("INSERT INTO ACCOUNT_INFO (USER_ID, PURCHASED_MODE, INSDAT) VALUES(?, ?, ?);",
                new Object[]{user, mode, "20261201000000"});
        db.d();
    }

    /** A purchase the server stored for the user, as a sync sends it. */
    protected void serverPurchase(String user, String orderId, String start, String end) {
        Map<String, String> record = new HashMap<>();
        record.put("p7", user);
        record.put("p13", "monthly_plan");
        record.put("p23", "0");
        record.put("p76", orderId);
        record.put("p78", "token-" + orderId);
        record.put("p141", start);
        record.put("p142", end);
        // computeIfAbsent creates the user's list on first use. A copy-on-write list can be
        // iterated safely while another thread adds to it.
        server.purchases.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(record);
    }

    /** Launches HvdActivity and waits for a page or a dialog. */
    protected HvdActivity launch(Intent intent) throws InterruptedException {
        if (playServices) {
            installPlayServices();
        }
        // setup runs the activity through create, start and resume, and makes it visible before
        // returning.
        controller = Robolectric.buildActivity(HvdActivity.class, intent).setup();
        activity = controller.get();
        // Any one of three outcomes ends the wait: a loaded URL, a dialog, or an activity started
        // for a result such as the first-launch chooser.
        await(() -> loadedUrl() != null || ShadowDialog.getLatestDialog() != null
                || shadowOf(activity).peekNextStartedActivityForResult() != null);
        return activity;
    }

    protected HvdActivity launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected String loadedUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    protected String url(int resId) {
        // Joins the home domain string with a path resource. For example,
        // url(R.string.purchase_attention_url) gives home_domain followed by that path.
        return app.getString(R.string.home_domain) + app.getString(resId);
    }

    /** The message of the latest dialog, "" when none is shown. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            // Returning "" instead of null lets tests assert with assertEquals that no dialog
            // appeared.
            return "";
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Presses a button of the latest dialog. */
    protected static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs whatever the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String query(String sql, String... args) {
        v_2 db = new v_2(app);
        try (Cursor cursor = ((SQLiteDatabase) db.b).rawQuery(sql, args)) {
            // Gives null when the query returns no rows. The database is opened and closed per
            // call, so the test never holds it open while the activity runs.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.d();
        }
    }
}
