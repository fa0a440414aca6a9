package com.midarex.screenrecorder.rtmp_livestream.encoder.input.video;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/** Stand-in for the RTMP streaming library's camera helper: the only member the app calls. */
public class CameraHelper {

    /** Degrees to turn a back camera's picture so it stands upright on the display as it is now. */
    public static int getCameraOrientation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 90;
            case Surface.ROTATION_90:
                return 0;
            case Surface.ROTATION_180:
                return 270;
            default:
                return 180;
        }
    }
}
