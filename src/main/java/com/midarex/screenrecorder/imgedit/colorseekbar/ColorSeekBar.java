/*
 * Draws one or two horizontal strips and maps touch positions from 0 to 100 on them to
 * colorBarPosition and alphaBarPosition. getColor interpolates between neighbouring entries of
 * COLORS and applies the alpha, onDraw paints gradients that match that mapping, and setColor
 * reverses it by searching every position. Each touch updates one position, tells the listener
 * both positions and the colour, and redraws the view.
 */
package com.midarex.screenrecorder.imgedit.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider over a strip of colours from black through the hues to white, with an optional second
 * strip below it for the alpha. Sliding picks the colour under the finger.
 */
public class ColorSeekBar extends View {
    /**
     * Eight stops spaced evenly with seven gaps; onDraw passes null positions to LinearGradient,
     * so the drawn strip uses the same spacing as getColor.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private static final int MAX_POSITION = 100;

    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorBarPosition;
    /**
     * Starts fully opaque; both positions run from 0 to MAX_POSITION.
     */
    private int alphaBarPosition = MAX_POSITION;
    private boolean showAlphaBar = true;
    private boolean touchingAlpha;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        thumbPaint.setColor(Color.DKGRAY);
    }

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setShowAlphaBar(boolean show) {
        showAlphaBar = show;
        invalidate();
    }

    /** The colour at the slider's position, with the alpha bar's alpha when it shows. */
    public int getColor() {
        // Example: position 50 gives 3.5, so index 3 (green) and fraction 0.5 toward cyan, which
        // rounds to RGB 0, 255, 128.
        float scaled = colorBarPosition * (COLORS.length - 1) / (float) MAX_POSITION;
        // At position 100, scaled is 7, which would read past the end of the array, so index is
        // capped at 6 with fraction 1, giving white.
        int index = Math.min((int) scaled, COLORS.length - 2);
        float fraction = scaled - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        // Integer arithmetic: alpha position 50 gives 127.
        int alpha = showAlphaBar ? 255 * alphaBarPosition / MAX_POSITION : 255;
        return Color.argb(alpha,
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    /** Moves the slider to the strip position whose colour is nearest to this one. */
    public void setColor(int color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        // Tries all 101 positions through getColor, which reads colorBarPosition, so the field is
        // overwritten at each step and set to the best one at the end; ties keep the lowest
        // position, and alpha plays no part in the distance.
        for (int position = 0; position <= MAX_POSITION; position++) {
            colorBarPosition = position;
            int candidate = getColor();
            long dr = Color.red(candidate) - Color.red(color);
            long dg = Color.green(candidate) - Color.green(color);
            long db = Color.blue(candidate) - Color.blue(color);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = position;
            }
        }
        colorBarPosition = best;
        // Example: alpha 128 gives position 50, and alpha 255 gives 100.
        alphaBarPosition = MAX_POSITION * Color.alpha(color) / 255;
        invalidate();
    }

    private RectF strip(int row) {
        // The height is split equally between the strips, and each strip is inset by a quarter of
        // its row height on every side; for example, a height of 100 with two rows puts row 1 from
        // y 62.5 to 87.5.
        int rows = showAlphaBar ? 2 : 1;
        float rowHeight = getHeight() / (float) rows;
        float inset = rowHeight / 4;
        return new RectF(inset, row * rowHeight + inset, getWidth() - inset, (row + 1) * rowHeight - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF colors = strip(0);
        stripPaint.setShader(new LinearGradient(colors.left, 0, colors.right, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(colors, stripPaint);
        drawThumb(canvas, colors, colorBarPosition);
        if (showAlphaBar) {
            RectF alpha = strip(1);
            // The alpha strip fades from the current colour fully transparent to fully opaque, so
            // its appearance follows the colour strip.
            int opaque = getColor() | 0xFF000000;
            stripPaint.setShader(new LinearGradient(alpha.left, 0, alpha.right, 0,
                    opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alpha, stripPaint);
            drawThumb(canvas, alpha, alphaBarPosition);
        }
    }

    private void drawThumb(Canvas canvas, RectF strip, int position) {
        // Float arithmetic: position 25 on a strip from x 10 to 210 puts the thumb at x 60.
        float x = strip.left + strip.width() * position / MAX_POSITION;
        canvas.drawCircle(x, strip.centerY(), strip.height() * 0.75f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The strip is chosen only on the press, so a drag that starts on one strip keeps
            // driving it even after the finger crosses into the other.
            touchingAlpha = showAlphaBar && event.getY() > getHeight() / 2f;
        }
        RectF strip = strip(touchingAlpha ? 1 : 0);
        // Positions are measured from the strip's own left edge and width and then clamped, so
        // touches in the inset or past either end give 0 or 100.
        int position = Math.round((event.getX() - strip.left) / strip.width() * MAX_POSITION);
        position = Math.max(0, Math.min(MAX_POSITION, position));
        if (touchingAlpha) {
            alphaBarPosition = position;
        } else {
            colorBarPosition = position;
        }
        if (listener != null) {
            // Called on every event, the release included.
            listener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
        }
        invalidate();
        // Returning true claims the gesture, so move events keep arriving.
        return true;
    }
}
