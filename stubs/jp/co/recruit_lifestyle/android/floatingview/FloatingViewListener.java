package jp.co.recruit_lifestyle.android.floatingview;

/**
 * Stand-in for the listener interface of recruit-lifestyle's FloatingView library (served only
 * from JitPack): the two callbacks the app implements.
 */
public interface FloatingViewListener {

    /** The floating view was closed. */
    void onFinishFloatingView();

    /** A touch on the floating view ended, with whether it ended in the close area and where. */
    void onTouchFinished(boolean isFinishing, int x, int y);
}
