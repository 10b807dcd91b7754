// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.internal.play_billing.zzb;

/**
 * Receives the Play Store's PURCHASES_UPDATED broadcast and hands its result and purchases to the
 * listener: registered flag b, broadcast manager c.
 */
public final class z_2 extends BroadcastReceiver {
    public final l_2 a;
    public boolean b;
    public v_2 c;

    public z_2(l_2 listener) {
        this.a = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        f_2 result = new f_2();
        result.a = zzb.zzb(extras, "BillingBroadcastManager");
        result.b = zzb.zzk(extras, "BillingBroadcastManager");
        List<Purchase> purchases = null;
        ArrayList<String> json = extras == null ? null : extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = extras == null ? null : extras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (json != null) {
            purchases = new ArrayList<>();
            for (int i = 0; i < json.size(); i++) {
                try {
                    purchases.add(new Purchase(json.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : ""));
                } catch (Exception e) {
                    zzb.zzo("BillingBroadcastManager", "Got an exception trying to decode the purchase: " + e);
                }
            }
        }
        a.h(result, purchases);
    }
}
