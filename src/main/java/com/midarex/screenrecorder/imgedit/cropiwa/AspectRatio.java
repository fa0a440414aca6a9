/*
 * Immutable width and height pair; getRatio divides as float, so 16:9 gives about 1.78, and
 * isSquare is true for any equal pair such as 1:1.
 */
package com.midarex.screenrecorder.imgedit.cropiwa;

/**
 * A crop frame's width to height proportion, such as 16:9.
 */
public class AspectRatio {
    private final int width;
    private final int height;

    public AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isSquare() {
        return width == height;
    }

    public float getRatio() {
        return (float) width / height;
    }
}
