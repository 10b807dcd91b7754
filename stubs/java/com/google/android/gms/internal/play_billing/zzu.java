// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A list copy and an empty list. */
public final class zzu {
    public static <E> List<E> zzk(Collection<? extends E> items) {
        return Collections.unmodifiableList(new ArrayList<E>(items));
    }

    public static <E> List<E> zzl() {
        return Collections.emptyList();
    }
}
