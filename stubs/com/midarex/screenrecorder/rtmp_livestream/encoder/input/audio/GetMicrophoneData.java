package com.midarex.screenrecorder.rtmp_livestream.encoder.input.audio;

/** Stand-in for the RTMP streaming library's microphone callback: a chunk of PCM audio. */
public interface GetMicrophoneData {
    void encodeData(byte[] buffer, int offset, int size);
}
