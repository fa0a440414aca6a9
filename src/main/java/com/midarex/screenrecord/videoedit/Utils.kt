package com.midarex.screenrecord.videoedit

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

/**
 * Utils class contains
 * commonly used helper functions.
 */
object Utils {
    // Creates the given folder if needed and returns a file with the given fileName inside it.
    fun getOrCreateFile(folder: String, fileName: String): File {
        val file = File(folder)
        // The mkdirs result is ignored, so the returned File may point into a folder that does not
        // exist. The file itself is never created.
        if (!file.exists()) file.mkdirs()
        return File("${file.path}${File.separator}$fileName")
    }

    /**
     * Asks the media scanner to scan the given file so it shows up in the gallery.
     *
     * @param [path] - Source path of the media file.
     * @param [context] - Context used to send the broadcast.
     */
    fun scanMediaFile(path: String, context: Context) {
        val file = File(path)
        try {
            val localIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            localIntent.data = Uri.fromFile(file)
            context.sendBroadcast(localIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Takes milliseconds and drops the leftover milliseconds. 3725000 gives "1:02:05" and 65000
     * gives "1:05". Minutes are not zero-padded.
     */
    fun formatDuration(duration: Long): String {
        val totalSeconds: Int = (duration / 1000).toInt()
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        var result = ""
        if (hours > 0) {
            result = "$hours:"
        }

        result += "$minutes:"
        if (seconds < 10) {
            result += "0"
        }
        result += seconds.toString()
        return result
    }
}
