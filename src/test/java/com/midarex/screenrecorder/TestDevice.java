/*
 * Static helpers that stand in for the device in tests: one resets the cached preferences held by
 * the PreferenceHelper singleton, and one delivers a permission answer to an activity the way the
 * system dialog returns it.
 */
package com.midarex.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.midarex.screenrecorder.helper.PreferenceHelper;

import java.util.Arrays;

/**
 * What the tests do in the device's place.
 */
public final class TestDevice {
    /**
     * Only static helpers are offered, so no instances are made.
     */
    private TestDevice() {
    }

    /** The settings singleton outlives each test's application: let it open this one's files. */
    public static void freshPreferences() {
        // Both fields are cleared, so neither cached preference set survives from an earlier
        // test's application.
        PreferenceHelper.getInstance().defaultPreferences = null;
        PreferenceHelper.getInstance().appPreferences = null;
    }

    /** The user's answer to a permission request, delivered the way the system does. */
    public static void answer(Activity activity, int requestCode, String[] permissions, int result) {
        // Every permission gets the same result. For example, three permissions answered with
        // PERMISSION_DENIED give a results array of three denials; requestCode must match the one
        // the activity asked with.
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
