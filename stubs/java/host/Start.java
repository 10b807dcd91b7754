// Stand-in for the Android device that hosts the app (Robolectric is its host here): see README.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import jp.co.torvavel.hanshinvdaily.AppSettings;
import jp.co.torvavel.hanshinvdaily.HvdActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/**
 * Launches HvdActivity from the launcher, as Android would, with the backend stand-in running, and
 * prints what a user would see. The account chooser is the system's: it is answered with an account.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Runs the launch check as a JUnit test under Robolectric, printing each failure's trace and
     * exiting 0 on success, 1 on any failure.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start();
        // a device with Google Play services
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Only a package record is installed, which is enough for the availability check stub to
        // answer success.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        HvdActivity activity = Robolectric.buildActivity(HvdActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null, 30000);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        System.out.println("Account chooser shown (request " + chooser.requestCode + "); picked reader@gmail.com");
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@gmail.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        // The system chooser never runs; its answer goes straight to the activity as RESULT_OK
        // with a fixed Google account.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        await(() -> shadowOf(activity.webView).getLastLoadedUrl() != null, 30000);

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message == null ? dialog : message.getText()));
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Page: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("User agent: " + activity.webView.getSettings().getUserAgentString());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            StringBuilder line = new StringBuilder("Menu: " + item.getTitle());
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                line.append(j == 0 ? " > " : ", ").append(item.getSubMenu().getItem(j).getTitle());
            }
            System.out.println(line);
        }
        System.out.println("Member status: " + AppSettings.instance.memberStatus);
        server.stop();
    }
}
