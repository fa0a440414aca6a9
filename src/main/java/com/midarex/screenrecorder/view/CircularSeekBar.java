/*
 * Draws a full grey ring as the track and a red arc over it whose sweep follows progress.
 * setProgress clamps the value and invalidates, and onDraw rebuilds the geometry from the current
 * size each time.
 */
package com.midarex.screenrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring-shaped progress bar: the arc shows the progress (0 to 100) clockwise from the top.
 */
public class CircularSeekBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar circularSeekBar);

        void onStopTrackingTouch(CircularSeekBar circularSeekBar);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        // 4dp converted to pixels, so the ring has the same physical width at any screen density.
        track.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        track.setColor(Color.LTGRAY);
        // Copies the style and width from the track, so only the color differs.
        arc.set(track);
        arc.setColor(Color.RED);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Example: 150 becomes 100, and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = track.getStrokeWidth();
        // Inset by a whole stroke width: the stroke is centred on the oval's edge, so this keeps
        // it inside the view.
        RectF ring = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ring, track);
        // -90 degrees is the top; progress 25 sweeps 90 degrees and ends at the right side.
        canvas.drawArc(ring, -90, 360 * progress / 100, false, arc);
    }
}
