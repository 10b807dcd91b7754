// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * 1: hands a result to the client's purchases listener; 2: fetches the FCM token into a
 * TaskCompletionSource.
 */
public final class q_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final int c;

    public q_2(Object a, Object b, int kind) {
        this.a = a;
        this.b = b;
        this.c = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (c == 1) {
            ((c_2) a).r.h((f_2) b, null);
            return;
        }
        TaskCompletionSource<String> source = (TaskCompletionSource<String>) b;
        try {
            source.setResult(((FirebaseMessaging) a).blockingGetToken());
        } catch (Exception e) {
            source.setException(e);
        }
    }
}
