package com.midarex.screenrecorder.callback;

/**
 * A list waiting for the storage permission that the main screen asked for.
 */
public interface PermissionResultListener {
    /**
     * Takes the same arguments as Activity.onRequestPermissionsResult, passed on unchanged.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
