package app.player.tracks;

import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.List;

public final class TrackSelectionDefaults {
    /**
     * Always throws UnsupportedOperationException, whatever the arguments.
     */
    @Deprecated
    public static void updateUnsupported(TrackSelection trackSelection, long playbackPositionUs, long availableDurationUs, long bufferedDurationUs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Never returns normally: it forwards the three durations, then always ends in an exception.
     * queue and mediaChunkIterators are passed on with them.
     */
    public static void updateSelection(TrackSelection trackSelection, long playbackPositionUs, long availableDurationUs, long bufferedDurationUs, List queue, MediaChunkIterator[] mediaChunkIterators) {
        ((ExoTrackSelection) trackSelection).updateSelectedTrack(playbackPositionUs, availableDurationUs, bufferedDurationUs, queue, mediaChunkIterators);
        // throws a NullPointerException if the call above returns
        throw null;
    }

    public static void releaseSelection(TrackSelection trackSelection) {
    }
}
