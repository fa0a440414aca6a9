/*
 * Strokes gather in one Path and are committed to an off-screen ARGB_8888 bitmap that onDraw
 * paints first. With the pen, the live path is drawn over the bitmap during the gesture and
 * written into it on release; with the eraser, the path is drawn into the bitmap with a CLEAR mode
 * on every event, so pixels vanish as the finger moves. The bitmap is made at the first non-zero
 * size and copied on each resize; touches before then leave nothing.
 */
package com.midarex.screenrecorder.imgedit.fabric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent layer to draw on with a finger. The pen draws in its colour and size; the eraser
 * clears the strokes back to transparent, so whatever lies under the view shows again.
 */
public class DrawingView extends View {
    /**
     * Both paints get round joins and caps from newPaint; the constructor then makes the pen black
     * at 10 px and the eraser 30 px.
     */
    private final Paint penPaint = newPaint();
    private final Paint eraserPaint = newPaint();
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean erasing;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        penPaint.setColor(Color.BLACK);
        penPaint.setStrokeWidth(10);
        // CLEAR turns every covered pixel transparent regardless of colour, so eraserPaint needs
        // no colour.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setStrokeWidth(30);
    }

    private static Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    public void usePen() {
        erasing = false;
    }

    public void useEraser() {
        erasing = true;
    }

    public void setPenColor(int color) {
        penPaint.setColor(color);
    }

    public void setPenSize(float size) {
        penPaint.setStrokeWidth(size);
    }

    public float getPenSize() {
        return penPaint.getStrokeWidth();
    }

    public void setEraserSize(float size) {
        eraserPaint.setStrokeWidth(size);
    }

    /** Wipes every stroke. */
    public void clear() {
        // Before the first layout there is no bitmap, so only a redraw is requested.
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // Old strokes are copied at the top-left: growing keeps them all, shrinking cuts off
            // the right and bottom.
            if (old != null) {
                canvas.drawBitmap(old, 0, 0, null);
            }
        }
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        if (bitmap != null) {
            viewCanvas.drawBitmap(bitmap, 0, 0, null);
        }
        // The eraser path is skipped here because its effect is already written into the bitmap.
        if (!erasing) {
            viewCanvas.drawPath(path, penPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                // A zero-length segment makes a plain tap leave a round dot as wide as the stroke.
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                if (canvas != null) {
                    // With a null canvas, before the first size, the finished stroke is dropped.
                    canvas.drawPath(path, erasing ? eraserPaint : penPaint);
                }
                path.reset();
                break;
            default:
                // Other actions, such as a second finger, are not consumed and leave the path as
                // it is.
                return false;
        }
        // After UP or CANCEL the path has just been reset, so this draws nothing then.
        if (erasing && canvas != null) {
            canvas.drawPath(path, eraserPaint);
        }
        invalidate();
        return true;
    }
}
