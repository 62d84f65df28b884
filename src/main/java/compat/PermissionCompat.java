/*
 * Static pass-throughs to the Activity runtime-permission calls, which exist from API 23.
 */
package compat;

import android.app.Activity;

public final class PermissionCompat {
    private PermissionCompat() {}

    public static int checkSelfPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    /**
     * The answer arrives later in the activity's onRequestPermissionsResult under the same
     * requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
