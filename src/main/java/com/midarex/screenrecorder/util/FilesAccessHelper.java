/*
 * A stateless singleton of file helpers. scanFile hands a path to the media scanner.
 * getPathFromUri turns a file or content Uri into a filesystem path, and can copy a picture from
 * elsewhere into the shared images folder so that the returned path lies there.
 */
package com.midarex.screenrecorder.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.midarex.screenrecorder.helper.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
        // Null MIME types let the scanner take the type from the path, and the null callback means
        // no notice when the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** A file the app deleted: the media store drops it. */
    public void onFileDeleted(Context context, String path) {
        scanFile(context, path);
    }

    /**
     * The file behind a file or content Uri: its path, or for content the media store's path, else
     * "". With copyIfNeeded, a picture that is not in the screenshots or shared images folder is
     * copied into the shared images folder, keeping its file type, and that copy's path returned.
     */
    public String getPathFromUri(Context context, Uri uri, boolean copyIfNeeded) {
        String path = "";
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            // Only the DATA column is asked for; a provider that has no such column or returns
            // null leaves the path as "".
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    path = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // no DATA column: no path
            }
        }
        // A path of "" has no parent, so parent is null and matches neither folder; with
        // copyIfNeeded such a Uri is copied.
        File parent = new File(path).getParentFile();
        String dir = AppUtils.getImagesDirPath(context, copyIfNeeded);
        // Paths already in the shared images or screenshots folder, and every call without
        // copyIfNeeded, come back unchanged. The screenshots folder is Helper.screenshotsDirName
        // appended as plain text to the external files directory.
        if (!copyIfNeeded || new File(dir).equals(parent)
                || new File(context.getExternalFilesDir(null) + Helper.screenshotsDirName).equals(parent)) {
            return path;
        }
        // The type is kept by the name's extension, or for content without a path by its MIME type.
        String suffix = "_" + new File(path).getName();
        // Example: for "/sdcard/DCIM/a.png" the copy is "shared_<millis>_a.png". For a content Uri
        // with no path and type "image/png" it is "shared_<millis>.png", and ".jpg" is used when
        // the type has no known extension.
        if (path.isEmpty()) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            suffix = "." + (extension == null ? "jpg" : extension);
        }
        File copy = new File(dir, "shared_" + System.currentTimeMillis() + suffix);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            // Any read or write failure returns "", the same value as an unresolved Uri.
            return "";
        }
    }
}
