// Stand-in for the Firebase app (Firebase can't be had here): see README.
package com.google.firebase;

/** The default app. */
public final class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
