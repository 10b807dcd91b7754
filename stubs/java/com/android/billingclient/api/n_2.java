// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import android.os.Bundle;

import java.util.concurrent.Callable;

import com.google.android.gms.internal.play_billing.zzb;

/** Asks the billing service for a buy intent; no Play Store here, so BILLING_UNAVAILABLE. */
public final class n_2 implements Callable<Object> {
    public final c_2 a;
    public final int b;
    public final String c;
    public final String d;
    public final e_2 e;
    public final Bundle f;

    public n_2(c_2 client, int apiVersion, String productId, String type, e_2 params, Bundle extras) {
        this.a = client;
        this.b = apiVersion;
        this.c = productId;
        this.d = type;
        this.e = params;
        this.f = extras;
    }

    @Override
    public Object call() {
        return zzb.zzd(u_2.c);
    }
}
