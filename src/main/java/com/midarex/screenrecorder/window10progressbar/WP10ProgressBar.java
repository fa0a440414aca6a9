/*
 * Shows a busy indicator made of five small round dots in the primary colour, laid out in a
 * centred row. Each dot has its own endlessly repeating sideways animator, and the start delays
 * are staggered so the dots trail one another. The view is GONE after construction.
 * showProgressBar makes it visible and starts any animator that is not running, and
 * hideProgressBar cancels them all and hides the view again, so the two calls can alternate
 * freely.
 */
package com.midarex.screenrecorder.window10progressbar;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.gujjuscreenrecorder.R;

/**
 * A busy indicator in the style of Windows Phone: a row of dots that run across. Hidden until
 * showProgressBar(); hideProgressBar() stops and hides it.
 */
public class WP10ProgressBar extends LinearLayout {
    private static final int DOTS = 5;
    private final ObjectAnimator[] animators = new ObjectAnimator[DOTS];

    public WP10ProgressBar(Context context) {
        this(context, null);
    }

    public WP10ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        // Six density-independent pixels turned into whole pixels; at density 2.0 each dot is 12
        // px and gets 6 px of margin on every side.
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < DOTS; i++) {
            View dot = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(dot, params);
            // The travel is 40 dot sizes, from -20 to +20 dot widths around the dot's laid-out
            // place; at 12 px dots that is -240 px to +240 px.
            animators[i] = ObjectAnimator.ofFloat(dot, "translationX", -20 * size, 20 * size);
            animators[i].setDuration(1800);
            // Dot i starts 150 ms after dot i-1, so the fifth dot begins 600 ms after the first,
            // within the 1800 ms run.
            animators[i].setStartDelay(i * 150L);
            animators[i].setRepeatCount(ValueAnimator.INFINITE);
        }
    }

    public void showProgressBar() {
        setVisibility(VISIBLE);
        for (ObjectAnimator animator : animators) {
            // The guard keeps a second show call from restarting dots already in motion, which
            // would throw away their stagger. After hideProgressBar has cancelled them, isStarted
            // is false again, so they restart.
            if (!animator.isStarted()) {
                animator.start();
            }
        }
    }

    public void hideProgressBar() {
        for (ObjectAnimator animator : animators) {
            // Cancelling before hiding stops the infinite repeats, so no animator keeps running on
            // a view nobody sees.
            animator.cancel();
        }
        setVisibility(GONE);
    }
}
