/*
 * Runs in two asynchronous steps. compressVideo asks the FFmpeg library to load its binary, and
 * the load's onFinish starts run(), which executes one ffmpeg command and maps its callbacks onto
 * CompressListener. If a command is already running, the call fails at once through onFail.
 */
package com.midarex.screenrecorder.videocompressor;

import android.content.Context;
import android.net.Uri;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.LogHelper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compresses a video with FFmpeg (H.264 at a lower quality, audio copied). The listener is called
 * on the UI thread; progress is ffmpeg's reported time against the source's duration, 0 to 100.
 */
public class VideoCompress {
    /**
     * Matches ffmpeg's progress text such as "time=00:01:30.50", capturing the hours, the minutes,
     * and the seconds with an optional fraction.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideo(final String srcPath, final String destPath, final CompressListener listener) {
        final Context context = MyApplication.context;
        final FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            // Copies the binary out of the app's assets if it is not there yet; the command runs
            // either way and reports its own failure.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    LogHelper.logError("FFMpeg", "Failed to load FFMpeg library.");
                }

                @Override
                public void onFinish() {
                    run(context, ffmpeg, srcPath, destPath, listener);
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // The library does not support this device; the caller hears onFail and nothing else.
            listener.onFail();
        }
    }

    private static void run(Context context, FFmpeg ffmpeg, String srcPath, final String destPath, final CompressListener listener) {
        // Read once before the command starts and treated as milliseconds in the progress formula;
        // a value of 0 or less turns progress reporting off.
        final long duration = Helper.getVideoDuration(context, Uri.fromFile(new File(srcPath)));
        // -y overwrites an existing destination; libx264 with preset veryfast and CRF 28
        // re-encodes the video, while -c:a copy keeps the audio stream unchanged.
        String[] command = {"-y", "-i", srcPath, "-c:v", "libx264", "-preset", "veryfast", "-crf", "28",
                "-c:a", "copy", destPath};
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    listener.onStart();
                }

                @Override
                public void onProgress(String message) {
                    Matcher time = TIME.matcher(message);
                    // Example: "time=00:01:30.50" gives (0*3600 + 1*60 + 30.5)*1000 = 90500 ms,
                    // which against a 181000 ms source is 50.0. Lines without a time are skipped.
                    if (duration > 0 && time.find()) {
                        double ms = (Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                                + Double.parseDouble(time.group(3))) * 1000;
                        // Clamped at 100 because the reported time can pass the measured duration
                        // near the end.
                        listener.onProgress((float) Math.min(100, ms * 100 / duration));
                    }
                }

                @Override
                public void onSuccess(String message) {
                    listener.onSuccess();
                }

                @Override
                public void onFailure(String message) {
                    // The partial output is removed before onFail, so a failed run leaves no
                    // half-written file at destPath.
                    new File(destPath).delete();
                    listener.onFail();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            listener.onFail();
        }
    }
}
