/*
 * Both lookups return null for every entry, so callers get neither a Format nor a payload.
 */
package app.player.metadata;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;

public final class MetadataEntryUtil {
    public static Format getFormat(Metadata.Entry entry) {
        return null;
    }

    public static byte[] getPayload(Metadata.Entry entry) {
        return null;
    }
}
