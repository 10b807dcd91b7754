// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

/** BillingResult: response code a, debug message b. */
public final class f_2 {
    public int a;
    public String b = "";

    public f_2() {
    }

    f_2(int code, String message) {
        this.a = code;
        this.b = message;
    }
}
