/*
 * Exercises the trim, compress and video-to-GIF screens on a bundled 3 s clip, copied into
 * external files before each test. Trimming is checked end to end by reading the movie header of
 * the output file. Compress and GIF are checked at the FFmpeg boundary: command() reads the
 * argument array from the library's current task, and ffmpegHandler() fetches the app's callback
 * so a test can feed it progress or success. Background work waits on a paused executor until
 * waitFor drains it. The singleton reset and forced CPU_ABI in setUp must happen before any screen
 * touches FFmpeg.
 */
package com.midarex.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecord.activity.ActivityVideoToGif;
import com.midarex.screenrecord.videoedit.GIFDialog;
import com.midarex.screenrecorder.videoplayer.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The video tools on a 3 s clip (32x32, a key frame each second). FFmpeg's bundled executable
 * cannot run here, so its commands fail as on a device without it; the tests read the command it
 * was handed and deliver ffmpeg's answers through the handler the app gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Runs FFmpegAndroid's background work when the test says so. */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * The copied clip; its path is what every editor Intent carries as the source.
     */
    private File clip;

    @Before
    public void setUp() throws Exception {
        TestDevice.freshPreferences();
        // FFmpeg is a process-wide singleton: give each test a fresh one on its own application.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // An x86 device: on an ARMv7 one FFmpegAndroid asks its native helper, which can't load here.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // AsyncTasks submitted from here on wait on background instead of running, until waitFor
        // or shutdownNow deals with them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        clip = new File(app.getExternalFilesDir(null), "clip.mp4");
        // The clip must be on the test classpath; a missing resource gives a null stream and the
        // copy fails.
        try (InputStream in = getClass().getResourceAsStream("/media/clip.mp4")) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Registers a 3000 ms duration for the file Uri, because the shadow retriever has no
        // decoder and returns only registered metadata.
        duration(Uri.fromFile(clip), "3000");
    }

    @After
    public void tearDown() {
        // Drops queued tasks so nothing from one test runs during the next.
        background.shutdownNow();
    }

    /** The media info that the device's retriever would read from the file. */
    private void duration(Uri uri, String ms) {
        // Entries are keyed by data source, so a file Uri and a plain-path Uri are separate
        // entries; the trim test registers the plain-path form as well.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of about 10 ms, roughly 5 s. Each round runs queued background tasks,
        // then the main-thread callbacks they posted, the order in which library results arrive.
        // The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String toast() {
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle);
        return text.getText().toString();
    }

    /** The command line that FFmpeg was handed (its own executable first). */
    private List<String> command() {
        // The library's private field for its current task; null means no command was started, as
        // gifOfAMissingFileFailsAtOnce expects.
        Object task = ReflectionHelpers.getField(FFmpeg.getInstance(app), "ffmpegExecuteAsyncTask");
        assertNotNull(task);
        // The array holds the executable at index 0, so the app's arguments start at index 1 and
        // the output path is last.
        return Arrays.asList((String[]) ReflectionHelpers.getField(task, "cmd"));
    }

    private FFmpegExecuteResponseHandler ffmpegHandler() {
        Object task = ReflectionHelpers.getField(FFmpeg.getInstance(app), "ffmpegExecuteAsyncTask");
        // The handler the app passed to the library; calling it directly stands in for ffmpeg's
        // own reports.
        return ReflectionHelpers.getField(task, "ffmpegExecuteResponseHandler");
    }

    private Intent editor(Class<? extends Activity> type, String path) {
        // The extras each editor screen reads: the source path, its duration in ms as a string,
        // and the name shown on screen.
        return new Intent(app, type).putExtra("TrimVideoPath", path)
                .putExtra("VideoDuration", "3000").putExtra("videname", "clip.mp4");
    }

    @Test
    public void trimCutsTheChosenRangeAndOpensItInThePlayer() throws Exception {
        // The plain-path form is registered too, since the trim screen is handed clip.getPath()
        // rather than a file Uri.
        duration(Uri.parse(clip.getPath()), "3000");
        ActivityTrimVideo trim = Robolectric.buildActivity(ActivityTrimVideo.class,
                editor(ActivityTrimVideo.class, clip.getPath())).setup().get();
        // The trimmer's bars: the start (child 1) and the end (child 2) of the range, in ms.
        SeekBar start = (SeekBar) trim.videoTrimmer.getChildAt(1);
        // The end bar starts at the full 3000 ms; moving the start to 1000 leaves a range of 2 s.
        assertEquals(3000, ((SeekBar) trim.videoTrimmer.getChildAt(2)).getProgress());
        start.setProgress(1000);

        assertTrue(shadowOf(trim).clickMenuItem(R.id.action_save));
        assertEquals(View.VISIBLE, trim.progressBar.getVisibility());
        // The trim runs on the background executor; waitFor drains it until the activity finishes
        // after opening the player.
        waitFor(trim::isFinishing);

        Intent play = shadowOf(trim).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        Uri result = Uri.parse(play.getStringExtra("VideoPath"));
        assertEquals("file", result.getScheme());
        File out = new File(result.getPath());
        assertEquals(new File(app.getExternalFilesDir(null), "CaptureStudio/TRIMMED"), out.getParentFile());
        assertTrue(out.getName().startsWith("Trimmed_") && out.getName().endsWith(".mp4"));
        try (IsoFile iso = new IsoFile(out.getPath())) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            // Duration divided by timescale gives seconds: the 1000–3000 ms range should give 2.0
            // s, within 0.05 s.
            assertEquals(2.0, (double) header.getDuration() / header.getTimescale(), 0.05);
        }
        assertEquals(View.GONE, trim.progressBar.getVisibility());
    }

    @Test
    public void trimOfAMissingFileToastsTheErrorAndStays() throws Exception {
        // The path names a file in internal files that was never created.
        ActivityTrimVideo trim = Robolectric.buildActivity(ActivityTrimVideo.class,
                editor(ActivityTrimVideo.class, new File(app.getFilesDir(), "gone.mp4").getPath())).setup().get();
        assertTrue(shadowOf(trim).clickMenuItem(R.id.action_save));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Nothing to trim", toast());
        assertEquals(View.GONE, trim.progressBar.getVisibility());
        // After the failure the screen stays open; only the toolbar back closes it.
        assertFalse(trim.isFinishing());

        // The toolbar's back: cancel, close.
        trim.findViewById(R.id.img_tooblar_back).performClick();
        assertTrue(trim.isFinishing());
    }

    @Test
    public void compressHandsTheCommandToFFmpegAndOpensTheCompressedFile() throws Exception {
        ActivityCompressVideo compress = Robolectric.buildActivity(ActivityCompressVideo.class,
                editor(ActivityCompressVideo.class, clip.getPath())).setup().get();
        assertEquals("clip.mp4", compress.selectedVideoText.getText().toString());
        compress.startButton.performClick();
        // The button is hidden once the command has been handed over, which happens only after
        // waitFor drains the background work.
        waitFor(() -> compress.startButton.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, compress.progressLoader.getVisibility());

        List<String> command = command();
        // The output path is the last argument and the input follows "-i".
        String out = command.get(command.size() - 1);
        assertEquals(clip.getPath(), command.get(command.indexOf("-i") + 1));
        assertTrue(out.startsWith(new File(app.getExternalFilesDir(null), "CaptureStudio/COMPRESSED/Compressed_").getPath()));

        // ffmpeg's progress line at 1.5 s of the 3 s clip, then its success.
        FFmpegExecuteResponseHandler ffmpeg = ffmpegHandler();
        // 1.50 s of the 3000 ms duration: 1500 / 3000 = 50%, shown in percentageText.
        ffmpeg.onProgress("frame=   15 fps=0.0 q=28.0 size=       1kB time=00:00:01.50 bitrate=  5.1kbits/s");
        assertEquals("50%", compress.percentageText.getText().toString());
        // Success shows a toast, opens the player on exactly the output path and finishes the
        // screen.
        ffmpeg.onSuccess("");
        assertEquals(app.getString(R.string.compression_completed), toast());
        Intent play = shadowOf(compress).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(out, play.getStringExtra("VideoPath"));
        assertTrue(compress.isFinishing());
    }

    @Test
    public void previewPlayersGoWithTheirTextures() {
        // Registers the clip with the shadow player: 3000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        for (Class<? extends Activity> type : Arrays.asList(ActivityCompressVideo.class, ActivityVideoToGif.class)) {
            Activity screen = Robolectric.buildActivity(type, editor(type, clip.getPath())).setup().get();
            TextureView.SurfaceTextureListener video =
                    ((TextureView) screen.findViewById(R.id.video_viewer)).getSurfaceTextureListener();
            SurfaceTexture texture = new SurfaceTexture(0);
            // Handing the texture to the screen's listener starts playback; idling lets the
            // preparation complete.
            video.onSurfaceTextureAvailable(texture, 32, 32);
            shadowOf(Looper.getMainLooper()).idle();
            MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
            assertTrue(player.isPlaying());
            // The listener must return true and leave the player in END, the state that follows
            // release.
            assertTrue(video.onSurfaceTextureDestroyed(texture));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void compressFailureHidesTheLoaderAndToasts() throws Exception {
        ActivityCompressVideo compress = Robolectric.buildActivity(ActivityCompressVideo.class,
                editor(ActivityCompressVideo.class, clip.getPath())).setup().get();
        compress.startButton.performClick();
        // No ffmpeg executable here: the command fails.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.compression_failed), toast());
        assertEquals(View.INVISIBLE, compress.progressLoader.getVisibility());
        assertFalse(compress.isFinishing());
    }

    @Test
    public void gifHandsTheCommandToFFmpegBlocksASecondRunAndReactsToTheResult() throws Exception {
        ActivityVideoToGif gif = Robolectric.buildActivity(ActivityVideoToGif.class,
                editor(ActivityVideoToGif.class, clip.getPath())).setup().get();
        View start = gif.findViewById(R.id.btn_start_gif);
        View progress = gif.findViewById(R.id.wp10progressBar);
        start.performClick();
        assertEquals(View.INVISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        List<String> command = command();
        File gifDir = new File(app.getExternalFilesDir(null), "CaptureStudio/GIF");
        // The arguments after the executable: overwrite, the input, scale to width 500 with the
        // height kept in proportion, 10 frames per second, and a 3.000 s limit taken from the
        // "3000" ms extra.
        assertEquals(Arrays.asList("-y", "-i", clip.getPath(), "-vf", "scale=500:-1", "-r", "10", "-t", "3.000"),
                command.subList(1, 10));
        String out = command.get(10);
        assertTrue(out.startsWith(gifDir.getPath() + "/Gif_") && out.endsWith(".gif"));

        // While ffmpeg runs (a live process stands for it; its executable can't run here), a second
        // start and the back key are refused.
        Object task = ReflectionHelpers.getField(FFmpeg.getInstance(app), "ffmpegExecuteAsyncTask");
        // A live process stored in the task's field makes the run look unfinished; a sleep command
        // must exist on the test machine.
        Process running = new ProcessBuilder("sleep", "30").start();
        ReflectionHelpers.setField(task, "process", running);
        start.performClick();
        assertEquals(app.getString(R.string.gif_operation_already_in_progress), toast());
        gif.onBackPressed();
        assertEquals(app.getString(R.string.operation_is_in_progress), toast());
        assertFalse(gif.isFinishing());
        // Ending the process and waiting for it lets the task complete, so its failure can reach
        // the screen through waitFor.
        running.destroy();
        running.waitFor();

        // The executable is missing here: the run fails and the button comes back.
        waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.failed_to_process_gif), toast());
        assertEquals(View.GONE, progress.getVisibility());
        // After the failure no GIF remains at the output path.
        assertFalse(new File(out).exists());
    }

    @Test
    public void gifSuccessScansTheFileAndOpensThePreview() throws Exception {
        ActivityVideoToGif gif = Robolectric.buildActivity(ActivityVideoToGif.class,
                editor(ActivityVideoToGif.class, clip.getPath())).setup().get();
        gif.findViewById(R.id.btn_start_gif).performClick();
        String out = command().get(10);
        // Success is reported without a real run: the test expects a toast, a media-scanner
        // broadcast for the output file and a hidden loader.
        ffmpegHandler().onSuccess("");
        assertEquals(app.getString(R.string.gif_operation_completed), toast());
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(new File(out)), scan.getData());
        assertEquals(View.GONE, gif.findViewById(R.id.wp10progressBar).getVisibility());
        // The preview dialog opens on the GIF file; the GIF decoder's native library can't load
        // under Robolectric, so it stops there.
        Throwable failure = assertThrows(Throwable.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertEquals("onCreateDialog", failure.getStackTrace()[1].getMethodName());
        assertEquals("com.midarex.screenrecord.videoedit.GIFDialog", failure.getStackTrace()[1].getClassName());
        assertEquals(new File(out), GIFDialog.file);
    }

    @Test
    public void gifOfAMissingFileFailsAtOnce() {
        ActivityVideoToGif gif = Robolectric.buildActivity(ActivityVideoToGif.class,
                editor(ActivityVideoToGif.class, new File(app.getFilesDir(), "gone.mp4").getPath())).setup().get();
        View start = gif.findViewById(R.id.btn_start_gif);
        // With a missing source the click fails before any task is created, so the toast appears
        // without draining and the library's task field stays null.
        start.performClick();
        assertEquals(app.getString(R.string.failed_to_process_gif), toast());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, gif.findViewById(R.id.wp10progressBar).getVisibility());
        assertNull(ReflectionHelpers.getField(FFmpeg.getInstance(app), "ffmpegExecuteAsyncTask"));
    }
}
