/*
 * Comparator that sorts the audio list by one field, which is fixed when the comparator is built.
 */
package com.midarex.screenrecorder.compare;

import com.midarex.screenrecorder.model.AudioFileModel;

import java.util.Comparator;

/**
 * Orders audio recordings by the sort key chosen in the sort dialog ("Name", "Created",
 * "Duration" or "Size"), smallest first. Audio has no resolution: that key leaves the order as it is.
 */
public class AudioListComparable implements Comparator<AudioFileModel> {
    private final String key;

    public AudioListComparable(String key) {
        this.key = key;
    }

    @Override
    public int compare(AudioFileModel a, AudioFileModel b) {
        // The key must not be null, because switching on a null String throws
        // NullPointerException; any other key, such as Resolution, makes every pair equal, so a
        // stable sort keeps the current order.
        switch (key) {
            case "Name":
                // Ignores letter case, so "b.mp3" and "B.mp3" compare as equal.
                return String.CASE_INSENSITIVE_ORDER.compare(a.getFileName(), b.getFileName());
            case "Created":
                // Long.compare avoids the overflow that subtracting two large values and casting
                // the result could cause.
                return Long.compare(a.getFileCreated(), b.getFileCreated());
            case "Duration":
                return Long.compare(a.getFileDuration(), b.getFileDuration());
            case "Size":
                return Long.compare(a.getFileSize(), b.getFileSize());
            default:
                return 0;
        }
    }
}
