package app.player.tracks;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;

import java.util.List;

public final class TrackSelectionHelper {

    /**
     * Only formats and candidateIndices are used; queue and iterators are never read, so
     * null is accepted for them.
     */
    public static int[] filterFormatIndices(Format[] formats, List queue, MediaChunkIterator[] iterators, int[] candidateIndices) {
        int[] bitrates = candidateIndices != null ? candidateIndices : new int[formats.length];
        for (int i = 0; i < formats.length; i++) bitrates[i] = formats[i].bitrate;
        return bitrates;
    }
}
