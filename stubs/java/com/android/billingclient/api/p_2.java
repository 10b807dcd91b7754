// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import java.util.ArrayList;

import com.google.android.gms.internal.play_billing.zzu;

/** Delivers SERVICE_TIMEOUT to a listener: 0 purchases, 2 product details, 3 acknowledgement. */
public final class p_2 implements Runnable {
    public final Object a;
    public final int b;

    public p_2(Object listener, int kind) {
        this.a = listener;
        this.b = kind;
    }

    @Override
    public void run() {
        switch (b) {
        case 0:
            ((k_2) a).a(u_2.k, zzu.zzl());
            break;
        case 2:
            ((j_2) a).a(u_2.k, new ArrayList<>());
            break;
        default:
            ((b_2) a).a(u_2.k);
            break;
        }
    }
}
