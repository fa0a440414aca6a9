/*
 * All the work happens in the constructor: it gets the projection, sizes the frame, configures and
 * prepares the recorder, registers the stop callback, creates the virtual display on the
 * recorder's surface and starts, then reports onVideoStarted, or on any exception releases what
 * was made and reports onVideoError. stopped guards the rest: pause, resume and stop act only
 * while it is false, and it is set before any release, so a projection onStop arriving during
 * cleanup returns at once.
 */
package com.midarex.screenrecorder.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;

import java.io.File;

/**
 * Records the screen into an MP4 file from the moment it is built: the MediaProjection of the
 * screen-capture consent mirrors the screen onto a virtual display whose surface feeds a
 * MediaRecorder set from the saved video settings. The file goes to the storage location the
 * video list shows, named by Helper.buildVideoFileName().
 */
public class VideoRecorder {

    public Context context;
    public VideoRecordingCallback callback;
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    public MediaRecorder mediaRecorder;
    public String outputPath;
    public int orientation;
    public boolean stopped;

    public VideoRecorder(Context context, Intent projectionData, int resultCode, VideoRecordingCallback callback) {
        this.context = context;
        this.callback = callback;
        // Read once here; frameSize uses it to decide an Auto frame's shape.
        this.orientation = context.getResources().getConfiguration().orientation;
        try {
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, projectionData);
            if (mediaProjection == null) {
                // Throwing sends a missing projection through the same cleanup and onVideoError
                // path as every other failure.
                throw new IllegalStateException("no screen-capture consent");
            }
            PreferenceHelper prefs = PreferenceHelper.getInstance();
            // A malformed resolution, bit rate or frame rate throws here or below and also ends in
            // the catch.
            int[] size = frameSize(prefs.getExampleListResolution(1071), prefs.getExampleListOrientation());
            outputPath = new File(prefs.getStorageLocation(context), Helper.buildVideoFileName() + ".mp4").getAbsolutePath();

            mediaRecorder = new MediaRecorder();
            // Sources must be set before setOutputFormat, and size, encoders and rates after it,
            // or the recorder throws IllegalStateException.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            boolean audio = prefs.isNotificationsAudio();
            // MediaRecorder takes the microphone only. Internal audio needs a playback capture
            // that it cannot take, so on Android 10+ that choice records no sound; below 10 it is
            // not offered by the system and the microphone is used.
            if (audio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && prefs.getAudioSource().equalsIgnoreCase("Internal audio (Android 10+)")) {
                audio = false;
            }
            if (audio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoSize(size[0], size[1]);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // An audio encoder is set only when an audio source was, since the two go together.
            if (audio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setVideoEncodingBitRate(Integer.parseInt(prefs.getExampleListBitRate()));
            mediaRecorder.setVideoFrameRate(Integer.parseInt(prefs.getExampleListFrameRate()));
            // prepare has to come before getSurface, whose surface the virtual display below
            // renders into.
            mediaRecorder.prepare();

            // Android 14 captures only for a projection with a callback; when the system ends
            // the projection, the recording is finished.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopRecording();
                }
            }, null);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The display has the frame size and the screen's density, and its surface feeds the
            // recorder directly.
            virtualDisplay = mediaProjection.createVirtualDisplay("screen_recorder", size[0], size[1],
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
            // Started only once the display exists, so frames flow from the first moment.
            mediaRecorder.start();
            callback.onVideoStarted();
        } catch (Exception e) {
            stopped = true;
            releaseAll();
            callback.onVideoError(e);
        }
    }

    /**
     * The saved "WxH" resolution turned to the saved orientation: Portrait is taller than wide,
     * Landscape wider than tall, and Auto follows the screen at the start.
     */
    public final int[] frameSize(String resolution, String orientationSetting) {
        // Lowercasing accepts "1280X720" as well; a value without an x fails on parts[1].
        String[] parts = resolution.toLowerCase().split("x");
        int width = Integer.parseInt(parts[0].trim());
        int height = Integer.parseInt(parts[1].trim());
        boolean portrait = orientationSetting.equalsIgnoreCase("Portrait")
                || (orientationSetting.equalsIgnoreCase("Auto") && orientation == Configuration.ORIENTATION_PORTRAIT);
        // "1280x720" gives 720 by 1280 for Portrait, 1280 by 720 for Landscape, and for Auto
        // whichever matches the orientation read at construction.
        return portrait ? new int[]{Math.min(width, height), Math.max(width, height)} : new int[]{Math.max(width, height), Math.min(width, height)};
    }

    /**
     * The frame size is fixed once the recorder runs, and the system fits the turned screen into
     * it; the new orientation is only kept.
     */
    public void setOrientation(int configurationOrientation) {
        orientation = configurationOrientation;
    }

    public void pauseRecording() {
        // MediaRecorder pause and resume need API 24; below that both calls are ignored and no
        // pause is reported.
        if (!stopped && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.pause();
            callback.onVideoPaused();
        }
    }

    public void resumeRecording() {
        if (!stopped && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Resuming reports nothing to the callback.
            mediaRecorder.resume();
        }
    }

    /**
     * Finishes the file and remembers it for the preview. A second call does nothing.
     */
    public void stopRecording() {
        if (stopped) {
            return;
        }
        // Set before stop, so a re-entrant call from the projection's onStop returns at once.
        stopped = true;
        try {
            mediaRecorder.stop();
            // Only a stop that succeeded stores the path for the preview.
            PreferenceHelper.getInstance().setTempVideo(outputPath);
            callback.onVideoStopped();
        } catch (RuntimeException e) {
            // Stopped before any frame was written: the file holds no video.
            new File(outputPath).delete();
            callback.onVideoError(e);
        } finally {
            releaseAll();
        }
    }

    public final void releaseAll() {
        // Each part is checked because the constructor can fail before later parts exist.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (mediaProjection != null) {
            // If the projection's onStop fires from here, stopRecording returns at once because
            // stopped is already true.
            mediaProjection.stop();
        }
    }

    public interface VideoRecordingCallback {

        void onVideoStarted();

        void onVideoStopped();

        void onVideoError(Exception e);

        void onVideoPaused();
    }
}
