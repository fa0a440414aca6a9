/*
 * Four rotation steps that GPUImageView.setRotation maps by name onto the library's enum.
 */
package com.midarex.screenrecorder.gpuimage;

public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270;

    private Rotation() {
    }

}
