// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.google.android.gms.internal.play_billing;

import java.util.List;

/** A list's first element or a default. */
public final class zzz {
    public static Object zza(List list, Object defaultValue) {
        return list.isEmpty() ? defaultValue : list.get(0);
    }
}
