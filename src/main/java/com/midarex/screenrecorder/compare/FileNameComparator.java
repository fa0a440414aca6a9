/*
 * Comparator for sorting video rows by name; letter case is ignored, so "a.mp4" and "A.mp4" rank
 * equal.
 */
package com.midarex.screenrecorder.compare;

import com.midarex.screenrecorder.model.VideoListModel;

import java.util.Comparator;

/**
 * Orders list rows by file name, smallest first.
 */
public class FileNameComparator implements Comparator<VideoListModel> {
    @Override
    public int compare(VideoListModel a, VideoListModel b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a.getFileName(), b.getFileName());
    }
}
