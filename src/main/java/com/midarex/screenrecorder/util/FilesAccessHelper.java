package com.midarex.screenrecorder.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * File chores shared by the screens: tells the media store about files the app wrote or deleted.
 */
public class FilesAccessHelper {
    private static final FilesAccessHelper instance = new FilesAccessHelper();

    public static FilesAccessHelper getInstance() {
        return instance;
    }

    /** Asks the media scanner to add, refresh or drop the file at this path. */
    public void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
