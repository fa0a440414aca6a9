/*
 * Adds no behaviour of its own: the constructor hands radius and sampling unchanged to
 * BlurTransformation, so both classes blur identically.
 */
package com.midarex.screenrecorder.imgedit.filters.latest;

import com.midarex.screenrecorder.imgedit.filters.BlurTransformation;

/**
 * Blur with a radius over an image scaled down by the sampling factor. The RenderScript support
 * library it was named after is not available, so it blurs as BlurTransformation does.
 */
public class SupportRSBlurTransformation extends BlurTransformation {
    public SupportRSBlurTransformation(int radius, int sampling) {
        super(radius, sampling);
    }
}
