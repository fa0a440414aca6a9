/*
 * Makes a RecyclerView behave as a pager and tracks which item is current. The PagerSnapHelper,
 * attached in the constructor, settles every swipe on one item. Page changes come from two paths:
 * a direct scrollToPosition call, and the scroll coming to rest on the snapped item. Both paths go
 * through pageChanged, which updates currentPosition and then calls the listeners in the order
 * they were added.
 */
package com.midarex.screenrecorder.view.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that shows one item a page and settles on a whole page after a swipe, telling
 * its listeners when the page changes.
 */
public class RecyclerViewPager extends RecyclerView {
    /**
     * Serves two purposes: it does the snapping once attached to this view, and it reports the
     * settled item when scrolling stops.
     */
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> listeners = new ArrayList<>();
    /**
     * Starts at 0 with no notification, so a first report of page 0 calls no listener.
     */
    private int currentPosition = 0;

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attaching here means both constructors snap, because the one-argument constructor
        // delegates to this one.
        snapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        listeners.add(listener);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        // Reported at once rather than waiting for an idle scroll state. When the later idle
        // report names the same position, pageChanged drops it, so listeners hear of the change
        // only once.
        pageChanged(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only the idle state counts: during dragging or settling the snap view can still change,
        // and reporting then would fire listeners for pages passed on the way. Without a layout
        // manager there is no item to ask for.
        if (state == SCROLL_STATE_IDLE && getLayoutManager() != null) {
            View page = snapHelper.findSnapView(getLayoutManager());
            if (page != null) {
                pageChanged(getLayoutManager().getPosition(page));
            }
        }
    }

    private void pageChanged(int position) {
        // Repeated reports of the same page are ignored. For example, if current is 2 and a swipe
        // bounces back to 2, nothing fires; if the swipe settles on 3, every listener gets (2, 3).
        // A listener added twice is called twice.
        if (position != currentPosition) {
            int old = currentPosition;
            currentPosition = position;
            for (OnPageChangedListener listener : listeners) {
                listener.OnPageChanged(old, position);
            }
        }
    }
}
