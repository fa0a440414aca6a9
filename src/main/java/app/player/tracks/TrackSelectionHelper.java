package app.player.tracks;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;

import java.util.List;

public final class TrackSelectionHelper {

    /**
     * Only formats and candidateIndices reach the delegate; queue and iterators are never read, so
     * null is accepted for them.
     */
    public static int[] filterFormatIndices(Format[] formats, List queue, MediaChunkIterator[] iterators, int[] candidateIndices) {
        return TrackSelectionUtil.a(formats, candidateIndices);
    }
}
