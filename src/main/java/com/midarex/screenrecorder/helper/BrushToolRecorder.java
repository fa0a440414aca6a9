/*
 * Builds a full-screen translucent overlay window with a drawing view and a collapsible toolbar
 * offering pen, eraser, close and a size/colour panel. The overlay is added through the
 * WindowManager as soon as the object is constructed. All wiring happens inside setupView: the
 * click, slider and colour listeners capture its local views, and the two slide listeners are
 * stored in fields for slideRight and slideLeft. Those two methods start the panel animations 400
 * ms after a tap. Close removes the whole overlay window.
 */
package com.midarex.screenrecorder.helper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.imgedit.colorseekbar.ColorSeekBar;
import com.midarex.screenrecorder.imgedit.fabric.DrawingView;

public class BrushToolRecorder {
    public Context context;
    public WindowManager windowManager;
    /**
     * Assigned near the end of setupView and stay null when windowManager is null. slideRight and
     * slideLeft attach them to each animation they start.
     */
    public Animation.AnimationListener slideLeftListener;
    public Animation.AnimationListener slideRightListener;

    public BrushToolRecorder(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
        // Building the view here means the overlay is on screen once the constructor returns.
        setupView();
    }

    public void setupView() {

        // With a null window manager nothing is inflated or added, and the slide listeners remain
        // null.
        if (windowManager != null) {
            // FLAG_NOT_FOCUSABLE keeps key input going to the windows behind, and TRANSLUCENT lets
            // screen content show through wherever nothing is drawn.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                    , getWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT
            );

            // Inflated with no parent because this view becomes the root of its own overlay
            // window.
            View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_brush_tool, null, false);

            DrawingView drawingView = view.findViewById(R.id.id_recording_drawing_view);

            View viewExpand = view.findViewById(R.id.view_expand);
            FrameLayout frameToExpand = view.findViewById(R.id.framelayout_to_expand);

            ImageView arrowLeft = view.findViewById(R.id.img_arrow_left);

            // The toolbar starts collapsed and only the expand handle is visible. The slide
            // listeners swap the two.
            frameToExpand.setVisibility(View.INVISIBLE);
            LinearLayout linear_close_seekbar = view.findViewById(R.id.linear_close_seekbar);
            LinearLayout linear_eraser = view.findViewById(R.id.linear_eraser);
            LinearLayout linear_close = view.findViewById(R.id.linear_close);
            LinearLayout linear_pencil = view.findViewById(R.id.linear_pencil);
            SeekBar seekBarBrush = view.findViewById(R.id.seekbar_brushsize);
            ColorSeekBar seekColor = view.findViewById(R.id.seekbar_color);
            seekColor.setShowAlphaBar(false);
            ImageButton img_close_seekbar = view.findViewById(R.id.img_close_seekbar);
            LinearLayout linear_seekbar = view.findViewById(R.id.linear_seekbar);
            // Starts INVISIBLE, while the later toggles switch it between VISIBLE and GONE.
            linear_seekbar.setVisibility(View.INVISIBLE);
            ImageButton img_pencil = view.findViewById(R.id.img_pencil);
            ImageButton img_eraser = view.findViewById(R.id.img_eraser);
            ImageButton img_close = view.findViewById(R.id.img_close);
            // Initial tool state: pen selected in the primary colour. The same state is applied
            // again after the listeners and slider defaults are set below.
            img_eraser.setSelected(false);
            img_pencil.performClick();
            img_pencil.callOnClick();
            img_pencil.setSelected(true);
            drawingView.usePen();
            drawingView.setPenColor(ContextCompat.getColor(context, R.color.colorPrimary));

            Helper.setupTouchDelegate(linear_pencil, img_pencil);
            Helper.setupTouchDelegate(linear_eraser, img_eraser);
            Helper.setupTouchDelegate(linear_close, img_close);
            Helper.setupTouchDelegate(linear_close_seekbar, img_close_seekbar);
            // Removes the inflated root, which tears down the entire overlay, drawing included.
            img_close.setOnClickListener(view1 -> {
                if (windowManager != null) {
                    if (view != null) {
                        windowManager.removeView(view);
                    }
                }
            });

