/*
 * Callback the audio list uses to report which row position was tapped.
 */
package com.midarex.screenrecorder.callback;

/**
 * A tap on a row of the audio list.
 */
public interface OnListItemClickListener {
    void onPlayItem(int position);
}
