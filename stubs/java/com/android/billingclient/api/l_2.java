// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import java.util.List;

/** PurchasesUpdatedListener. */
public interface l_2 {
    void h(f_2 billingResult, List<Purchase> purchases);
}
