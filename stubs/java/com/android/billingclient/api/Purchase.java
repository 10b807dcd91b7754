// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Purchase: its JSON in c. */
public final class Purchase {
    public final String a;
    public final String b;
    public final JSONObject c;

    public Purchase(String json, String signature) throws JSONException {
        this.a = json;
        this.b = signature;
        this.c = new JSONObject(json);
    }

    /** Purchase states. */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
