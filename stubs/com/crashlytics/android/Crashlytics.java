package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric Crashlytics (retired, not served by any registry): the exceptions the app
 * reports are written to the log instead of a crash-reporting service.
 */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported exception", throwable);
    }
}
