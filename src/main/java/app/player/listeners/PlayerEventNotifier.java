/*
 * Each static method takes a Player.EventListener plus the arguments of one player event, then
 * returns at once without calling the listener or reading any argument. Nothing is stored between
 * calls, so the methods can be called in any order, any number of times, and with null listeners,
 * with no effect.
 */
package app.player.listeners;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

// No-op callbacks for a Player.EventListener.
public final class PlayerEventNotifier {
    public static void notifySeekProcessed(Player.EventListener listener) {
    }

    public static void notifyPositionDiscontinuity(Player.EventListener listener, int reason) {
    }

    public static void notifyPlayerError(Player.EventListener listener, ExoPlaybackException error) {
    }

    public static void notifyPlaybackParametersChanged(Player.EventListener listener, PlaybackParameters parameters) {
    }

    /**
     * The timeline, manifest and reason are all dropped; the listener's onTimelineChanged is not
     * invoked.
     */
    public static void notifyTimelineChanged(Player.EventListener listener, Timeline timeline, Object manifest, int reason) {
    }

    public static void notifyTracksChanged(Player.EventListener listener, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    public static void notifyLoadingChanged(Player.EventListener listener, boolean isLoading) {
    }

    /**
     * Both playWhenReady and playbackState are ignored, so a state change routed here is not
     * delivered to the listener.
     */
    public static void notifyPlayerStateChanged(Player.EventListener listener, boolean playWhenReady, int playbackState) {
    }

    public static void notifyShuffleModeEnabledChanged(Player.EventListener listener, boolean shuffleModeEnabled) {
    }

    public static void notifyRepeatModeChanged(Player.EventListener listener, int repeatMode) {
    }

    public static void notifyIsPlayingChanged(Player.EventListener listener, boolean isPlaying) {
    }

    public static void notifyPlaybackSuppressionReasonChanged(Player.EventListener listener, int reason) {
    }
}
