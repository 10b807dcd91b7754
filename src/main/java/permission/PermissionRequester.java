/*
 * Passes the permission list and request code straight to Activity.requestPermissions. The answer
 * arrives in the activity's permission result callback under that code.
 */
package permission;

import android.app.Activity;

/**
 * 実行時パーミッションを要求する
 */
public final class PermissionRequester {
    public static void request(int requestCode, Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, requestCode);
    }
}
