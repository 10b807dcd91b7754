// Stand-in for Firebase's instance-id token provider (Firebase can't be had here): see README.
package iid;

import com.google.android.gms.tasks.Task;

/** Gives the registration token, when an instance-id provider is installed. */
public interface TokenProvider {
    Task<String> getToken();
}
