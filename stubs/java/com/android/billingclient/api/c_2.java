// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The billing client: connection state a (0 disconnected, 1 connecting, 2 connected, 3 closed),
 * library version b, main-thread Handler c, broadcast manager d, Context e, service connection g,
 * feature flags h, j to q. Nothing binds here, so it stays not ready.
 */
public final class c_2 {
    public int a = 0;
    public final String b = "6.0.1";
    public final Handler c = new Handler(Looper.getMainLooper());
    public final v_2 d;
    public final Context e;
    public t_2 g;
    public boolean h, j, k, l, m, n, o, p, q;
    public final l_2 r;
    private ExecutorService worker;

    public c_2(boolean enablePendingPurchases, Context context, l_2 listener) {
        this.e = context.getApplicationContext();
        this.r = listener;
        z_2 receiver = new z_2(listener);
        this.d = new v_2(this.e, receiver);
        receiver.c = this.d;
    }

    /** Ready: connected to the billing service. */
    public final boolean h() {
        return a == 2 && g != null;
    }

    /** The Handler that callbacks run on. */
    public final Handler i() {
        Looper looper = Looper.myLooper();
        return looper == null ? c : new Handler(looper);
    }

    /** The result of a call that can't be made now. */
    public final f_2 j() {
        return a == 0 || a == 3 ? u_2.j : u_2.c;
    }

    /** Runs the call on a worker thread; on timeout it is cancelled and onTimeout posted. */
    public final synchronized Future k(Callable callable, long timeout, final Runnable onTimeout, Handler handler) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        final Future future;
        try {
            future = worker.submit(callable);
        } catch (Exception ex) {
            return null;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!future.isDone()) {
                    future.cancel(true);
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }
        }, timeout);
        return future;
    }
}
