/*
 * Each change of size or text calls refit, which binary-searches the largest pixel size from 1 to
 * maxTextSize at which the text fits on one line in the padded width and its ascent-to-descent
 * height fits in the padded height. setTextSize stores only that ceiling; refit applies its result
 * through the superclass, so the ceiling is not overwritten.
 */
package com.midarex.screenrecorder.imgedit.sticker.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text view that shrinks its text until it fits its box; the size set on it is the
 * largest it will use.
 */
public class FontFitTextView extends TextView {
    private float maxTextSize;
    private final Paint measure = new Paint();

    public FontFitTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The size is turned to pixels here so that refit compares it in the same unit as the
        // measured widths.
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        refit();
    }

    private void refit() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, including during the superclass constructor, the view has no size, so
        // refit returns before touching the paint fields.
        if (width <= 0 || height <= 0) {
            return;
        }
        String text = getText().toString();
        // Copying the view's paint measures with the same typeface and style as the text that is
        // drawn.
        measure.set(getPaint());
        float low = 1;
        float high = maxTextSize;
        // Stops once the range is within 0.5 px; low is always a size that fits, or 1. With
        // ceiling 40 and text fitting up to 25 px: 20.5 fits, 30.25 and 25.375 fail, and the range
        // closes at about 24.8 px.
        while (high - low > 0.5f) {
            float size = (low + high) / 2;
            measure.setTextSize(size);
            Paint.FontMetrics metrics = measure.getFontMetrics();
            if (measure.measureText(text) <= width && metrics.descent - metrics.ascent <= height) {
                low = size;
            } else {
                high = size;
            }
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refit();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refit();
    }
}
