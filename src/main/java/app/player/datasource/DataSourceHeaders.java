/*
 * Returns an empty, immutable map for any DataSource, including null, without reading any of the
 * source's headers.
 */
package app.player.datasource;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.Map;

public final class DataSourceHeaders {
    public static Map getResponseHeaders(DataSource dataSource) {
        return Collections.emptyMap();
    }
}
