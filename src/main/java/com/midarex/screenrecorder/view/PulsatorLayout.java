/*
 * Stacks a full-size background view under a centred ImageView, and shows or clears a white
 * circular pulse behind the image when asked. The image itself is filled in by callers through
 * getImageView.
 */
package com.midarex.screenrecorder.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gujjuscreenrecorder.R;

public class PulsatorLayout extends RelativeLayout {

    public final ImageView imageView;
    public final PulseView pulseView;

    public void startPulse() {
        // The circle drawable becomes the pulse view's background, and the pop_out animation is
        // attached with its length set to 800 ms.
        pulseView.setBackgroundResource(R.drawable.circle_color_white_back);
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_out);
        animation.setDuration(800);
        pulseView.setAnimation(animation);
    }

    public void hidePulse() {
        // Clears only the background colour; the attached animation is left in place.
        pulseView.setBackgroundColor(Color.TRANSPARENT);
    }

    public PulsatorLayout(Context context) {
        this(context, null);
    }

    public PulsatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PulsatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutParams viewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Added first, so it is drawn beneath the image.
        pulseView = new PulseView(getContext());

        addView(pulseView, viewParams);

        LayoutParams imageViewParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // RelativeLayout.TRUE switches the rule on.
        imageViewParams.addRule(CENTER_IN_PARENT, TRUE);
        // Margins are raw pixels, not density-scaled.
        imageViewParams.setMargins(10, 10, 10, 10);
        imageView = new ImageView(getContext());
        addView(imageView, imageViewParams);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * A plain View with no drawing of its own; only its background is visible.
     */
    private class PulseView extends View {

        public PulseView(Context context) {
            super(context);
        }

    }

}
