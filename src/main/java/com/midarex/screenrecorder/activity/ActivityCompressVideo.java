/*
 * Shows a trimmed video in a TextureView preview, compresses it on request to an .mp4 under the
 * app's external files directory, then opens a player screen on the result. onCreate reads the
 * source path and name from the launching intent, builds the views through setupViews, and wires
 * the start button to compressVideo. The MediaPlayer lives only while the texture is available: it
 * is created in onSurfaceTextureAvailable and released in onSurfaceTextureDestroyed, so the other
 * methods check it for null. playbackCompleted is shared by the completion listener, the prepared
 * listener and the play/pause handler. The compression callbacks drive the progress loader, the
 * percentage text and a timing log written through Util.
 */
package com.midarex.screenrecorder.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.gujjuscreenrecorder.R;
import com.mikhaellopez.circularfillableloaders.CircularFillableLoaders;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.Util;
import com.midarex.screenrecorder.videocompressor.VideoCompress;
import com.midarex.screenrecorder.videoplayer.PlayerActivity;
import com.midarex.screenrecorder.view.SweetToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Player, view and timing state live in public fields; startTime and endTime hold
 * System.currentTimeMillis values set by the compression callbacks.
 */
public class ActivityCompressVideo extends AppCompatActivity implements View.OnClickListener {
    public long endTime;
    public ImageView backButton;
    public TextView titleText;
    public Toolbar toolbar;
    public TextureView videoViewer;
    public ImageView playPauseButton;
    /**
     * getStringExtra returns null when the extra is absent, and onCreate assigns that value over
     * this default.
     */
    public String videoPath = "";
    public String videoName = "";
    public long startTime;
    public CircularFillableLoaders progressLoader;
    public AppCompatButton startButton;
    public TextView selectedVideoText, outputPathText, percentageText;
    public MediaPlayer mediaPlayer;
    /**
     * Set when playback reaches the end; read by onPrepared and the play/pause handler, and
     * cleared when the user restarts playback.
     */
    public boolean playbackCompleted = false;

