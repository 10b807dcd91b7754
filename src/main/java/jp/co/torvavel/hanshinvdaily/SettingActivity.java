/*
 * Shows the account and membership screen: membership mode, purchase periods, app version, account
 * name and push ID, with a button that opens the push settings. Everything is filled in once in
 * onCreate from AppSettings and the billing object. Only members, status "1", see the close
 * button, and the push settings button is enabled only for members with a stored registration ID.
 * The close button returns result code 5, while Back returns RESULT_OK.
 */
package jp.co.torvavel.hanshinvdaily;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingActivity extends Activity {

    public com.android.billingclient.api.v_2 billing = null;
    /**
     * The default "-1" is overwritten from AppSettings in onCreate; only "1" counts as purchased.
     */
    public String purchaseMode = "-1";
    /**
     * The platform line separator, appended after every purchase period.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int layId;
        // API levels below 24 use the setting layout, and 24 and above use setting_oreo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            layId = R.layout.setting;
        } else {
            layId = R.layout.setting_oreo;
        }
        setContentView(layId);
        AppSettings settings = AppSettings.instance;
        purchaseMode = settings.memberStatus;
        billing = new com.android.billingclient.api.v_2(this);
        final Button pushSettingButton = findViewById(R.id.pushsetting_button);
        pushSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(SettingActivity.this, PushSettingActivity.class);
                startActivity(intent);
            }
        });
        final Button closeButton = findViewById(R.id.button_kaijo);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Result code 5 lets the caller tell this button apart from Back, which sends
                // RESULT_OK.
                setResult(5);
                finish();
            }
        });
        final TextView purchase = findViewById(R.id.textView_purchaes);
        final TextView term = findViewById(R.id.textView_tearm);
        term.setText("");
        final Resources res = getResources();
        if (purchaseMode.equals("1")) {
            purchase.setText(res.getString(R.string.mode_purchased));
            // Each purchase becomes one line, start～end, in formatDate's format. A null list
            // leaves the term text empty.
            ArrayList<PurchaseInfo> purchases = billing.getPurchaseInfos();
            if (purchases != null) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < purchases.size(); i++) {
                    final PurchaseInfo info = purchases.get(i);
                    String startDate = PurchaseInfo.formatDate(info.startDate);
                    String endDate = PurchaseInfo.formatDate(info.endDate);
                    sb.append(startDate);
                    sb.append("～");
                    sb.append(endDate);
                    sb.append(LINE_SEPARATOR);
                }
                String str = sb.toString();
                term.setText(str);
            }
            closeButton.setVisibility(View.VISIBLE);
            final String registeredId = billing.getRegId();
            // An empty registration ID disables push settings, since that screen registers this ID
            // with the server.
            if (!registeredId.equals("")) {
                pushSettingButton.setEnabled(true);
            } else {
                pushSettingButton.setEnabled(false);
            }
        } else {
            purchase.setText(res.getString(R.string.mode_free));
            closeButton.setVisibility(View.INVISIBLE);
            pushSettingButton.setEnabled(false);
        }
        final TextView version = findViewById(R.id.textView_version);
        // Stays empty if the package lookup fails, leaving the version text blank.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        version.setText(versionName);
        final TextView account = findViewById(R.id.textView_accunt);
        final String userId = billing.f();
        if (!userId.equals("")) {
            // A fixed mail domain is appended to the user ID; an empty ID leaves the layout's text
            // unchanged.
            account.setText(userId + "@gmail.com");
        }
        final TextView pushid = findViewById(R.id.textView_pushId);
        billing.preparePushIdRow();
        final String pushId = billing.getPushId();
        if (!pushId.equals("")) {
            pushid.setText(pushId);
        }
    }

    @Override
    public void onDestroy() {
        billing.d();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