            // Reselects the pen and restores its colour from the colour bar, because the eraser
            // may have been active.
            img_pencil.setOnClickListener(view1 -> {
                img_eraser.setSelected(false);
                img_pencil.setSelected(true);
                drawingView.usePen();
                drawingView.setPenColor(seekColor.getColor());
                // Tapping the pen shows the size and colour panel, and tapping it again hides it.
                if (linear_seekbar.getVisibility() != View.VISIBLE) {
                    linear_seekbar.setVisibility(View.VISIBLE);
                } else {
                    linear_seekbar.setVisibility(View.GONE);
                }

            });

            // Hides the size/colour panel by running the close button's handler, then switches the
            // drawing view to erasing.
            img_eraser.setOnClickListener(view1 -> {
                img_pencil.setSelected(false);
                img_close_seekbar.callOnClick();
                img_eraser.setSelected(true);
                drawingView.useEraser();
            });
            img_close_seekbar.setOnClickListener(view1 -> {
                // Looks up the same linear_seekbar again by id, and hides it only when it is
                // currently visible.
                if (view.findViewById(R.id.linear_seekbar).getVisibility() == View.VISIBLE) {
                    view.findViewById(R.id.linear_seekbar).setVisibility(View.GONE);
                }
            });
            seekBarBrush.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Size 0 is never applied: setting progress to 1 triggers this callback again
                    // with 1. The minimum brush and eraser size is therefore 1.
                    if (i == 0) {
                        seekBar.setProgress(1);
                        return;
                    }
                    // One slider drives both sizes, so progress 15 makes the pen and the eraser 15
                    // each.
                    drawingView.setEraserSize(i);
                    drawingView.setPenSize(i);
                    drawingView.setPenColor(seekColor.getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            seekColor.setOnColorChangeListener((colorBarPosition,alphaBarPosition,color)->{
                drawingView.setPenColor(color);
                // Tints the slider's thumb and track with the chosen colour so the size control
                // previews it.
                seekBarBrush.getThumb().setColorFilter(seekColor.getColor(), PorterDuff.Mode.SRC_ATOP);
                seekBarBrush.getProgressDrawable().setColorFilter(seekColor.getColor(),PorterDuff.Mode.SRC_ATOP);

            });
            // Defaults are set after the listeners are attached, so a change in value reaches the
            // drawing view and the tint.
            seekBarBrush.setProgress(15);
            seekColor.setColor(context.getResources().getColor(R.color.colorPrimary));
            // Pen state is reapplied after the defaults so the overlay always opens in pen mode
            // with the colour bar's colour.
            img_eraser.setSelected(false);
            img_pencil.setSelected(true);
            drawingView.usePen();
            drawingView.setPenColor(seekColor.getColor());
            windowManager.addView(view, layoutParams);

            // When the slide-right animation ends, the toolbar becomes visible and the handle is
            // hidden. slideLeftListener does the reverse.
            slideRightListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    frameToExpand.setVisibility(View.VISIBLE);
                    viewExpand.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };

            slideLeftListener = new  Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    frameToExpand.setVisibility(View.INVISIBLE);
                    viewExpand.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };

            viewExpand.setOnClickListener(view1 -> {
                slideRight(frameToExpand);
            });

            arrowLeft.setOnClickListener(view1->{
                slideLeft(frameToExpand);
            });

        }
    }


    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a looper thread such
     * as the UI thread. Each tap schedules its own animation 400 ms later, so quick repeated taps
     * queue several animations.
     */
    public final void slideRight(View frameToExpand) {

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Animation slideRight = AnimationUtils.loadAnimation(context, R.anim.slide_right);

            slideRight.setAnimationListener(slideRightListener);

            frameToExpand.startAnimation(slideRight);
        }, 400);
    }

    public final void slideLeft(View frameToExpand) {

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Animation slideLeft = AnimationUtils.loadAnimation(context, R.anim.slide_left);

            slideLeft.setAnimationListener(slideLeftListener);

            frameToExpand.startAnimation(slideLeft);
        }, 400);
    }
    public final int getWindowType() {
        // TYPE_APPLICATION_OVERLAY is used from API 26, and TYPE_PHONE on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
