package com.midarex.screenrecorder.rtmp_livestream.rtplibrary.rtmp;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.midarex.screenrecorder.rtmp_livestream.simplertmp.net.ossrs.rtmp.ConnectCheckerRtmp;

import java.io.IOException;

/**
 * Stand-in for the RTMP streaming library's screen stream (the library is not served by the
 * registry). It asks for screen-capture consent, keeps the consent result and connects to the
 * ingest through RtmpConnection; it does not capture or encode, so it cannot record.
 */
public class RtmpDisplay {
    private final Context context;
    private final RtmpConnection connection;
    private int resultCode;
    private Intent resultData;

    public RtmpDisplay(Context context, boolean useOpengl, ConnectCheckerRtmp connectChecker) {
        this.context = context;
        this.connection = new RtmpConnection(connectChecker);
    }

    public Intent createCaptureIntent() {
        return ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
    }

    /**
     * prepareAudio and prepareVideo always return true here without setting up any encoder,
     * whereas the library's versions configure the audio and video encoders and return false when
     * that fails.
     */
    public boolean prepareAudio() {
        return true;
    }

    public boolean prepareVideo() {
        return true;
    }

    public void setIntentResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    public void startStream(String url) {
        connection.start(url);
    }

    public void stopStream() {
        connection.stop();
    }

    public boolean isStreaming() {
        return connection.isStreaming();
    }

    public boolean isRecording() {
        return false;
    }

    public void startRecord(String path) throws IOException {
        throw new IOException("This stand-in does not encode, so it cannot record " + path);
    }

    public void stopRecord() {
    }
}
