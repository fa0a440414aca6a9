/*
 * Previews a trimmed video on a TextureView and turns it into a GIF with FFmpeg. onCreate starts
 * loading the FFmpeg binary, reads the video path, name and duration from the intent, and hands
 * the path to setupViews, which builds a MediaPlayer once the texture's surface exists. The start
 * button configures VideoToGIF and registers this activity as its FFMpegCallback, so the outcome
 * returns through onSuccess, onFailure and onFinish, which update the progress bar, button and
 * dialog. The fields mediaPlayer, isCompleted and paused are shared between the playback
 * listeners, the tap handler and the lifecycle methods, and both back paths are refused while an
 * FFmpeg command runs.
 */
package com.midarex.screenrecord.activity

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.gujjuscreenrecorder.R
import com.midarex.screenrecord.videoedit.GIFDialog
import com.midarex.screenrecord.videoedit.VideoToGIF
import com.midarex.screenrecord.videoedit.callback.FFMpegCallback
import com.midarex.screenrecorder.helper.Helper
import com.midarex.screenrecorder.helper.LogHelper
import com.midarex.screenrecorder.view.SweetToast
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar
import java.io.File

class ActivityVideoToGif : AppCompatActivity(), FFMpegCallback {
    /**
     * Parsed with toLong from the "VideoDuration" extra, so that extra must be a whole-number
     * string; it stays 0 when absent and is later passed to setDuration as text.
     */
    private var videoDuration: Long = 0
    /**
     * One path feeds both the preview player and the GIF input; it stays empty if the
     * "TrimVideoPath" extra is missing.
     */
    private var trimVideoPath = ""
    private var videoName = ""
    /**
     * Assigned only when the texture's surface becomes available, which is why the back handlers
     * check isInitialized before touching it.
     */
    lateinit var mediaPlayer: MediaPlayer
    /**
     * Set when playback reaches the end and cleared when a tap starts playback again; onPrepared
     * also reads it to choose between seeking and starting.
     */
    var isCompleted: Boolean = false
    /**
     * Follows onPause and onResume so onSuccess can avoid showing the result dialog while the
     * activity is in the background.
     */
    private var paused: Boolean = false

    // True while an FFmpeg command is still running.
    private fun isFfmpegCommandRunning(): Boolean {
        return FFmpeg.getInstance(this).isFFmpegCommandRunning
    }

    private fun setupViews(path : String) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        val txtTitle = findViewById<TextView>(R.id.textview_toolbar_title)
        txtTitle.text = "Gif"

        // Uses the same FFmpeg guard as onBackPressed, but here the player is stopped before
        // finish.
        findViewById<ImageView>(R.id.img_tooblar_back).setOnClickListener {
            if (!isFfmpegCommandRunning()) {
                if (::mediaPlayer.isInitialized && mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                    mediaPlayer.stop()
                }
                finish()
            } else {
                SweetToast.show(this@ActivityVideoToGif, getString(R.string.operation_is_in_progress))
            }
        }
        // Starts as the pause icon because the player begins playing as soon as it is prepared.
        findViewById<ImageView>(R.id.img_play_pause).setImageResource(R.drawable.ic_pause_videoplayer)

