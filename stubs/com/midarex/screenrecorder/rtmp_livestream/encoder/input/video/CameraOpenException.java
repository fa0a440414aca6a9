package com.midarex.screenrecorder.rtmp_livestream.encoder.input.video;

/** Stand-in for the RTMP streaming library's error when a camera can't be opened or switched. */
public class CameraOpenException extends RuntimeException {
    public CameraOpenException(String message) {
        super(message);
    }
}
