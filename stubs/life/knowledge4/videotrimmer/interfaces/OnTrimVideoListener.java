/*
 * Stand-in for the K4L video trimmer's listener (life.knowledge4:k4l-video-trimmer, modified by
 * the app; not served): the trimmer reports the cut file, a cancel or an error through it.
 */
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
