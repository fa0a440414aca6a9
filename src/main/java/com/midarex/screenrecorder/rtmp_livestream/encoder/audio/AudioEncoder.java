/*
 * Encodes raw microphone PCM into AAC with MediaCodec and passes each encoded chunk to a
 * GetAacData callback. The calling order is prepare to pick and configure an encoder, then start,
 * then encodeData for each chunk, and finally release. Each encodeData call queues one input
 * buffer and then drains whatever output is ready, so output is delivered on the caller's thread.
 * start and release share one lock, and the running flag stops output draining once release has
 * begun.
 */
package com.midarex.screenrecorder.rtmp_livestream.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.midarex.screenrecorder.rtmp_livestream.encoder.input.audio.GetMicrophoneData;
import com.midarex.screenrecorder.rtmp_livestream.encoder.utils.CodecUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioEncoder implements GetMicrophoneData {
    public String tag = "AudioEncoder";
    public MediaCodec codec;
    public GetAacData callback;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public boolean running;
    /**
     * Decides the encoder source in prepare: the first entry of a hardware or software list, or
     * selectCodec's pick.
     */
    public CodecUtil.Force codecForce = CodecUtil.Force.FIRST_COMPATIBLE_FOUND;
    public int bufferSize = 64 * 1024;
    public long startTime;
    public int sampleRate = 32000;
    public boolean ready = true;
    /**
     * Set once the encoder has reported a new output format; release then flushes before stopping
     * and resets it.
     */
    public boolean formatChanged = false;
    public final Object lock = new Object();

    public AudioEncoder(GetAacData getAacData) {
        callback = getAacData;
    }

    /**
     * Returns false when no matching encoder exists or when creation or configuration throws; on
     * success the codec is configured but not started, so start must follow.
     */
    public boolean prepare(int bitRate, int sampleRate, boolean isStereo, int maxInputSize) {
        this.sampleRate = sampleRate;
        try {
            List<MediaCodecInfo> mediaCodecInfoList = new ArrayList<>();
            if (codecForce == CodecUtil.Force.HARDWARE) {
                mediaCodecInfoList = CodecUtil.getAllHardwareEncoders("audio/mp4a-latm");
            } else if (codecForce == CodecUtil.Force.SOFTWARE) {
                mediaCodecInfoList = CodecUtil.getAllSoftwareEncoders("audio/mp4a-latm");
            }
            if (codecForce == CodecUtil.Force.FIRST_COMPATIBLE_FOUND) {
                MediaCodecInfo encoderInfo
                        = selectCodec("audio/mp4a-latm");
                if (encoderInfo == null) return false;
                codec = MediaCodec.createByCodecName(encoderInfo.getName());
            } else {
                if (mediaCodecInfoList.isEmpty()) return false;
                codec = MediaCodec.createByCodecName(mediaCodecInfoList.get(0).getName());
            }
            MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate,
                    isStereo ? 2 : 1);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            running = false;
            return true;
        } catch (IOException | IllegalStateException e) {
            return false;
        }
    }

    public void start() {
        synchronized (lock){
            // Base time in microseconds; every later presentation timestamp is measured from it.
            startTime = System.nanoTime() / 1000;
            codec.start();
            running = true;
        }
    }

    public void release(){
        synchronized (lock) {
            running = false;
            if (codec != null) {
                if (formatChanged) codec.flush();
                codec.stop();
                codec.release();
                // Nulling the codec makes a second release skip the codec calls and only clear the
                // flags.
                codec = null;
            }
            formatChanged = false;
        }
    }

    @Override
    public void encodeData(byte[] buffer, int offset, int size) {
        // Android 5.0 added getInputBuffer and getOutputBuffer; older versions need the buffer
        // arrays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            encodeApi21(buffer, offset, size);
        } else {
            encodeLegacy(buffer, offset, size);
        }
    }

    public final void encodeApi21(byte[] buffer, int offset, int size) {
        // A timeout of -1 blocks until an input buffer frees up, so a stalled encoder also stalls
        // the caller.
        int inBufferIndex = codec.dequeueInputBuffer(-1);
        if (inBufferIndex >= 0) {
            ByteBuffer bb = codec.getInputBuffer(inBufferIndex);
            bb.put(buffer, offset, size);
            // Example: if start ran at 5,000,000 µs and now is 5,020,000 µs, this chunk gets pts
            // 20,000, i.e. 20 ms into the stream.
            long pts = System.nanoTime() / 1000 - startTime;
            codec.queueInputBuffer(inBufferIndex, 0, size, pts, 0);
        }

        // Drains with zero timeout, looping while output buffers or format changes are ready and
        // stopping at any other negative code such as try-again-later.
        while (running) {

            int outBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outBufferIndex >= 0) {
                ByteBuffer bb = codec.getOutputBuffer(outBufferIndex);
                // The buffer goes back to the codec right after the callback returns, so the
                // callback must consume or copy it first.
                callback.onOutputBuffer(bb, bufferInfo);
                codec.releaseOutputBuffer(outBufferIndex, false);
            } else if (outBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                callback.onOutputFormatChanged(codec.getOutputFormat());
                formatChanged = true;
            } else {
                break;
            }
        }
    }

    public final void encodeLegacy(byte[] buffer, int offset, int size) {
        // The arrays are fetched on every call; clear resets the reused buffer's position and
        // limit before copying.
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();

        int inBufferIndex = codec.dequeueInputBuffer(-1);
        if (inBufferIndex >= 0) {
            ByteBuffer bb = inputBuffers[inBufferIndex];
            bb.clear();
            bb.put(buffer, offset, size);
            long pts = System.nanoTime() / 1000 - startTime;
            codec.queueInputBuffer(inBufferIndex, 0, size, pts, 0);
        }

        while (running) {

            int outBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outBufferIndex >= 0) {
                ByteBuffer bb = outputBuffers[outBufferIndex];

                callback.onOutputBuffer(bb, bufferInfo);
                codec.releaseOutputBuffer(outBufferIndex, false);
            } else if (outBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                callback.onOutputFormatChanged(codec.getOutputFormat());
                formatChanged = true;
            } else {
                break;
            }
        }
    }

    // Prefers a codec that is not one of Google's software codecs, else the first one found.
    public final MediaCodecInfo selectCodec(String mimeType) {
        // Names are lowercased so the match ignores case; an empty list gives null, which makes
        // prepare return false.
        List<MediaCodecInfo> mediaCodecInfoList = CodecUtil.getAllEncoders(mimeType);
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfoList) {
            String name = mediaCodecInfo.getName().toLowerCase();
            if (!name.contains("omx.google")) return mediaCodecInfo;
        }
        if (mediaCodecInfoList.size() > 0) {
            return mediaCodecInfoList.get(0);
        } else {
            return null;
        }
    }



}
