/*
 * Reports storage sizes as locale-formatted strings from Formatter.formatFileSize, using the
 * application context from MyApplication. The removable card is taken to be the second
 * app-specific external folder, and it is checked for being mounted on every call.
 */
package com.midarex.screenrecorder.helper;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import com.midarex.screenrecorder.MyApplication;

import java.io.File;

/**
 * Free and total space of the internal storage and of a removable card, as readable text.
 */
public class StorageHelper {

    public static StorageHelper instance;

    /**
     * Created lazily and synchronized, so concurrent first calls still get a single instance.
     */
    public static synchronized StorageHelper getInstance() {
        if (instance == null) {
            instance = new StorageHelper();
        }
        return instance;
    }

    /** The app's folder on a removable card, or null when there is none mounted. */
    private File externalDir() {
        // Index 0 is the primary shared storage, and later entries are secondary volumes that may
        // be null when unavailable, so only a mounted entry at index 1 counts.
        File[] dirs = ContextCompat.getExternalFilesDirs(context(), null);
        if (dirs.length > 1 && dirs[1] != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]))) {
            return dirs[1];
        }
        return null;
    }

    public boolean isExternalStorageAvailable() {
        return externalDir() != null;
    }

    public String getInternalFreeSpace() {
        // Usable space is what this app may write, which can be less than the free space.
        return size(Environment.getDataDirectory().getUsableSpace());
    }

    public String getInternalTotalSpace() {
        return size(Environment.getDataDirectory().getTotalSpace());
    }

    public String getExternalFreeSpace() {
        File dir = externalDir();
        // With no card, zero bytes are formatted instead of returning null.
        return size(dir == null ? 0 : dir.getUsableSpace());
    }

    public String getExternalTotalSpace() {
        File dir = externalDir();
        return size(dir == null ? 0 : dir.getTotalSpace());
    }

    private static Context context() {
        return MyApplication.getInstance().getApplicationContext();
    }

    private static String size(long bytes) {
        return Formatter.formatFileSize(context(), bytes);
    }
}
