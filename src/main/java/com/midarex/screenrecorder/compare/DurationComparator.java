/*
 * Comparator for sorting video rows by length; Long.compare avoids the overflow a subtraction
 * could cause.
 */
package com.midarex.screenrecorder.compare;

import com.midarex.screenrecorder.model.VideoListModel;

import java.util.Comparator;

/**
 * Orders list rows by duration, smallest first.
 */
public class DurationComparator implements Comparator<VideoListModel> {
    @Override
    public int compare(VideoListModel a, VideoListModel b) {
        return Long.compare(a.getDuration(), b.getDuration());
    }
}
