package com.yarolegovich.mp.util;

import android.content.Context;

/**
 * Stand-in for the one helper the app used from yarolegovich's MaterialPreferences (not served by
 * any registry here): density-independent pixels to pixels.
 */
public class Utils {
    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
