/*
 * Builds timestamped file names, creates the app's media folders and offers small view, media,
 * network and string helpers used across the recorder. Each name builder joins a prefix and a date
 * pattern, both read from PreferenceHelper. Each directory field is a relative path starting with
 * a separator; the directory methods join it to the app-specific external files directory. All
 * fields are @JvmField vars, so Java callers reach them as static fields, and a reassignment
 * changes the path for every later caller.
 */
package com.midarex.screenrecorder.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.DisplayCutout
import android.view.TouchDelegate
import android.view.View
import android.view.WindowInsets
import androidx.annotation.ColorInt
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import java.util.regex.Pattern

object Helper {

    @JvmField
    var random = Random()
    @JvmField
    var audioPrefix = "Audio"
    /**
     * Joined to getExternalFilesDir(null), this yields a path such as <files
     * dir>/CaptureStudio/VIDEOS; the leading separator is harmless because File(parent, child)
     * joins the two.
     */
    @JvmField
    var videosDirName = (File.separator +"CaptureStudio"
            + File.separator + "VIDEOS")

    @JvmField
    var screenshotsDirName = (File.separator +"CaptureStudio"
            + File.separator + "SCREENSHOTS")

    @JvmField
    var gifDirName = ( File.separator +"CaptureStudio"
            + File.separator + "GIF")

    @JvmField
    var audiosDirName = ( File.separator+"CaptureStudio"
            + File.separator + "AUDIOS")
    @JvmField
    var compressedDirName = (File.separator+"CaptureStudio"
            + File.separator + "COMPRESSED")
    @JvmField
    var trimmedDirName = (File.separator +"CaptureStudio"
            + File.separator + "TRIMMED")
    @JvmField
    var editedImagesDirName = (File.separator+"CaptureStudio"
            + File.separator + "EDITED_IMAGES")



    @JvmStatic
    fun buildVideoFileName(): String? {
        // The user-chosen pattern is passed straight to SimpleDateFormat, so an invalid pattern
        // throws IllegalArgumentException. The result is prefix, underscore, then the current
        // time, so two calls within the pattern's finest unit give the same name. The five
        // builders below follow the same steps with a different prefix.
        val pattern = PreferenceHelper.getInstance().getFilename()
        val prefix = PreferenceHelper.getInstance().getRecordingFilePrefix()
        val now = Calendar.getInstance().time
        val df = SimpleDateFormat(pattern)
        return prefix + "_" + df.format(now)
    }

    @JvmStatic
    fun buildScreenshotFileName(): String? {
        val pattern = PreferenceHelper.getInstance().getFilename()
        val prefix = PreferenceHelper.getInstance().getScreenshotFilePrefix()
        val now = Calendar.getInstance().time
        val df = SimpleDateFormat(pattern)
        return  prefix + "_" + df.format(now)
    }

    @JvmStatic
    fun buildGifFileName(): String? {
        val pattern = PreferenceHelper.getInstance().getFilename()
        val prefix = PreferenceHelper.getInstance().getGifFilePrefix()
        val now = Calendar.getInstance().time
        val df = SimpleDateFormat(pattern)
        return  prefix + "_" + df.format(now)
    }

    @JvmStatic
    fun buildTrimmedFileName(): String? {
        val pattern = PreferenceHelper.getInstance().getFilename()
        val prefix = PreferenceHelper.getInstance().getTrimmedFilePrefix()
        val now = Calendar.getInstance().time
        val df = SimpleDateFormat(pattern)
        return prefix + "_" + df.format(now)
    }

    @JvmStatic
    fun buildCompressedFileName(): String? {
        val pattern = PreferenceHelper.getInstance().getFilename()
        val prefix = PreferenceHelper.getInstance().getCompressedFilePrefix()
        val now = Calendar.getInstance().time
        val df = SimpleDateFormat(pattern)
        return prefix + "_" + df.format(now)
    }

    @JvmStatic
    fun buildAudioFileName(): String? {
        val pattern = PreferenceHelper.getInstance().getFilename()
        val prefix = PreferenceHelper.getInstance().getAudioFilePrefix()
        val now = Calendar.getInstance().time
        val df = SimpleDateFormat(pattern)
        return prefix + "_" + df.format(now)
    }

