/*
 * Called by YoutubeAPI.startLiveBroadcast after a successful live transition.
 */
package com.midarex.screenrecorder.callback;

/** Told when the camera stream's broadcast has gone live. */
public interface RtmpResultListener {
    void onConnectionStarted();
}
