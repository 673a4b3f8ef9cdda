package com.lornezo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtils {
    /**
     * Return true if all given permissions are granted by user on Android Marshmallow or newer or always true otherwise.
     * @param c the context.
     * @param permissions the permissions to check.
     * @return return true on Android Marshmallow or newer only the permissions are granted by user; if you check any other platform than Android Marshmallow return always true.
     */
    public static boolean hasPermission(final Context c, final String[] permissions) {
        // Below Marshmallow permissions are granted at install, so no runtime check is needed.
        if (isAndroidMarshmallowOrNewer()) {
            return isEachPermissionGranted(c, permissions);
        }
        else {
            return true;
        }
    }

    /**
     * Return true if provided permissions are granted by user.
     * @param c the context
     * @param permissions the permissions to check if user had granted
     * @return true if all permissions are granted otherwise false.
     */
    private static boolean isEachPermissionGranted(final Context c, final String[] permissions) {
        // An empty array counts as all granted.
        for (String permission : permissions) {
            if (isPermissionGranted(c, permission)== false) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPermissionGranted(final Context c, String permission) {
        return (ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED);
    }

    private static boolean isAndroidMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Return true if a given fragment should show rationale for requesting permission specified in permissions parameter.
     * @param f the fragment that is about to request or reqested the permissions
     * @param permissions the permissions to check
     * @return true if the rationale must be shown for at least one of the permissions.
     */
    public static boolean shouldShowPermissionRationale(final Fragment f, final String[] permissions) {

        // An empty array returns false.
        for (String permission : permissions) {
            if (shouldShowPermissionRationale(f, permission)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldShowPermissionRationale(final Fragment f, final String permission) {
        return f.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Verify permissions result.
     * @param grantResults the results to verify
     * @return the result
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