    @JvmStatic
    fun canDrawOverlays(context: Context): Boolean {
        // Before API 23 the overlay permission is granted at install time, so no runtime check
        // exists and true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Settings.canDrawOverlays(context)
        }else{
            true
        }
    }

    @JvmStatic
    fun createCompressedDirectory(context: Context){
        val file = File(context.getExternalFilesDir(null), compressedDirName)
        // The empty branch means nothing is created while external storage is not mounted; callers
        // get no signal either way.
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
        }else{
            if (!file.isDirectory) {
                // mkdirs also creates the shared CaptureStudio parent on first use. Its boolean
                // result is ignored.
                file.mkdirs()
            }
        }
    }

    @JvmStatic
    fun createScreenshotsDirectory(context: Context){
        val file = File(context.getExternalFilesDir(null), screenshotsDirName)
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
        }else{
            if (!file.isDirectory) {
                file.mkdirs()
            }
        }
    }

    @JvmStatic
    fun createTrimmedDirectory(context: Context){
        val file = File(context.getExternalFilesDir(null), trimmedDirName)
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
        }else{
            if (!file.isDirectory) {
                file.mkdirs()
            }
        }
    }

    @JvmStatic
    fun createVideosDirectory(context: Context){
        val file = File(context.getExternalFilesDir(null), videosDirName)
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
        }else{
            if (!file.isDirectory) {
                file.mkdirs()
            }
        }
    }

    @JvmStatic
    fun createAudiosDirectory(context: Context){
        val file = File(context.getExternalFilesDir(null), audiosDirName)
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
        }else{
            if (!file.isDirectory) {
                file.mkdirs()
            }
        }
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The result depends only on whether a default network is reported, not on whether that
        // network can reach the internet.
        return connectivityManager.activeNetworkInfo != null
    }

    @JvmStatic
    fun getEditedImagesDirectory(context: Context): File{
        // Unlike the create methods, this one returns the File even when storage is not mounted
        // and the folder may not exist.
        var file =  File(context.getExternalFilesDir(null), editedImagesDirName)
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
        }else{
            if (!file.isDirectory) {
                file.mkdirs()
            }
        }
        return file
    }

    @JvmStatic
    fun dpToPx(dp: Int): Int {
        val displayMetrics = Resources.getSystem().displayMetrics;
        // This uses the system display metrics, not the app's resources. With density 2.75, 16 dp
        // gives 44 px, and 3 dp gives 8.25, which toInt truncates to 8.
        val px = dp * (displayMetrics.density)
        return px.toInt()
    }

    @JvmStatic
    fun launchApp(packageName: String ,context: Context) {
        if (TextUtils.isEmpty(packageName))
            return
        // The launch intent is null when the package is not installed or has no launcher activity;
        // in that case nothing happens.
        val intent: Intent? = context.getPackageManager().getLaunchIntentForPackage(packageName)
        if(intent!=null){
            context.startActivity(intent)
        }
    }

    @JvmStatic
    fun getVideoDuration(context: Context ,uri: Uri): Long {
        try {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(context, uri)
            // The metadata value is a duration in milliseconds as text. A null or non-numeric
            // value makes parseLong throw, and the catch turns that into 0.
            val durationS: String? =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            return java.lang.Long.parseLong(durationS)
        } catch (e: java.lang.Exception) {
            // 0 is returned both for a real zero-length file and for any failure to open or read
            // the source.
            return 0
        }
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable, @ColorInt colour: Int) {
        // SRC_ATOP colours only the drawable's opaque pixels and keeps its transparency, so icon
        // shapes stay intact.
        drawable.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
    }

    @JvmStatic
    fun setupTouchDelegate(parent: View, child: View) {
        // post defers the work until after layout; run earlier, both hit rects could still be
        // empty.
        parent.post {
            val parentBounds = Rect()
            val childBounds = Rect()
            parent.getHitRect(parentBounds)
            child.getHitRect(childBounds)
            // The child's touch area is widened to the whole parent in the parent's own
            // coordinates: for a 300x100 parent, any tap in 0..300 by 0..100 goes to the child.
            // This replaces any touch delegate already set on the parent.
            childBounds.left = 0
            childBounds.right = parentBounds.width()
            childBounds.bottom = parentBounds.height()
            childBounds.top = 0
            parent.touchDelegate = TouchDelegate(childBounds, child)
        }
    }

    @JvmStatic
    fun isValidEmail(target: String): Boolean {
        val patternEmail =
            Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
        val patternMatcher = patternEmail.matcher(target)
        return patternMatcher.matches()
    }

    @JvmStatic
    fun newImageEditPath(inputPath:String,context:Context):String{
        // The extension keeps its dot: /x/pic.jpg gives .jpg, and the result is
        // imageedit_<millis>.jpg in the edited-images folder. A path with no dot makes lastIndexOf
        // return -1, and substring then throws.
        val ext = inputPath.substring(inputPath.lastIndexOf("."))
        return File(getEditedImagesDirectory(context),"imageedit_${System.currentTimeMillis()}${ext}").absolutePath
    }

    @JvmStatic
    fun getSafeInsets(activity: Activity): Rect {
        val safeInsetRect = Rect()
        // Display cutout insets exist only from API 28 (P); on older versions the empty rect means
        // zero insets on all sides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return safeInsetRect
        val windowInsets: WindowInsets =
            activity.window.decorView.rootWindowInsets ?: return safeInsetRect
        val displayCutout: DisplayCutout? = windowInsets.displayCutout
        if (displayCutout != null) {
            // This indexed assignment is the Kotlin operator form of Rect.set(left, top, right,
            // bottom).
            safeInsetRect[displayCutout.safeInsetLeft, displayCutout.safeInsetTop, displayCutout.safeInsetRight] =
                displayCutout.safeInsetBottom
        }
        return safeInsetRect
    }

    @JvmStatic
    fun removeExtension(filename: String?): String? {
        if (filename == null) return null
        val index = filename.lastIndexOf(".")
        // Only the last dot counts: clip.v1.mp4 gives clip.v1, .nomedia gives an empty string, and
        // a dot in a folder name is also treated as the extension start.
        return if (index == -1) {
            filename
        } else {
            filename.substring(0, index)
        }
    }
}
