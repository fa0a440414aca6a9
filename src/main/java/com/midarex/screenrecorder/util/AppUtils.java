/*
 * Builds the shared images folder path under the app's external files directory. mkdirs runs only
 * when create is set, and the path is returned whether or not the folder exists.
 */
package com.midarex.screenrecorder.util;

import android.content.Context;

import java.io.File;

/**
 * Folders of the app that are not in Helper.
 */
public class AppUtils {
    /** Where pictures that other apps share with this one are kept; made first when create is set. */
    public static String getImagesDirPath(Context context, boolean create) {
        File dir = new File(context.getExternalFilesDir(null), "CaptureStudio" + File.separator + "SHARED_IMAGES");
        if (create) {
            dir.mkdirs();
        }
        return dir.getPath();
    }
}
