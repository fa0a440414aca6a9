/*
 * Comparator for sorting video rows by resolution text, parsed into a pixel count.
 */
package com.midarex.screenrecorder.compare;

import com.midarex.screenrecorder.model.VideoListModel;

import java.util.Comparator;

/**
 * Orders list rows by picture area ("HEIGHTxWIDTH"), smallest first; rows without a resolution
 * come first.
 */
public class ResolutionComparator implements Comparator<VideoListModel> {
    @Override
    public int compare(VideoListModel a, VideoListModel b) {
        return Long.compare(area(a.getResolution()), area(b.getResolution()));
    }

    private static long area(String resolution) {
        // A null value, text without an x, and sides that are not numbers all give -1, so such
        // rows sort before any real size.
        if (resolution == null) {
            return -1;
        }
        String[] sides = resolution.toLowerCase().split("x");
        try {
            // Example: "1080x1920" gives 2073600; the order of the two sides does not change the
            // product.
            return Long.parseLong(sides[0].trim()) * Long.parseLong(sides[1].trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
