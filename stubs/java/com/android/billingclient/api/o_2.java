// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzu;

/**
 * A billing service call on the worker thread: 0 buy intent (old API), 1 purchases, 2 product
 * details, 3 acknowledgement. No Play Store here, so each answers BILLING_UNAVAILABLE.
 */
public final class o_2 implements Callable<Object> {
    public final c_2 a;
    public final Object b;
    public final Object c;
    public final int d;

    public o_2(c_2 client, String productId, String type, int kind) {
        this(client, (Object) productId, (Object) type, kind);
    }

    public o_2(c_2 client, m_2 params, j_2 listener, int kind) {
        this(client, (Object) params, (Object) listener, kind);
    }

    public o_2(c_2 client, String type, k_2 listener, int kind) {
        this(client, (Object) type, (Object) listener, kind);
    }

    public o_2(c_2 client, a_2 params, b_2 listener, int kind) {
        this(client, (Object) params, (Object) listener, kind);
    }

    private o_2(c_2 client, Object b, Object c, int kind) {
        this.a = client;
        this.b = b;
        this.c = c;
        this.d = kind;
    }

    @Override
    public Object call() {
        final f_2 result = u_2.c;
        switch (d) {
        case 1:
            a.c.post(() -> ((k_2) c).a(result, zzu.zzl()));
            return null;
        case 2:
            a.c.post(() -> ((j_2) c).a(result, new ArrayList<>()));
            return null;
        case 3:
            a.c.post(() -> ((b_2) c).a(result));
            return null;
        default:
            return zzb.zzd(result);
        }
    }
}
