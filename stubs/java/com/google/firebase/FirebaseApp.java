// Stand-in for the Firebase app (Firebase can't be had here): see README.
package core;

/** The default app. */
public final class AppProvider {
    private static final AppProvider DEFAULT = new AppProvider();

    public static AppProvider getDefault() {
        return DEFAULT;
    }
}
