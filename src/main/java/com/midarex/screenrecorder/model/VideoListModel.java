/*
 * Mutable row state filled through setters. Besides the file's facts, it keeps a decoded thumbnail
 * Bitmap in memory and the row's selection flag, so one object carries both file data and
 * on-screen state.
 */
package com.midarex.screenrecorder.model;

import android.graphics.Bitmap;

import java.io.File;

/**
 * One row of the videos and screenshots lists: the file and what the row shows of it.
 */
public class VideoListModel {
    private String fileName;
    /**
     * The file and the path are stored separately, and setting one does not update the other, so
     * callers keep them in step.
     */
    private File file;
    private Bitmap thumbnail;
    /**
     * Creation time as given to the setter; no unit conversion happens here.
     */
    private long created;
    private String path;
    private long fileSize;
    /** Milliseconds; 0 while unknown. */
    private long duration;
    /** "HEIGHTxWIDTH"; null for images and unreadable videos. */
    private String resolution;
    /**
     * False until set; the flag lives on the model, so it is not tied to any particular view.
     */
    private boolean selected;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
