/*
 * Holds one image viewer page in public fields that the constructor sets and callers read
 * directly, with no getters, copies or checks in between.
 */
package com.midarex.screenrecorder.model;

/**
 * One page of the image viewer.
 */
public class ImageModel {
    public String path;
    public String name;
    /** What Glide loads for the page; null loads nothing. */
    public Object thumbnail;
    public long dateCreated;

    public ImageModel(String path, String name, Object thumbnail, long dateCreated) {
        this.path = path;
        this.name = name;
        this.thumbnail = thumbnail;
        this.dateCreated = dateCreated;
    }
}
