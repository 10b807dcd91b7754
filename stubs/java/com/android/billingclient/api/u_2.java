// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

/** The fixed results, with Play Billing's response codes. */
public final class u_2 {
    public static final f_2 i = new f_2(0, "");
    public static final f_2 c = new f_2(3, "Billing service unavailable on device.");
    public static final f_2 d = new f_2(5, "Client is already in the process of connecting to billing service.");
    public static final f_2 e = new f_2(5, "Invalid product type.");
    public static final f_2 g = new f_2(5, "Invalid purchase token.");
    public static final f_2 j = new f_2(-1, "Service connection is disconnected.");
    public static final f_2 k = new f_2(-3, "Timeout communicating with service.");
    public static final f_2 b = new f_2(-2, "Client does not support acknowledging purchases.");
    public static final f_2 f = new f_2(-2, "Client does not support extra params.");
    public static final f_2 l = new f_2(-2, "Client does not support subscriptions.");
    public static final f_2 m = new f_2(-2, "Client does not support multi-item purchases.");
    public static final f_2 n = new f_2(-2, "Client does not support offer id token.");
    public static final f_2 o = new f_2(-2, "Client does not support ProductDetails.");
}
