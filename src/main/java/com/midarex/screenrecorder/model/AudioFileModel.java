/*
 * Mutable holder for one audio recording's path, name, size, creation time and length. Every field
 * is set through its own setter and nothing is checked, so an unset field stays null or 0.
 */
package com.midarex.screenrecorder.model;

/**
 * One recording of the audio list.
 */
public class AudioFileModel {
    private String filePath;
    private String fileName;
    private long fileSize;
    /**
     * Creation time as a plain long; the class applies no unit or conversion and only stores what
     * the setter is given.
     */
    private long fileCreated;
    /** Milliseconds. */
    private long fileDuration;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileCreated() {
        return fileCreated;
    }

    public void setFileCreated(long fileCreated) {
        this.fileCreated = fileCreated;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }
}
