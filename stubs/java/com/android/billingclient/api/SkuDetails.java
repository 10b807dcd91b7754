// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

/** SkuDetails (never built here). */
public final class SkuDetails {
}
