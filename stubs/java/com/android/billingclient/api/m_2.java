// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import java.util.List;

/** QueryProductDetailsParams: product list a. */
public final class m_2 {
    public final List a;

    public m_2(a_2 builder) {
        this.a = builder.a;
    }

    /** Builder. */
    public static final class a_2 {
        public List a;
    }

    /** Product: id a, type b. */
    public static final class b_2 {
        public final String a;
        public final String b;

        public b_2(a_2 builder) {
            this.a = builder.a;
            this.b = builder.b;
        }

        /** Builder. */
        public static final class a_2 {
            public String a;
            public String b;
        }
    }
}
