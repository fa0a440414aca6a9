/*
 * Comparator for sorting video rows by date; Long.compare avoids subtraction overflow with large
 * timestamps.
 */
package com.midarex.screenrecorder.compare;

import com.midarex.screenrecorder.model.VideoListModel;

import java.util.Comparator;

/**
 * Orders list rows by creation time, smallest first.
 */
public class CreatedComparable implements Comparator<VideoListModel> {
    @Override
    public int compare(VideoListModel a, VideoListModel b) {
        return Long.compare(a.getCreated(), b.getCreated());
    }
}
