/*
 * setVolume declares ExoPlaybackException, yet its empty body never throws and never touches the
 * renderer.
 */
package app.player.listeners;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Renderer;

public final class RendererVolumeSetter {
    public static void setVolume(Renderer renderer, float volume) throws ExoPlaybackException {
    }
}
