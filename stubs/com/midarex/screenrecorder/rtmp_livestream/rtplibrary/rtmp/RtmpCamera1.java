package com.midarex.screenrecorder.rtmp_livestream.rtplibrary.rtmp;

import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.midarex.screenrecorder.rtmp_livestream.encoder.input.video.CameraOpenException;
import com.midarex.screenrecorder.rtmp_livestream.simplertmp.net.ossrs.rtmp.ConnectCheckerRtmp;

/**
 * Stand-in for the RTMP streaming library's camera stream (the library is not served by the
 * registry). It shows the camera preview on the SurfaceView, switches and zooms the camera, keeps
 * the audio/video switches, checks the prepared settings without keeping them, and connects to the
 * ingest through RtmpConnection; it does not encode, so it cannot record.
 */
public class RtmpCamera1 {
    private final SurfaceView surfaceView;
    private final RtmpConnection connection;
    private Camera camera;
    private int cameraId = 0;
    private float lastSpacing;
    private boolean audioMuted;
    private boolean videoEnabled = true;

    public RtmpCamera1(SurfaceView surfaceView, ConnectCheckerRtmp connectChecker) {
        this.surfaceView = surfaceView;
        this.connection = new RtmpConnection(connectChecker);
    }

    public void startPreview() {
        if (camera != null) return;
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e("RtmpCamera1", "camera preview failed", e);
            stopPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() throws CameraOpenException {
        if (Camera.getNumberOfCameras() < 2) {
            throw new CameraOpenException("This device has no other camera");
        }
        boolean previewing = camera != null;
        stopPreview();
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        if (previewing) startPreview();
    }

    /** Two fingers moving apart zoom in, moving together zoom out. */
    public void setZoom(MotionEvent event) {
        float spacing = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (camera != null && lastSpacing > 0) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                int zoom = parameters.getZoom() + (spacing > lastSpacing ? 1 : spacing < lastSpacing ? -1 : 0);
                parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), zoom)));
                camera.setParameters(parameters);
            }
        }
        lastSpacing = spacing;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, boolean hardwareRotation, int rotation) {
        return width > 0 && height > 0 && fps > 0 && bitrate > 0 && rotation % 90 == 0;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        return bitrate > 0 && sampleRate > 0;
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

    public void stopRecord() {
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void disableAudio() {
        // Only the flag changes here; the library's disableAudio also mutes the microphone.
        audioMuted = true;
    }

    public void enableAudio() {
        audioMuted = false;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void disableVideo() {
        // Only the flag changes here; the library also starts sending black frames.
        videoEnabled = false;
    }

    public void enableVideo() {
        videoEnabled = true;
    }
}
