// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.google.android.gms.internal.play_billing;

/** A required-value check. */
public final class zzm {
    public static <T> T zzc(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
