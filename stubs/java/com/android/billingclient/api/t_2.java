// Stand-in for Google Play Billing (no Play Store billing service can be had here): see README.
package com.android.billingclient.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** The connection to the Play Store's billing service. */
public final class t_2 implements ServiceConnection {
    public final c_2 a;
    public final d b;

    public t_2(c_2 client, d listener) {
        this.a = client;
        this.b = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        a.a = 2;
        b.a(u_2.i);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        a.a = 0;
        b.a();
    }
}
