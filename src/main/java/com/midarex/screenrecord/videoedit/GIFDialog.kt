/*
 * Shows a GIF file as an animated preview in an alert dialog with a Cancel button. The companion's
 * show stores the file in a shared static field, then shows a new fragment. onCreateDialog decodes
 * that file into a GifDrawable, starts it and writes its duration and frame count under it, and
 * onDestroyView recycles the drawable.
 */
package com.midarex.screenrecord.videoedit

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.gujjuscreenrecorder.R
import java.io.File
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class GIFDialog : DialogFragment() {

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached to an activity when the dialog is
        // built.
        val builder = AlertDialog.Builder(activity!!)
        val dialogLayout = activity!!.layoutInflater.inflate(
            R.layout.custom_dialog_gif_preview, null
        )
        val gifView = dialogLayout.findViewById<GifImageView>(R.id.gif_view)
        val videoInfo = dialogLayout.findViewById<AppCompatTextView>(R.id.video_info)
        // Decoding runs here on the main thread; an unreadable or non-GIF file makes the
        // constructor throw, so no dialog is created.
        val gifDrawable = GifDrawable(
            file.path
        )
        gifView.setImageDrawable(gifDrawable)
        gifDrawable.start()
        // The duration is in milliseconds, so a 65000 ms GIF shows as 1:05.
        videoInfo.text = "Duration: ${Utils.formatDuration(gifDrawable.duration.toLong())} " +
                "Frames: ${gifDrawable.numberOfFrames}"

        builder.setView(dialogLayout)
            .setTitle("Preview")
            .setNegativeButton("Cancel") { _: DialogInterface, _: Int -> dismiss() }
        return builder.create()

    }

    override fun onDestroyView() {
        // The started preview holds its native decoder until it is recycled.
        (dialog?.findViewById<GifImageView>(R.id.gif_view)?.drawable as? GifDrawable)?.recycle()
        super.onDestroyView()
    }

    companion object {
        /**
         * Set by show before the fragment is shown and read in onCreateDialog; reading it before
         * any show call throws UninitializedPropertyAccessException. A recreated dialog shows
         * whichever file was assigned last.
         */
        lateinit var file: File
        /**
         * Every dialog opened through show uses this same literal tag.
         */
        val fragmentTag = "javaClass"
        fun show(fragmentManager: FragmentManager, file: File) {
            this.file = file
            GIFDialog().show(fragmentManager, fragmentTag)
        }
    }
}
