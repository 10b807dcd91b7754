// Stand-in for Firebase Cloud Messaging (FCM can't be had here): see README.
package com.google.firebase.messaging;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

/** Makes one registration token per app process; no instance-id provider (iid) is installed. */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    public final FirebaseApp app;
    public FirebaseInstanceIdInternal iid = null;
    public final Executor initExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Firebase-Messaging-Init");
        thread.setDaemon(true);
        return thread;
    });

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    /** The registration token, made on first use. */
    public String blockingGetToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
            }
            return token;
        }
    }
}
