/*
 * Maps a raw coordinate to a damped one: offsets from an anchor pass through unchanged up to a
 * per-side border, and beyond it they grow along a decelerating curve that never exceeds one
 * tension distance past the border. setBounds must run first, because it fills the anchors, the
 * two borders and the distance and limit that applyTension reads. The horizontal and vertical
 * helpers turn a coordinate into an offset from their anchor, damp it, then add the anchor back.
 */
package com.midarex.screenrecorder.imgedit.cropiwa.util;

import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Softens movement past the inner bounds: values that go beyond a border are
 * slowed down with a decelerating tension, up to a fixed limit.
 */
public class TensionInterpolator {

    /**
     * Holds the free distances for one axis, one for negative offsets and one for positive or zero
     * offsets.
     */
    private static class TensionBorder {

        public float negativeStart;
        public float positiveStart;

        private TensionBorder(float negativeStart, float positiveStart) {
            // A negative gap, where the inner edge lies outside the outer one, is clamped to 0, so
            // tension starts at once on that side.
            this.negativeStart = Math.max(negativeStart, 0);
            this.positiveStart = Math.max(positiveStart, 0);
        }

        /**
         * Use when the {@code applied} value is negative
         */
        public float getNegativeStart() {
            return negativeStart;
        }

        /**
         * Use when the {@code applied} value is positive or zero
         */
        public float getPositiveStart() {
            return positiveStart;
        }

        @Override
        public String toString() {
            return "TensionBorder{" +
                    "negativeTensionStart=" + negativeStart +
                    ", positiveTensionStart=" + positiveStart +
                    '}';
        }
    }

    public Interpolator interpolator;
    public TensionBorder horizontalBorder;
    public TensionBorder verticalBorder;
    /**
     * The most extra distance allowed past a border; damped results stay within tensionStart plus
     * this value.
     */
    public float tensionDistance;
    /**
     * The overshoot needed to use the whole tensionDistance; it is ten times the distance, so the
     * curve is spread over a long drag.
     */
    public float tensionLimit;
    public float anchorX;
    public float anchorY;

    public TensionInterpolator() {
        interpolator = new DecelerateInterpolator(2);
    }

    public void setBounds(float anchorX, float anchorY, RectF outerBounds, RectF innerBounds) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        // Example: outer bounds 500 by 1000 give tensionDistance 100 and tensionLimit 1000.
        this.tensionDistance = Math.min(outerBounds.width(), outerBounds.height()) * 0.2f;
        this.tensionLimit = tensionDistance * 10;
        horizontalBorder = new TensionBorder(
                outerBounds.right - innerBounds.right,
                innerBounds.left - outerBounds.left);
        verticalBorder = new TensionBorder(
                outerBounds.bottom - innerBounds.bottom,
                innerBounds.top - outerBounds.top);
    }

    /**
     * Requires setBounds to have been called; until then verticalBorder is null and applyTension
     * throws a NullPointerException.
     */
    public float applyVerticalTension(float toApply) {
        return anchorY + applyTension(toApply - anchorY, verticalBorder);
    }

    public float applyHorizontalTension(float toApply) {
        return anchorX + applyTension(toApply - anchorX, horizontalBorder);
    }

    public final float applyTension(float toApply, TensionBorder border) {
        float absToApply = Math.abs(toApply);
        // Zero counts as positive, so it uses the positive border.
        float sign = toApply >= 0 ? +1 : -1;
        float tensionStart = sign == +1 ? border.getPositiveStart() : border.getNegativeStart();
        if (absToApply < tensionStart)
            return toApply;

        absToApply -= tensionStart;
        float absResult = tensionStart + tensionDistance;
        // Example: tensionStart 50, distance 100, limit 1000 and toApply 550 leave an overshoot of
        // 500 and progress 0.5. DecelerateInterpolator(2) maps this to 1 - 0.5^4 = 0.9375, giving
        // 50 + 93.75 = 143.75. From an overshoot of 1000 upward, the result stays at 150.
        if (absToApply < tensionLimit) {
            float interpolationProgress = absToApply / tensionLimit;
            absResult = tensionStart + interpolator.getInterpolation(interpolationProgress) * tensionDistance;
        }

        return sign * absResult;
    }

}
