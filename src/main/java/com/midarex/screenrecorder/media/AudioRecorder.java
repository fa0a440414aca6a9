/*
 * The constructor makes the audio folder, names a new .m4a file, configures a MediaRecorder and
 * starts it at once; stopRecording is the only other step. mediaRecorder doubles as state: null
 * means the start failed or the recorder was already released.
 */
package com.midarex.screenrecorder.media;

import android.content.Context;
import android.media.MediaRecorder;

import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.LogHelper;

import java.io.File;

/**
 * Records the microphone into an AAC file (.m4a) in the audio folder the audio list shows, from
 * the moment it is built until stopRecording().
 */
public class AudioRecorder {

    public Context context;
    public AudioCallbackListener listener;
    public MediaRecorder mediaRecorder;
    public String outputPath;

    public AudioRecorder(Context context, AudioCallbackListener listener) {
        this.context = context;
        this.listener = listener;
        Helper.createAudiosDirectory(context);
        // The folder name is joined to the external files path by string concatenation, so it
        // supplies its own separator.
        outputPath = new File(context.getExternalFilesDir(null) + Helper.audiosDirName,
                Helper.buildAudioFileName() + ".m4a").getAbsolutePath();
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source before output format, encoder and file after
            // it, prepare before start; any other order throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // The failure is only logged; the listener has no method to report it.
            LogHelper.logError("AudioRecorder", " could not start : " + e);
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Finishes the file. A second call, or one after a failed start, does nothing.
     */
    public void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any sound was written: the file holds nothing.
            new File(outputPath).delete();
        }
        // Release runs whether stop succeeded or threw.
        mediaRecorder.release();
        mediaRecorder = null;
    }

    /** Implemented by the recording service; the recorder reports nothing through it yet. */
    public interface AudioCallbackListener {
    }
}
