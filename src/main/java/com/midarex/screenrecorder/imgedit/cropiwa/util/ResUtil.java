/*
 * Wraps a Context and turns colour resource ids into ARGB ints through ContextCompat, which picks
 * the lookup suited to the running platform version.
 */
package com.midarex.screenrecorder.imgedit.cropiwa.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Reads resource values for views that are not bound to a theme of their own.
 */
public class ResUtil {
    private final Context context;

    public ResUtil(Context context) {
        this.context = context;
    }

    public int getColor(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
