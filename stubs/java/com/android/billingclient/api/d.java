// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

/** BillingClientStateListener: setup finished a(result), service disconnected a(). */
public interface d {
    void a(f_2 billingResult);

    void a();
}
