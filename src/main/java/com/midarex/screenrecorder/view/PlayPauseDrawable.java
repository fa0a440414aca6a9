/*
 * Draws an icon that morphs between two vertical bars at progress 0 and a right-pointing triangle
 * at progress 1. onBoundsChange derives bar sizes from the height, and draw rebuilds two
 * four-point paths from progress and then rotates and centres them. createToggleAnimator drives
 * progress through the PROGRESS property and flips playing when it starts, which the rotation in
 * draw depends on.
 */
package com.midarex.screenrecorder.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * A drawable that morphs between pause and play icons.
 */
public class PlayPauseDrawable extends Drawable {

    /**
     * Property for controlling the drawable's progress
     */
    public static final Property<PlayPauseDrawable, Float> PROGRESS =
            new Property<PlayPauseDrawable, Float>(Float.class, "progress") {

                @Override
                public Float get(PlayPauseDrawable object) {
                    return object.getProgress();
                }

                @Override
                public void set(PlayPauseDrawable object, Float value) {
                    object.setProgress(value);
                }
            };

    public final RectF bounds = new RectF();
    public final Path leftPath = new Path();
    public final Path rightPath = new Path();
    public final Paint paint = new Paint();
    public float inset;
    public float lineWidth;
    public float lineHeight;
    public float width;
    public float height;

    /**
     * Starts as playing with progress 1, which draws the triangle.
     */
    public boolean playing = true;
    public float progress = 1f;

    public PlayPauseDrawable(final int color) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Neither setter invalidates, so the caller has to redraw, as PlayPauseView.applyState does
     * through setColor.
     */
    public void setPlayIcon() {
        playing = false;
        progress = 0f;
    }

    public void setPauseIcon() {
        playing = true;
        progress = 1f;
    }

    @Override
    public void draw(final Canvas canvas) {
        leftPath.rewind();
        rightPath.rewind();

        // At a height of 100 the gap between the bars is about 9.7 at progress 0; at progress 1
        // each half is 20 wide and the gap is -1, so the halves overlap by one pixel and leave no
        // seam.
        final float barDistance = interpolate(inset, 0f, progress) - 1f;
        final float barWidth = interpolate(lineWidth, lineHeight / 2f, progress);
        // At progress 1 each bar's top-left corner meets its top-right one, turning the bars into
        // two right triangles that form one upward triangle, 39 wide at height 100.
        final float leftBarTopLeft = interpolate(0f, barWidth, progress);

        final float totalWidth = barWidth * 2f + barDistance;
        final float rightBarLeft = barDistance + barWidth;
        final float rightBarTopRight = interpolate(totalWidth, rightBarLeft, progress);

        leftPath.moveTo(0f, 0f);
        leftPath.lineTo(leftBarTopLeft, -lineHeight);
        leftPath.lineTo(barWidth, -lineHeight);
        leftPath.lineTo(barWidth, 0f);
        leftPath.close();

        rightPath.moveTo(rightBarLeft, 0f);
        rightPath.lineTo(rightBarLeft, -lineHeight);
        rightPath.lineTo(rightBarTopRight, -lineHeight);
        rightPath.lineTo(totalWidth, 0f);
        rightPath.close();

        canvas.save();

        // Shifts the shape right as it becomes a triangle, by 5 px at height 100.
        final float translateX = interpolate(0f, lineHeight / 8f, progress);
        canvas.translate(translateX, 0f);

        // The flag has already flipped when the toggle starts, so the angle runs from 90 to 0
        // toward the bars and from 180 to 90 toward the triangle. Both turns go counter-clockwise,
        // and 180 looks the same as 0 because the bars are symmetric.
        final float rotationProgress = playing ? 1 - progress : progress;
        final float startingDegree;
        final float endingDegree;
        if (playing) {
            startingDegree = 90f;
            endingDegree = 180f;
        } else {
            startingDegree = 0f;
            endingDegree = 90f;
        }
        final float rotation = interpolate(startingDegree, endingDegree, rotationProgress);
        canvas.rotate(rotation, width / 2f, height / 2f);

        // The paths run from y 0 up to -lineHeight, so moving down half a bar height and left half
        // the total width centres the shape on the rotation pivot.
        canvas.translate(width / 2f - totalWidth / 2f, height / 2f + lineHeight / 2f);

        canvas.drawPath(leftPath, paint);
        canvas.drawPath(rightPath, paint);

        canvas.restore();
    }

    @Override
    public void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);

        this.bounds.set(bounds);

        width = this.bounds.width();
        height = this.bounds.height();

        // Every size follows the height: a height of 100 gives lineHeight 40, lineWidth 16 and an
        // inset of about 10.7.
        lineHeight = height / 2.5f;
        lineWidth = lineHeight / 2.5f;
        inset = lineWidth / 1.5f;
    }

    @Override
    public void setAlpha(final int i) {
        paint.setAlpha(i);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Anti-aliased edges over uncovered pixels leave the result partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public Animator createToggleAnimator() {
        // Runs from the current state's end value, not from the present progress, to the other
        // end.
        final float startProgress = playing ? 1f : 0f;
        final float endProgress = playing ? 0f : 1f;
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this, PlayPauseDrawable.PROGRESS, startProgress, endProgress);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // The state flips as soon as the animation starts
                playing = !playing;
            }
        });

        return animator;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setProgress(final float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Linear blend: progress 0 gives from and 1 gives to, and (90, 180, 0.5) gives 135.
     */
    public static float interpolate(final float from, final float to, final float progress) {
        return from + (to - from) * progress;
    }
}
