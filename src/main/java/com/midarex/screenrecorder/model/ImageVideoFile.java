/*
 * Mutable holder for one file found in the app's folders, filled through setters. The same type
 * carries both pictures and videos, told apart only by the video flag.
 */
package com.midarex.screenrecorder.model;

/**
 * A picture or video file found in one of the app's folders.
 */
public class ImageVideoFile {
    private String path;
    private String name;
    /**
     * False until setVideo(true) is called, so a file that is never marked counts as a picture.
     */
    private boolean video;
    private long created;
    private long fileSize;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
