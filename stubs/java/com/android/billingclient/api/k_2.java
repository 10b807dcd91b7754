// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import java.util.List;

/** PurchasesResponseListener. */
public interface k_2 {
    void a(f_2 billingResult, List<Purchase> purchases);
}
