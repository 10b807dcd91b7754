// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONObject;

/** ProductDetails: JSON b, product id c, type d, details token f, subscription offers g. */
public final class i_2 {
    public JSONObject b = new JSONObject();
    public String c = "";
    public String d = "";
    public String f = "";
    public List<d> g;

    /** One-time purchase offer details, null for a subscription. */
    public a a() {
        return null;
    }

    /** One-time purchase offer: offer token a. */
    public static final class a {
        public String a;
    }

    /** Pricing phases a. */
    public static final class c {
        public List a;
    }

    /** Subscription offer: offer token a, pricing phases b. */
    public static final class d {
        public String a;
        public c b;
    }
}
