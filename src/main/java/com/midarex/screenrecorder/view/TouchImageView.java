/*
 * Drives the image through one matrix that updateMatrix rebuilds from three pieces of state: zoom,
 * set by the pinch detector or setZoom, and panX/panY, moved by one-finger drags. onTouchEvent
 * feeds every event to the scale detector first, then handles panning and decides whether the
 * gesture was a tap.
 */
package com.midarex.screenrecorder.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image and lets the user zoom it with two fingers (1x to 5x) and
 * move it with one while zoomed; a tap is a click.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 5f;
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float panX;
    private float panY;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean tap;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors multiply, so pinching apart by 1.2 twice from 1x gives 1.44x.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }


    /** Zooms to this factor of the fitted size (kept within 1x to 5x); 1 shows the whole image. */
    public void setZoom(float scale) {
        // Example: 0.5 becomes 1, and 7 becomes 5.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, scale));
        // Back at 1x the pan is cleared, so the fitted image sits centred again.
        if (zoom == 1f) {
            panX = 0;
            panY = 0;
        }
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // There is nothing to map before a drawable is set or before layout gives the view a size;
        // onSizeChanged and setImageDrawable call this again later.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // The order is: fit the image centred, then scale by zoom about the view's centre, then
        // shift by the pan. Example: a 1000x500 image in a 500x500 view fits at 0.5 to 500x250,
        // and zoom 2 makes it 1000x500 around the centre.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        matrix.postTranslate(panX, panY);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = downX = event.getX();
            lastY = downY = event.getY();
            tap = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && !scaleDetector.isInProgress() && zoom > 1f) {
            // Pans only while zoomed and not pinching; the offset grows by the finger's movement
            // since the last move event.
            panX += event.getX() - lastX;
            panY += event.getY() - lastY;
            lastX = event.getX();
            lastY = event.getY();
            updateMatrix();
        }
        // A second finger or a move past the touch slop makes it a gesture; a tap clicks.
        if (event.getPointerCount() > 1 || Math.hypot(event.getX() - downX, event.getY() - downY)
                > android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            // Once cleared, tap stays false until the next ACTION_DOWN, even if the finger returns
            // near its start.
            tap = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && tap) {
            performClick();
        }
        // Always consuming the event keeps the gesture's later move and up events coming to this
        // view.
        return true;
    }
}
