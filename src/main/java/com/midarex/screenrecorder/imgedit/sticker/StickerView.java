/*
 * init layers a dashed border, the subclass's content view and three corner handles in a 220 by 90
 * dp box centred in its parent. Touches on the content go to onMoveTouch and touches on the resize
 * handle to onScaleTouch; both keep the last raw pointer position in downRawX and downRawY, which
 * works because one gesture reaches only one of them. The delete handle only tells the listener,
 * which has to remove the sticker itself; the flip handle mirrors the content alone.
 */
package com.midarex.screenrecorder.imgedit.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;

/**
 * A sticker laid over an image: its content (getMainView) in a frame with a delete handle, a flip
 * handle and a resize handle. Dragging the content moves the sticker, a tap on it is reported,
 * dragging the resize handle changes its size.
 */
public abstract class StickerView extends FrameLayout {
    private View border;
    private ImageView deleteHandle;
    private ImageView flipHandle;
    private ImageView scaleHandle;
    private OnTapListener onTapListener;
    private float downRawX;
    private float downRawY;
    private boolean moved;

    public StickerView(Context context) {
        super(context);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from init inside every constructor, before a subclass's own fields are assigned, so
     * it must not rely on them.
     */
    public abstract View getMainView();

    public interface OnTapListener {
        void onTap();

        void onDelete();
    }

    /**
     * A null listener makes both taps and delete presses do nothing.
     */
    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * Callers can change the returned handle, for example set it GONE, which setControlItemsHidden
     * then leaves alone.
     */
    public View getImageViewFlip() {
        return flipHandle;
    }

    private void init(Context context) {
        int handle = Helper.dpToPx(28);
        // onScaleTouch adds to these exact widths, so the params must keep pixel sizes, not
        // MATCH_PARENT or WRAP_CONTENT.
        setLayoutParams(new LayoutParams(Helper.dpToPx(220), Helper.dpToPx(90), Gravity.CENTER));
        deleteHandle = handle(context, R.drawable.ic_sticker_delete, Gravity.TOP | Gravity.START, handle);
        flipHandle = handle(context, R.drawable.ic_sticker_flip, Gravity.TOP | Gravity.END, handle);
        scaleHandle = handle(context, R.drawable.ic_sticker_scale, Gravity.BOTTOM | Gravity.END, handle);

        border = new View(context);
        GradientDrawable frame = new GradientDrawable();
        // A 1 dp white line, dashed 4 dp on and 3 dp off.
        frame.setStroke(Helper.dpToPx(1), Color.WHITE, Helper.dpToPx(4), Helper.dpToPx(3));
        border.setBackground(frame);
        LayoutParams inner = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Half a handle's inset puts each handle's centre on a border corner: a 28 dp handle spans
        // 0 to 28 dp, and the border starts at 14 dp.
        inner.setMargins(handle / 2, handle / 2, handle / 2, handle / 2);
        addView(border, inner);

        View main = getMainView();
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainParams.setMargins(handle / 2, handle / 2, handle / 2, handle / 2);
        addView(main, mainParams);
        // Handles are added last, so they draw above the content and get touches first where they
        // overlap it.
        addView(deleteHandle);
        addView(flipHandle);
        addView(scaleHandle);

        main.setOnTouchListener(this::onMoveTouch);
        scaleHandle.setOnTouchListener(this::onScaleTouch);
        deleteHandle.setOnClickListener(v -> {
            if (onTapListener != null) {
                onTapListener.onDelete();
            }
        });
        // Only the content turns, between 0 and 180 degrees; any other rotation goes to 0, and the
        // border and handles stay put.
        flipHandle.setOnClickListener(v -> main.setRotationY(main.getRotationY() == 0 ? 180 : 0));
    }

    private ImageView handle(Context context, int drawable, int gravity, int size) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawable);
        view.setLayoutParams(new LayoutParams(size, size, gravity));
        return view;
    }

    private boolean onMoveTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the sticker moves under the finger,
                // which would shift coordinates local to the view.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // A 4 dp slop: a 3 dp wobble changes nothing, while a 5 dp drag moves the sticker
                // 5 dp and from then on every move follows.
                if (moved || Math.abs(dx) > Helper.dpToPx(4) || Math.abs(dy) > Helper.dpToPx(4)) {
                    moved = true;
                    setX(getX() + dx);
                    setY(getY() + dy);
                    // Resetting the base makes each move apply only the distance since the
                    // previous event.
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap without movement shows the frame and handles again and reports onTap.
                if (!moved) {
                    setControlItemsHidden(false);
                    if (onTapListener != null) {
                        onTapListener.onTap();
                    }
                }
                break;
        }
        // Every event is consumed, so the content view never sees its own clicks.
        return true;
    }

    private boolean onScaleTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            ViewGroup.LayoutParams params = getLayoutParams();
            // Example: width 220 dp dragged 200 dp left gives 20 dp, raised to the 60 dp minimum.
            params.width = Math.max(Helper.dpToPx(60), params.width + Math.round(event.getRawX() - downRawX));
            params.height = Math.max(Helper.dpToPx(60), params.height + Math.round(event.getRawY() - downRawY));
            setLayoutParams(params);
            downRawX = event.getRawX();
            downRawY = event.getRawY();
        }
        return true;
    }

    /** Hides or shows the frame and the handles; a handle a subclass removed stays removed. */
    public void setControlItemsHidden(boolean hidden) {
        for (View view : new View[]{border, deleteHandle, flipHandle, scaleHandle}) {
            if (view.getVisibility() != GONE) {
                // INVISIBLE keeps the handles' layout space, so hiding never changes the sticker's
                // size.
                view.setVisibility(hidden ? INVISIBLE : VISIBLE);
            }
        }
    }
}
