/*
 * A ViewPager whose finger swiping can be switched off, while page changes made from code still
 * work.
 */
package com.midarex.screenrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeViewPager extends ViewPager {

    public boolean swipeEnabled = true;

    public SwipeViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false keeps the pager from taking over drags, so its children still receive
        // touches.
        return swipeEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the pager ignores the gesture, so no page drag starts.
        return swipeEnabled ? super.onTouchEvent(event) : false;
    }

    public void setHorizontalSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
