/*
 * Holds the three values for one picked file as immutable text fields, all set in the constructor.
 */
package com.quabevex.turtlebody.mediapicker.model;

/**
 * A picked file: its path, its name and, for a video, its length in milliseconds as text ("0" for
 * an image).
 */
public class MediaModel {
    private final String filePath;
    private final String name;
    private final String duration;

    public MediaModel(String filePath, String name, String duration) {
        this.filePath = filePath;
        this.name = name;
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Gives the path alone, so logging or string-joining a list of models shows their file paths.
     */
    @Override
    public String toString() {
        return filePath;
    }
}
