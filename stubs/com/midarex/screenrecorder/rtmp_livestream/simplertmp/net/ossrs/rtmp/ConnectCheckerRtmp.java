package com.midarex.screenrecorder.rtmp_livestream.simplertmp.net.ossrs.rtmp;

/**
 * Stand-in for the RTMP streaming library the app carried under rtmp_livestream (not served by
 * the registry): how a stream reports its connection. The stand-in calls these from its own
 * worker thread, as the library does.
 */
public interface ConnectCheckerRtmp {
    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onNewBitrate(long bitrate);

    void onDisconnect();

    void onAuthError();

    void onAuthSuccess();
}
