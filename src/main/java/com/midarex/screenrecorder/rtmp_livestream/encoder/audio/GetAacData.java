/*
 * Receives AudioEncoder's output: any new output format, and each encoded AAC buffer with its
 * BufferInfo.
 */
package com.midarex.screenrecorder.rtmp_livestream.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface GetAacData {
    void onOutputFormatChanged(MediaFormat mediaFormat);
    void onOutputBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
}