        val myTexture = findViewById<TextureView>(R.id.video_viewer)
        myTexture.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener{
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Wraps the texture in a Surface so MediaPlayer can render frames into the view.
                val mySurface = Surface(surface)
                try {
                    mediaPlayer = MediaPlayer()
                    mediaPlayer.setDataSource(path)
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    mediaPlayer.setSurface(mySurface)
                    mediaPlayer.setOnPreparedListener(MyPrepareListener())
                    mediaPlayer.prepare()
                    mediaPlayer.setOnCompletionListener(MyCompleteListener())
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // The player goes with its texture, which the view then releases; a texture made
                // available again builds a new one.
                if (::mediaPlayer.isInitialized) mediaPlayer.release()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }

            inner class MyCompleteListener : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mediaPlayer: MediaPlayer) {
                    // Switches the icon to play so the next tap reads as restarting playback.
                    isCompleted = true
                    findViewById<ImageView>(R.id.img_play_pause).setImageResource(R.drawable.ic_play_videoplayer)
                }

            }

            inner class MyPrepareListener : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mediaPlayer: MediaPlayer) {
                    val videoDuration = mediaPlayer.duration

                    // A prepared player whose playback already finished is moved to 10 ms instead
                    // of auto-playing; otherwise playback starts at once.
                    if (isCompleted) {
                        mediaPlayer.seekTo(10)
                    } else {
                        mediaPlayer.start()
                    }
                }

            }
        })

        // A tap toggles play and pause and keeps the icon in step; starting after completion also
        // clears isCompleted.
        myTexture.setOnClickListener {
            if (isCompleted) {
                // Full opacity is restored only when the tap follows a completed playback.
                findViewById<TextureView>(R.id.video_viewer).alpha = 1.0f
            }
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                findViewById<ImageView>(R.id.img_play_pause).setImageResource(R.drawable.ic_play_videoplayer)
            } else {
                mediaPlayer.start()
                if (isCompleted) {
                    isCompleted = false
                }
                findViewById<ImageView>(R.id.img_play_pause).setImageResource(R.drawable.ic_pause_videoplayer)
            }
        }
    }

    private fun showOperationInProgress() {
        SweetToast.show(this, getString(R.string.gif_operation_already_in_progress))
    }

    /**
     * Back is ignored with a toast while FFmpeg is busy; otherwise the activity finishes and a
     * playing player is paused and stopped.
     */
    override fun onBackPressed() {
        if (!isFfmpegCommandRunning()) {
            super.onBackPressed()
            if (::mediaPlayer.isInitialized && mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                mediaPlayer.stop()
            }
        } else {
            SweetToast.show(this@ActivityVideoToGif, getString(R.string.operation_is_in_progress))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_to_gif)

        try {
            // Loading runs asynchronously and every result is only logged; the start button is not
            // held back until it finishes.
            FFmpeg.getInstance(this@ActivityVideoToGif).loadBinary(object : FFmpegLoadBinaryResponseHandler {
                override fun onFailure() {
                    LogHelper.logError("FFMpeg", "Failed to load FFMpeg library.")
                }

                override fun onSuccess() {
                    LogHelper.logError("FFMpeg", "FFMpeg Library loaded!")
                }

                override fun onStart() {
                }

                override fun onFinish() {
                    LogHelper.logError("FFMpeg", "FFMpeg Stopped")
                }
            })
        } catch (e: FFmpegNotSupportedException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each extra is applied only when present, so missing ones leave the field defaults.
        intent?.let {
            intent.getStringExtra("TrimVideoPath")?.let {
                trimVideoPath = it
            }
            intent.getStringExtra("videname")?.let {
                videoName = it
            }
            intent.getStringExtra("VideoDuration")?.let {
                videoDuration = it.toLong()
            }
        }

        findViewById<TextView>(R.id.txt_selected_video).text = videoName

        // The label is HTML: a colored prefix followed by the GIF directory name in grey.
        val filePath = "<font color=#ED4950>Storage Location : </font> <font color=#707070>${Helper.gifDirName}</font>"
        findViewById<TextView>(R.id.txt_output_path).text = Html.fromHtml(filePath)

        setupViews(trimVideoPath)

        val btn_start_gif = findViewById<AppCompatButton>(R.id.btn_start_gif)

        // A new conversion starts only when no command is running; the button is hidden here and
        // made visible again only by onFailure.
        btn_start_gif.setOnClickListener {
            if (!isFfmpegCommandRunning()) {
                btn_start_gif.visibility = View.INVISIBLE
                findViewById<WP10ProgressBar>(R.id.wp10progressBar).showProgressBar()
                VideoToGIF.create(this@ActivityVideoToGif).run {
                    setInput(File(trimVideoPath))
                    // The directory is the app's external files path with Helper.gifDirName
                    // appended directly, so gifDirName must bring its own separator.
                    setOutputDir(getExternalFilesDir(null).toString() + Helper.gifDirName)
                    setOutputName(Helper.buildGifFileName() + ".gif")
                    setDuration(videoDuration.toString())
                    // Output width and frame rate are fixed: 500 pixels wide at 10 frames per
                    // second.
                    setWidth("500")
                    setFrameRate("10")
                    setCallback(this@ActivityVideoToGif)
                    start()
                }
            } else {
                showOperationInProgress()
            }
        }
    }


    /**
     * The progress bar hides and a toast appears; the start button stays hidden after a success.
     */
    override fun onSuccess(convertedFile: File, type: String) {
        findViewById<WP10ProgressBar>(R.id.wp10progressBar).hideProgressBar()
        SweetToast.show(this, getString(R.string.gif_operation_completed))

        // The result dialog is shown only while the activity is in the foreground.
        if (!paused) {
            GIFDialog.show(supportFragmentManager, convertedFile)
        }

    }

    override fun onFailure(error: Exception) {
        val btn_start_gif = findViewById<AppCompatButton>(R.id.btn_start_gif)
        btn_start_gif.visibility = View.VISIBLE
        findViewById<WP10ProgressBar>(R.id.wp10progressBar).hideProgressBar()
        SweetToast.show(this, getString(R.string.failed_to_process_gif))
    }

    /**
     * Progress text from the converter is ignored; the progress bar only shows and hides.
     */
    override fun onProgress(progress: String) {

    }

    /**
     * Called once the command ends, so the progress bar may be hidden here a second time after
     * onSuccess or onFailure.
     */
    override fun onFinish() {
        findViewById<WP10ProgressBar>(R.id.wp10progressBar).hideProgressBar()
    }

    /**
     * Home finishes without the FFmpeg check used by the back paths, and returning true marks
     * every item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }
}
