/*
 * Draws a stroked rectangle shaped to an AspectRatio, with a "width:height" label centred under
 * it, and switches the border colour between two resource colours when selected. The four
 * constructors run the same paint setup. updatePreviewRect turns the view size and the ratio into
 * previewRect. It runs from onSizeChanged once a ratio is set, and from setAspectRatio once the
 * view has a size. onDraw draws nothing until previewRect exists, so a view with no ratio or no
 * size stays blank.
 */
package com.midarex.screenrecorder.imgedit.cropiwa.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.imgedit.cropiwa.AspectRatio;
import com.midarex.screenrecorder.imgedit.cropiwa.util.ResUtil;
import com.yarolegovich.mp.util.Utils;

import java.util.Locale;

public class AspectRatioPreviewView extends View {

    public final int selectedColor;
    public final int notSelectedColor;
    public final int textColor;

    /**
     * Read by updatePreviewRect without a null check, so it must be set before that method runs.
     */
    public AspectRatio aspectRatio;
    /**
     * Backs isSelected and setSelected instead of View's built-in selected state, which
     * setSelected never updates.
     */
    public boolean selected;

    public Paint borderPaint;
    public Paint textPaint;

    public RectF previewRect;
    /**
     * Horizontal centre of the view, used to centre the label; set in onSizeChanged.
     */
    public float centerX;
    /**
     * One Rect reused by every text measurement, in both updatePreviewRect and onDraw.
     */
    public Rect textBounds = new Rect();

    public AspectRatioPreviewView(Context context) {
        super(context);
        ResUtil resUtil = new ResUtil(getContext());
        selectedColor = resUtil.getColor(R.color.colorPrimary);
        notSelectedColor = resUtil.getColor(R.color.aspectRatioNotSelected);
        textColor = resUtil.getColor(R.color.aspectRatioText);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(notSelectedColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The 2 dp stroke is converted to pixels here; the 12 sp text size below goes through
        // TypedValue, so it follows the user's font scale.
        borderPaint.setStrokeWidth(Utils.dpToPixels(getContext(), 2));
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
        textPaint.setColor(textColor);
    }

    public AspectRatioPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ResUtil resUtil = new ResUtil(getContext());
        selectedColor = resUtil.getColor(R.color.colorPrimary);
        notSelectedColor = resUtil.getColor(R.color.aspectRatioNotSelected);
        textColor = resUtil.getColor(R.color.aspectRatioText);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(notSelectedColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Utils.dpToPixels(getContext(), 2));
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
        textPaint.setColor(textColor);
    }

    public AspectRatioPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ResUtil resUtil = new ResUtil(getContext());
        selectedColor = resUtil.getColor(R.color.colorPrimary);
        notSelectedColor = resUtil.getColor(R.color.aspectRatioNotSelected);
        textColor = resUtil.getColor(R.color.aspectRatioText);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(notSelectedColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Utils.dpToPixels(getContext(), 2));
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
        textPaint.setColor(textColor);
    }

    public AspectRatioPreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ResUtil resUtil = new ResUtil(getContext());
        selectedColor = resUtil.getColor(R.color.colorPrimary);
        notSelectedColor = resUtil.getColor(R.color.aspectRatioNotSelected);
        textColor = resUtil.getColor(R.color.aspectRatioText);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(notSelectedColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Utils.dpToPixels(getContext(), 2));
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
        textPaint.setColor(textColor);
    }

    private String getAspectRatioString() {
        if (aspectRatio == null) {
            return "";
        } else {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%d", aspectRatio.getWidth(), aspectRatio.getHeight());
        }
    }

    public final void updatePreviewRect() {
        String aspectRatioStr = getAspectRatioString();
        textPaint.getTextBounds(aspectRatioStr, 0, aspectRatioStr.length(), textBounds);
        // A band 1.2 times the label height is kept free at the bottom for the label, and the
        // rectangle is fitted into the space above it.
        float spaceForText = 1.2f * textBounds.height();
        RectF availableSpace = new RectF(0, 0, getWidth(), getHeight() - spaceForText);
        float width;
        float height;
        // A landscape ratio fills across the width. A square ratio fills across the width only
        // when the space is taller than wide. Otherwise the height is filled.
        boolean maximizeWidth = (aspectRatio.getHeight() < aspectRatio.getWidth())
                || aspectRatio.isSquare() && availableSpace.width() < availableSpace.height();
        if (maximizeWidth) {
            // width and height are half-extents, because the rectangle spans the centre plus or
            // minus each value, so the preview covers 80% of the limiting side. Example: 200 px of
            // available width gives a half-width of 200 * 0.8 * 0.5 = 80, a full width of 160, and
            // a half-height of 80 divided by getRatio().
            width = availableSpace.width() * 0.8f;
            width *= 0.5f;
            height = width / aspectRatio.getRatio();
        } else {
            height = availableSpace.height() * 0.8f;
            height *= 0.5f;
            width = height * aspectRatio.getRatio();
        }
        previewRect = new RectF(
                availableSpace.centerX() - width,
                availableSpace.centerY() - height,
                availableSpace.centerX() + width,
                availableSpace.centerY() + height);
    }

    public AspectRatio getRatio() {
        return aspectRatio;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (previewRect != null) {
            canvas.drawRect(previewRect, borderPaint);
            String aspectRatioText = getAspectRatioString();
            // Measured again here because textBounds is shared and the ratio may have changed
            // since the last layout.
            textPaint.getTextBounds(aspectRatioText, 0, aspectRatioText.length(), textBounds);
            // The label is centred on centerX, with its baseline half a text height above the
            // view's own bottom edge.
            canvas.drawText(
                    aspectRatioText,
                    centerX - 0.5f * textBounds.width(),
                    getHeight() - 0.5f * textBounds.height(),
                    textPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed on every size change so the label and the rectangle follow the new size.
        centerX = 0.5f * w;
        if (aspectRatio != null) updatePreviewRect();
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        // While the view is still 0 by 0, the rectangle is left for onSizeChanged to compute.
        if (getWidth() != 0 && getHeight() != 0) updatePreviewRect();
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Only the border colour reflects selection; the label colour stays the same.
        borderPaint.setColor(selected ? selectedColor : notSelectedColor);
        invalidate();
    }
}