    /**
     * Uses findViewById, so it must run after setContentView, and it must run before anything
     * reads playPauseButton or videoViewer, which it assigns.
     */
    public final void setupViews(final String path) {

        backButton = findViewById(R.id.img_tooblar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText = findViewById(R.id.textview_toolbar_title);
        toolbar = findViewById(R.id.toolbar);
        // The toolbar must be installed as the action bar before getSupportActionBar is called on
        // the next lines; the built-in title and up arrow are turned off, and titleText and
        // backButton carry them instead.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        titleText.setText(R.string.compress_video);
        videoViewer = findViewById(R.id.video_viewer);
        playPauseButton = findViewById(R.id.img_play_pause);

        videoViewer.setSurfaceTextureListener(
                new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // A new Surface and a new MediaPlayer are built every time the texture
                        // becomes available; the one before was released with its texture.
                        Surface playerSurface = new Surface(surface);
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setSurface(playerSurface);
                            mediaPlayer.setOnPreparedListener(new MyPrepareListener());
                            // prepare() blocks until the source is ready; the completion listener
                            // is attached only after it succeeds.
                            mediaPlayer.prepare();
                            mediaPlayer.setOnCompletionListener(new MyCompleteListener());

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // The player goes with its texture, which the view then releases; a
                        // texture made available again builds a new one.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        // Returning true tells TextureView it may release the SurfaceTexture now.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }

                    // Inner classes of the anonymous listener, so they reach the activity's
                    // playbackCompleted and playPauseButton directly.
                    class MyPrepareListener implements MediaPlayer.OnPreparedListener {

                        @Override
                        public void onPrepared(MediaPlayer mP) {
                            mP.getDuration();
                            // After playback finished, only rewind instead of restarting
                            if (playbackCompleted) mP.seekTo(10);
                            else mP.start();
                            playPauseButton.setImageResource(R.drawable.ic_pause_videoplayer);

                        }
                    }

                    class MyCompleteListener implements MediaPlayer.OnCompletionListener {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // After this, a rebuilt texture seeks instead of auto-playing, and the
                            // next play tap restarts and clears the flag.
                            playbackCompleted = true;
                        }
                    }
                });
        videoViewer.setOnClickListener(this);
    }

    public final void compressVideo() {
        String fileName = Helper.buildCompressedFileName();
        // The output name comes from Helper.buildCompressedFileName, and the file lands under the
        // app's external files directory with an .mp4 extension.
        String destinationPath = getExternalFilesDir(null)
                + Helper.compressedDirName
                + File.separator
                + fileName
                + ".mp4";
        VideoCompress.compressVideo(videoPath, destinationPath, new VideoCompress.CompressListener() {
            @Override
            public void onFail() {
                // A failure logs only the clock time, formatted HH:mm:ss in the locale from
                // getLocale, and does not call Util.finishLog.
                progressLoader.setVisibility(View.INVISIBLE);
                endTime = System.currentTimeMillis();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", getLocale());
                String strDate = dateFormat.format(new Date());
                Util.appendLog(ActivityCompressVideo.this, "Failed Compress!!!" + "" + strDate);
                SweetToast.show(ActivityCompressVideo.this, getString(R.string.compression_failed));
            }

            @Override
            public void onStart() {
                progressLoader.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                // The baseline that onSuccess subtracts for the logged total.
                startTime = System.currentTimeMillis();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", getLocale());
                String strDate = dateFormat.format(new Date());
                Util.appendLog(ActivityCompressVideo.this, "Start at: " + strDate + "\n");
            }

            @Override
            public void onSuccess() {
                // The texture may already have been destroyed and its player released, hence the
                // null check.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                }
                progressLoader.setVisibility(View.INVISIBLE);
                endTime = System.currentTimeMillis();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", getLocale());
                String strDate = dateFormat.format(new Date());
                Util.appendLog(ActivityCompressVideo.this, "End at: " + strDate + "\n");
                // Integer division truncates to whole seconds, e.g. start 1,000,000 ms and end
                // 1,065,400 ms gives 65400 / 1000 = 65, logged as "Total: 65s".
                Util.appendLog(ActivityCompressVideo.this, "Total: " + (endTime - startTime) / 1000 + "s" + "\n");
                Util.finishLog(ActivityCompressVideo.this);
                SweetToast.show(getApplicationContext(), getString(R.string.compression_completed));
                Intent intent = new Intent(ActivityCompressVideo.this, PlayerActivity.class);
                // The player screen plays the compressed file.
                intent.putExtra("VideoPath", destinationPath);
                // The duration is read from the output file through a file Uri.
                intent.putExtra("duration", Helper.getVideoDuration(ActivityCompressVideo.this, Uri.fromFile(new File(destinationPath))));
                ActivityCompressVideo.this.startActivity(intent);
                // Closing this screen means going back from the player skips it.
                finish();
            }

            @Override
            public void onProgress(float percent) {
                // The loader gets the remaining share, truncated by the cast: percent 30.7 gives
                // (int) 69.3 = 69.
                progressLoader.setProgress(
                        (int) (100 - percent));
                // The empty string makes this string concatenation; without it, (int) percent +
                // '%' would add the char's code as a number. With 30.7 the text reads "30%".
                percentageText.setText((int) percent + "" + '%');
            }
        });
    }

    /**
     * super finishes the activity first; the preview is then stopped if it is still playing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //support for back
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so each selection counts as handled.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_play_pause:
                // There is no player while the video has no texture.
                if (mediaPlayer == null) break;
                // Restores full opacity of the preview when replaying after the end.
                if (playbackCompleted) videoViewer.setAlpha(1.0f);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_videoplayer);
                } else {
                    mediaPlayer.start();
                    // Clearing the flag lets a later texture rebuild auto-play again.
                    if (playbackCompleted) playbackCompleted = false;
                    playPauseButton.setImageResource(R.drawable.ic_pause_videoplayer);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compress_video);
        Intent i = getIntent();
        if (i != null) {
            // The extra keys "TrimVideoPath" and "videname" must match what the launching screen
            // puts.
            videoPath = i.getStringExtra("TrimVideoPath");
            videoName = i.getStringExtra("videname");
            // The output directory is created here, before compressVideo writes into it.
            Helper.createCompressedDirectory(this);
        }
        // setupViews assigns playPauseButton, so the listener can only be set after it.
        setupViews(videoPath);
        playPauseButton.setOnClickListener(this);
        progressLoader = findViewById(R.id.circularFillableLoaders);
        // Hidden until the compression onStart callback shows it.
        progressLoader.setVisibility(View.GONE);
        startButton = findViewById(R.id.btn_start_compress);
        selectedVideoText = findViewById(R.id.txt_selected_video);
        outputPathText = findViewById(R.id.txt_output_path);
        percentageText = findViewById(R.id.txt_percentage);
        selectedVideoText.setText(videoName);
        // Html.fromHtml renders the font tags as two colours; only Helper.compressedDirName is
        // shown, not the full external files path.
        String outputPath = "<font color=#ED4950>"+ getString(R.string.output_path) +"</font> " + "<font color=#707070>"
                + Helper.compressedDirName + "</font>";
        outputPathText.setText(Html.fromHtml(outputPath));

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compressVideo();
            }

        });

    }

    /**
     * Supplies the locale for the HH:mm:ss log timestamps: the first of the configuration's locale
     * list on API 24 and up, the single legacy locale field below that.
     */
    public final Locale getLocale() {
        Configuration config = getResources().getConfiguration();
        Locale sysLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = getFirstLocale(config);
        } else {
            sysLocale = getLegacyLocale(config);
        }

        return sysLocale;
    }

    @SuppressWarnings("deprecation")
    public static Locale getLegacyLocale(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getFirstLocale(Configuration config) {
        return config.getLocales().get(0);
    }

}
