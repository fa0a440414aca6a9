/*
 * notifyVideoSizeChanged ignores the listener, width and height, then returns immediately.
 */
package app.player.video;

import com.google.android.exoplayer2.video.VideoListener;

public final class VideoListenerNotifier {
    public static void notifyVideoSizeChanged(VideoListener listener, int width, int height) {
    }
}
