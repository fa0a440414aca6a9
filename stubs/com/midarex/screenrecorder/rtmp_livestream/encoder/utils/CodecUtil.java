package com.midarex.screenrecorder.rtmp_livestream.encoder.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RTMP streaming library's codec lookup, with the members the app's AudioEncoder
 * calls: the device's encoders for a MIME type, all of them or only hardware or software ones.
 */
public class CodecUtil {

    public enum Force {
        FIRST_COMPATIBLE_FOUND, SOFTWARE, HARDWARE
    }

    public static List<MediaCodecInfo> getAllEncoders(String mime) {
        List<MediaCodecInfo> found = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    found.add(info);
                    break;
                }
            }
        }
        return found;
    }

    public static List<MediaCodecInfo> getAllHardwareEncoders(String mime) {
        return filter(mime, false);
    }

    public static List<MediaCodecInfo> getAllSoftwareEncoders(String mime) {
        return filter(mime, true);
    }

    private static List<MediaCodecInfo> filter(String mime, boolean software) {
        List<MediaCodecInfo> found = new ArrayList<>();
        for (MediaCodecInfo info : getAllEncoders(mime)) {
            String name = info.getName().toLowerCase();
            if ((name.startsWith("omx.google.") || name.startsWith("c2.android.")) == software) {
                found.add(info);
            }
        }
        return found;
    }
}
