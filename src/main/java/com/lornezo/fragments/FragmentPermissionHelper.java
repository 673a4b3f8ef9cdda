/*
 * Runs Android runtime permission requests from inside a fragment and reports the outcome through
 * a PermissionCallBack listener. checkPermissions stores the request code and then does one of
 * three things: reports granted at once, reports that a rationale should be shown, or asks the
 * system. The system's answer arrives in onRequestPermissionsResult, which forwards it only when
 * its code matches the stored one. The listener must be set before checking and is cleared on
 * detach.
 */
package com.lornezo.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.lornezo.utils.PermissionUtils;
import com.lornezo.utils.Utils;

import java.util.Arrays;

public class FragmentPermissionHelper extends Fragment {

    /**
     * Set only by checkPermissions; results whose code differs from it are not forwarded to the
     * listener.
     */
    private int permissionRequestCode;
    /**
     * Starts as 100 null entries and is replaced by the caller's array on each checkPermissions
     * call that gets past the isAdded check.
     */
    private String[] permissions = new String[100];

    public static FragmentPermissionHelper newInstance() {
        return new FragmentPermissionHelper();
    }

    private final String TAG = "FragmentPermissionHelper";
    private static final String ARG_PERMISSIONS = "ARG_PERMISSIONS";
    private static final String ARG_PERMISSION_REQUEST_CODE = "ARG_PERMISSION_REQUEST_CODE";

    private PermissionCallBack permissionCallBackListener;

    public interface PermissionCallBack {
        void onPermissionGranted(String[] permissions, int permissionRequestCode);

        void onPermissionDenied(String[] permissions, int permissionRequestCode);

        void onShowRationale(String[] permissions, int permissionRequestCode);
    }

    public FragmentPermissionHelper() {
    }

    public void setPermissionCallBackListener(PermissionCallBack permissionCallBackListener) {
        this.permissionCallBackListener = permissionCallBackListener;
    }

    /**
     * Checks the given permissions and requests them if needed.
     *
     * @param context
     * @param permissions
     * @param permissionRequestCode
     */
    public void checkPermissions(Context context, String[] permissions, int permissionRequestCode) {
        // the fragment must be attached to an activity
        if (!isAdded()) return;

        // request Permissions
        this.permissionRequestCode = permissionRequestCode;
        // The request code is stored before requestPermissions so the later result can be matched
        // to it; if the fragment is not added, the method returns before this point and no
        // callback is made.
        this.permissions = permissions;

        // Check if permission is already granted
        if (PermissionUtils.hasPermission(context, permissions)) {
            Utils.logD(TAG, " has permissions: " + Arrays.toString(permissions) + " requestCode: "
                    + permissionRequestCode);
            if (permissionCallBackListener != null)
                permissionCallBackListener.onPermissionGranted(permissions, permissionRequestCode);
        }
        // Check if rationale should be shown
        else if (PermissionUtils.shouldShowPermissionRationale(FragmentPermissionHelper.this, permissions)) {
            // Nothing is requested in this branch; the listener decides what to show and may then
            // call checkPermissionAgain to ask.
            Utils.logD(TAG, " show rationale");
            if (permissionCallBackListener != null) {
                permissionCallBackListener.onShowRationale(permissions, permissionRequestCode);
            }
        }
        // ask the user for the permissions
        else {
            Utils.logD(TAG, " request permissions");
            requestPermissions(permissions, permissionRequestCode);
        }
    }

    /*
       Requests the permissions again without any checks.
   */
    public void checkPermissionAgain(Context context, String[] permission, int permissionRequestCode) {
        // The request code is not stored here, so the result reaches the listener only if it
        // equals the code from the last checkPermissions call.
        requestPermissions(permission, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Received permission result for permission.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                Utils.logD(TAG, " permissions granted");
                if (permissionCallBackListener != null) {
                    // The listener receives the permissions array from the system result, not the
                    // stored field.
                    permissionCallBackListener.onPermissionGranted(permissions, permissionRequestCode);
                }
            } else {
                // Permission has been denied
                Utils.logD(TAG, " permission was NOT granted.");
                if (permissionCallBackListener != null) {
                    permissionCallBackListener.onPermissionDenied(permissions, permissionRequestCode);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach no result reaches the old listener, so a reattached fragment needs
        // setPermissionCallBackListener again.
        permissionCallBackListener = null;
    }
}
