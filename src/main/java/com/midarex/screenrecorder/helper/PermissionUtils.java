/*
 * Static helpers that check and request Android runtime permissions and supply fixed permission
 * arrays for camera, audio and storage. Below API 23, checks report granted and requests do
 * nothing. handlePermissionResult takes the arguments of a permission result and reports through
 * GrantedResultDelgate.
 */
package com.midarex.screenrecorder.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

    /**
     * Returns true only if every listed permission is granted, and stops at the first one that is
     * not. A null or empty array returns true.
     */
    public static boolean hasPermissions(Activity activity, String[] permissionsToRequest) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (permissionsToRequest != null && permissionsToRequest.length > 0) {
            for (String permission : permissionsToRequest) {
                // Activity.checkSelfPermission exists only from API 23, which the early return
                // above guarantees.
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }
        }
        return hasPermission;
    }

    public static String[] getCameraPermissions() {
        return new String[]{
                Manifest.permission.CAMERA,
        };
    }

    public static String[] getStorageAndCameraPermissions() {
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
                ,
        };
    }

    public static String[] getStoragePermissions() {
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
    }


    public static void requestPermissions(Activity activity, String[] permissionsToRequest, int PERMISSION_REQ_CODE) {
        // Skipped for a null or empty array and below API 23, so no permission result will follow
        // in those cases.
        if (permissionsToRequest != null && permissionsToRequest.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissionsToRequest, PERMISSION_REQ_CODE);
        }
    }

    public static String[] getAudioPermissions() {
        return new String[]{
                Manifest.permission.RECORD_AUDIO,
        };
    }

    /**
     * The reported result comes from checking the activity's current permissions again, not from
     * grantResults. If callback is null, nothing is reported.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Activity activity, GrantedResultDelgate callback) {
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // With an empty permissions array, hasPermissions returns true, so the callback reports
        // granted.
        boolean hasPermission = hasPermissions(activity, permissions);
        if (callback != null) {
            callback.onResult(hasPermission, requestCode);
        }
    }

    /**
     * Receives the re-checked granted flag together with the original request code, so one handler
     * can tell requests apart.
     */
    public interface GrantedResultDelgate {
        void onResult(boolean granted, int requestCode);
    }
}
