/*
 * One-method interface that receives a camera Image; because it has one method, a lambda can
 * implement it.
 */
package com.midarex.screenrecorder.view.ezcam;

import android.media.Image;

/**
 * Camera picture callback, implemented by the recording service; nothing takes a picture yet.
 */
public interface EZCamCallback {

    void onImageAvailable(Image image);
}
