package com.midarex.screenrecord.videoedit

import android.content.Context
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.midarex.screenrecord.videoedit.callback.FFMpegCallback
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Converts a video to a GIF with FFmpeg: width in pixels (height follows), frames per second and
 * the length to convert in milliseconds (none or 0: the whole clip). Reports through FFMpegCallback.
 */
class VideoToGIF private constructor(private val context: Context) {
    private var input: File? = null
    private var outputDir = ""
    private var outputName = ""
    private var duration = ""
    private var width = ""
    private var frameRate = ""
    private var callback: FFMpegCallback? = null

    fun setInput(file: File) = apply { input = file }
    fun setOutputDir(dir: String) = apply { outputDir = dir }
    fun setOutputName(name: String) = apply { outputName = name }
    fun setDuration(ms: String) = apply { duration = ms }
    fun setWidth(px: String) = apply { width = px }
    fun setFrameRate(fps: String) = apply { frameRate = fps }
    fun setCallback(callback: FFMpegCallback) = apply { this.callback = callback }

    fun start() {
        val callback = callback ?: return
        val source = input
        if (source == null || !source.canRead()) {
            callback.onFailure(IOException("Input file is missing"))
            callback.onFinish()
            return
        }
        val output = Utils.getOrCreateFile(outputDir, outputName)
        val command = arrayListOf("-y", "-i", source.path, "-vf", "scale=$width:-1", "-r", frameRate)
        val ms = duration.toLongOrNull() ?: 0
        if (ms > 0) command += listOf("-t", String.format(Locale.US, "%.3f", ms / 1000.0))
        command += output.path
        try {
            FFmpeg.getInstance(context).execute(command.toTypedArray(), object : ExecuteBinaryResponseHandler() {
                override fun onProgress(message: String) = callback.onProgress(message)

                override fun onSuccess(message: String) {
                    Utils.scanMediaFile(output.path, context)
                    callback.onSuccess(output, OutputType.gifType)
                }

                override fun onFailure(message: String) {
                    output.delete()
                    callback.onFailure(IOException(message))
                }

                override fun onFinish() = callback.onFinish()
            })
        } catch (e: Exception) {
            callback.onFailure(e)
            callback.onFinish()
        }
    }

    companion object {
        fun create(context: Context) = VideoToGIF(context)
    }
}
