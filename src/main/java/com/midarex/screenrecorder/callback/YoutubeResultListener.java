/*
 * YoutubeAPI calls onStreamStarted after going live, and onStreamStopped on failure or stop.
 */
package com.midarex.screenrecorder.callback;

/**
 * Told when a live broadcast goes live and when it stops. RtmpActivity listens only for the stop,
 * so the start has an empty default.
 */
public interface YoutubeResultListener {
    default void onStreamStarted() {
    }

    void onStreamStopped();
}
