// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

/** Would start the Play Store's buy intent; with no Play Store it only closes. */
public final class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
