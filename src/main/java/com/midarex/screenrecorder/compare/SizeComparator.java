/*
 * Comparator for sorting video rows by byte count, using Long.compare so large sizes cannot
 * overflow.
 */
package com.midarex.screenrecorder.compare;

import com.midarex.screenrecorder.model.VideoListModel;

import java.util.Comparator;

/**
 * Orders list rows by file size, smallest first.
 */
public class SizeComparator implements Comparator<VideoListModel> {
    @Override
    public int compare(VideoListModel a, VideoListModel b) {
        return Long.compare(a.getFileSize(), b.getFileSize());
    }
}
