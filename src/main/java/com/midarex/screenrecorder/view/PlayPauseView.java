/*
 * Round toggle button that paints a circle in the current colour and draws a PlayPauseDrawable on
 * top of it. toggleAnimated either animates the colour and the icon together over 200 ms or jumps
 * straight to the other state through applyState. The drawable's playing flag holds the button's
 * state: isPlaying reads it, and SavedState stores and restores it across instance-state saves.
 */
package com.midarex.screenrecorder.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.gujjuscreenrecorder.R;

/**
 * A toggleable play/pause button with animation
 */
public class PlayPauseView extends FrameLayout {

    /**
     * Property for controlling the background color
     */
    public static final Property<PlayPauseView, Integer> COLOR =
            new Property<PlayPauseView, Integer>(Integer.class, "color") {

                @Override
                public Integer get(PlayPauseView object) {
                    return object.getColor();
                }

                @Override
                public void set(PlayPauseView object, Integer value) {
                    object.setColor(value);
                }
            };

    /**
     * playColor goes with the playing state and pauseColor with the other, as applyState shows.
     */
    public final int playColor;
    public final int pauseColor;
    public final PlayPauseDrawable drawable;

    public int currentColor;
    public AnimatorSet animatorSet;
    public final Paint paint = new Paint();

    public int width;
    public int height;

    /**
     * These defaults match the fallbacks used by the XML constructor.
     */
    public PlayPauseView(final Context context) {
        super(context);

        playColor = Color.BLUE;
        pauseColor = Color.CYAN;
        drawable = new PlayPauseDrawable(Color.WHITE);

        init(context);
    }

    public PlayPauseView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The drawable is built here, before init, because init registers its callback.
        final TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.PlayPauseView, 0, 0);
        try {
            playColor = typedArray.getColor(R.styleable.PlayPauseView_playBackgroundColor, Color.BLUE);
            pauseColor = typedArray.getColor(R.styleable.PlayPauseView_pauseBackgroundColor, Color.CYAN);
            final int iconColor =
                    typedArray.getColor(R.styleable.PlayPauseView_iconColor, Color.WHITE);
            drawable = new PlayPauseDrawable(iconColor);
        } finally {
            // Recycling in finally returns the array even if a colour read throws.
            typedArray.recycle();
        }

        init(context);
    }

    public final void init(final Context context) {
        // FrameLayout skips onDraw by default; this turns it back on so the circle and the icon
        // are painted.
        setWillNotDraw(false);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // With the callback set, the drawable's invalidateSelf redraws this view, provided
        // verifyDrawable accepts it.
        drawable.setCallback(this);
        // Matches the drawable's initial playing state.
        currentColor = playColor;
    }

    public void toggle() {
        toggleAnimated(true);
    }

    public void toggleAnimated(final boolean animate) {
        if (animate) {
            // A running set is cancelled so that two animations never drive colour and progress at
            // once.
            if (animatorSet != null) {
                animatorSet.cancel();
            }

            animatorSet = new AnimatorSet();

            // The colour target comes from the state before the toggle, because the drawable flips
            // its flag only when the set starts.
            final boolean playing = drawable.isPlaying();
            final int endColor = playing ? pauseColor : playColor;
            final ObjectAnimator colorAnimator = ObjectAnimator.ofInt(this, COLOR, endColor);
            // ArgbEvaluator blends each colour channel separately; plain int stepping would pass
            // through unrelated colours.
            colorAnimator.setEvaluator(new ArgbEvaluator());
            final Animator drawableAnimator = drawable.createToggleAnimator();

            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.setDuration(200);
            animatorSet.playTogether(colorAnimator, drawableAnimator);
            animatorSet.start();
        } else {
            // Jumps straight to the opposite state with no animation.
            applyState(!drawable.isPlaying());
            invalidate();
        }
    }

    public boolean isPlaying() {
        return drawable.isPlaying();
    }

    public int getColor() {
        return currentColor;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(currentColor);
        final float x = width / 2f;
        final float y = height / 2f;
        // The circle fits the smaller side, so a 200 by 120 view gets radius 60 centred at (100,
        // 60).
        final float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(x, y, radius, paint);

        // Drawn after the circle so the icon sits on top, within the bounds set in onSizeChanged.
        drawable.draw(canvas);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Makes the view square from the smaller offered size, so 300 by 200 gives 200 by 200.
        // UNSPECIFIED is mode 0, so each spec equals the plain size that setMeasuredDimension
        // expects.
        final int size =
                Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.UNSPECIFIED));
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast holds only for state produced by onSaveInstanceState.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Restores the saved state without animation.
        applyState(savedState.playing);
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.playing = drawable.isPlaying();
        return ss;
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The icon gets the full view area, and its sizes are derived from this height.
        drawable.setBounds(0, 0, w, h);
        width = w;
        height = h;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the outline is an oval, and clipping to it keeps the view's drawing
            // circular.
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(final View view, final Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }
    }

    /**
     * The COLOR property calls this on each animation frame, and the invalidate repaints the
     * circle.
     */
    public void setColor(final int color) {
        currentColor = color;
        invalidate();
    }

    @Override
    public boolean verifyDrawable(final Drawable who) {
        // Required so that invalidations from the icon drawable are honoured.
        return who == drawable || super.verifyDrawable(who);
    }

    /**
     * true shows the triangle on playColor, and false shows the two bars on pauseColor.
     */
    public final void applyState(boolean playing) {
        if (playing) {
            drawable.setPauseIcon();
            setColor(playColor);
        } else {
            drawable.setPlayIcon();
            setColor(pauseColor);
        }
    }

    private static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        public boolean playing;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            // One byte holds the flag; the parcel constructor must read it at the same position,
            // right after the parent's data.
            out.writeByte((byte) (playing ? 1 : 0));
        }

        private SavedState(final Parcel in) {
            super(in);
            playing = in.readByte() > 0;
        }
    }
}
