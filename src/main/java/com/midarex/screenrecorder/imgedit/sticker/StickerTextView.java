package com.midarex.screenrecorder.imgedit.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.midarex.screenrecorder.imgedit.sticker.util.FontFitTextView;

/**
 * A sticker whose content is one FontFitTextView, created on the first getMainView call and
 * returned unchanged afterwards. The view is set up as a single centred line that fills the
 * sticker. When the view is created, the sticker's flip control is hidden if it exists. getText
 * and setText tolerate a missing view. The colour, font and background accessors dereference it
 * directly, so they need getMainView to have run.
 */
public class StickerTextView extends StickerView {

    public FontFitTextView textView;

    public String getText() {
        if (textView!=null) {
            return textView.getText().toString();
        } else {
            return null;
        }
    }

    public int getTextBackgroundColor() {
        // Only valid once the background is a ColorDrawable, as setTextBackgroundColor makes it.
        ColorDrawable colorDrawable = (ColorDrawable)textView.getBackground();
        return colorDrawable.getColor();
    }

    public int getTextColor() {
        return textView.getCurrentTextColor();
    }

    @Override
    public View getMainView() {

        if (textView != null) {
            return textView;
        }

        textView = new FontFitTextView(getContext());
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        // A very large starting size within a one-line, parent-filling view; the FontFitTextView
        // class receives it as its initial size.
        textView.setTextSize(1600);
        textView.setMaxLines(1);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        textView.setLayoutParams(lp);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);

        // Text stickers do not offer flipping, so the inherited flip control is hidden when
        // present.
        if (getImageViewFlip()!=null) {
            getImageViewFlip().setVisibility(View.GONE);
        }
        return textView;
    }

    public void setDefaultFont() {
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    public void setFont(String name) {
        // Looks the family up by name with normal style.
        Typeface plain = Typeface.create(name, Typeface.NORMAL);
        textView.setTypeface(plain);
    }

    public void setText(String text) {
        // Calls made before the view exists are ignored, not stored for later.
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setTextBackgroundColor(int color) {
        textView.setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public StickerTextView(Context context) {
        super(context);
    }

    public StickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setControlItemsHidden(boolean hidden) {
        super.setControlItemsHidden(hidden);
    }

}
