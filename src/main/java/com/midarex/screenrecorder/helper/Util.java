/*
 * Appends text to a log file in the app's external files folder, opening and closing the file on
 * every call.
 */
package com.midarex.screenrecorder.helper;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The compression log: lines appended to compress.log in the app's external files folder.
 */
public class Util {

    public static void appendLog(Context context, String text) {
        // Append mode keeps earlier entries, no newline is added so callers must end their own
        // lines, and a write failure is logged instead of thrown.
        try (FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), "compress.log"), true)) {
            writer.write(text);
        } catch (IOException e) {
            LogHelper.logError("Util", "log not written: " + e.getMessage());
        }
    }

    /** Closes a run's entry with the device it ran on. */
    public static void finishLog(Context context) {
        appendLog(context, "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n\n");
    }
}
