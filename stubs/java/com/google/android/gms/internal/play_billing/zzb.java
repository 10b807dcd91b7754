// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;

/** Logging, a Bundle's response code and debug message, the buy-intent Bundle. */
public final class zzb {
    public static void zzn(String tag, String message) {
        Log.v(tag, message);
    }

    public static void zzo(String tag, String message) {
        Log.w(tag, message);
    }

    public static void zzp(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    /** The response code, 6 (ERROR) when the Bundle has none. */
    public static int zzb(Bundle bundle, String tag) {
        if (bundle == null) {
            zzo(tag, "Unexpected null bundle received!");
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            zzn(tag, "getResponseCodeFromBundle() got null response code, assuming OK");
            return 0;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        zzo(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
        return 6;
    }

    public static String zzk(Bundle bundle, String tag) {
        if (bundle == null || bundle.get("DEBUG_MESSAGE") == null) {
            return "";
        }
        return String.valueOf(bundle.get("DEBUG_MESSAGE"));
    }

    /** A Bundle carrying a result, as the billing service answers. */
    public static Bundle zzd(f_2 result) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", result.a);
        bundle.putString("DEBUG_MESSAGE", result.b);
        return bundle;
    }

    /** The extra parameters of a buy intent. */
    public static Bundle zzf(e_2 params, boolean extraParams, boolean offers, boolean vr, String version) {
        Bundle bundle = new Bundle();
        bundle.putString("playBillingLibraryVersion", version);
        if (params.d != null && params.d.b != 0) {
            bundle.putInt("prorationMode", params.d.b);
        }
        if (params.b != null) {
            bundle.putString("accountId", params.b);
        }
        if (params.c != null) {
            bundle.putString("obfuscatedProfileId", params.c);
        }
        if (params.g) {
            bundle.putBoolean("isOfferPersonalizedByDeveloper", true);
        }
        if (params.d != null && params.d.a != null) {
            bundle.putString("oldSkuPurchaseToken", params.d.a);
        }
        return bundle;
    }
}
