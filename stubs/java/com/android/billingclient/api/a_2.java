// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

/** AcknowledgePurchaseParams: purchase token a. */
public final class a_2 {
    public String a;
}
