// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** BillingFlowParams. */
public final class e_2 {
    public boolean a;
    public String b;
    public String c;
    public b_2 d;
    public List e;
    public ArrayList<SkuDetails> f;
    public boolean g;

    /** ProductDetailsParams: details a, offer token b. */
    public static final class a_2 {
        public final i_2 a;
        public final String b;

        public a_2(a_3 builder) {
            this.a = builder.a;
            this.b = builder.b;
        }

        /** Builder. */
        public static final class a_3 {
            public i_2 a;
            public String b;
        }
    }

    /** SubscriptionUpdateParams: old token a, replacement mode b. */
    public static final class b_2 {
        public String a;
        public int b;
    }
}
