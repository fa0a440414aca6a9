/*
 * Plays audio files from an AudioListAdapter through one reused MediaPlayer, keeping the adapter's
 * playing row, a listener and a progress bar in step. playTrack picks a row and stores it as
 * audioFile and currentIndex; prepare then loads that file on a background thread and starts it
 * once it is prepared. playNext, playPrevious and skipToTrack move through the list by index.
 * Play, pause, completion and error all report through updatePlaybackState, which notifies
 * OnPlayerCallbacks and the adapter and stops the progress loop when playback stops. While
 * playing, progressUpdater polls the player every 100 ms, and dragging a bar pauses that polling
 * and seeks when the drag ends.
 */
package com.midarex.screenrecorder.view;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.midarex.screenrecorder.adapter.AudioListAdapter;
import com.midarex.screenrecorder.model.AudioFileModel;

public class LocalAudioPlayer implements SeekBar.OnSeekBarChangeListener, CircularSeekBar.OnCircularSeekBarChangeListener {

    public AudioListAdapter adapter;
    public OnPlayerCallbacks callbacks;
    /**
     * -1 means no track has been chosen yet: playNext from here plays index 0, and playPrevious
     * does nothing.
     */
    public int currentIndex = -1;
    public SeekBar seekBar;
    public CircularSeekBar circularSeekBar;

    public MediaPlayer mediaPlayer;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {
        // Stops polling so the updater does not move the thumb while it is being dragged.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
        // Clears any queued update first, so the restart below leaves a single update chain.
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.seekTo(PlayerUtils.getInstance().percentToPosition((int) circularSeekBar.getProgress(), mediaPlayer.getDuration()));
        startProgressUpdates();
    }


    /**
     * audioFile must be set first, as playTrack does; an existing player is paused and reused
     * rather than replaced.
     */
    public final void prepare(final boolean autoplay) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else if (isPlaying()) {
            pausePlayer();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Without autoplay the prepared player waits for play().
                            if (autoplay) {
                                mp.start();
                                updatePlaybackState(true);
                                startProgressUpdates();
                            }
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            updatePlaybackState(false);
                            // Returning false makes MediaPlayer also call the completion listener.
                            return false;
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            updatePlaybackState(false);
                        }
                    });

                    // reset returns the reused player to the idle state that setDataSource
                    // requires; prepareAsync then calls onPrepared once the file is ready.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioFile.getFilePath());
                    mediaPlayer.prepareAsync();
                } catch (Exception ex) {
                    // A failure here is only printed, and no playback state is reported.
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void updatePlaybackState(boolean isPlaying) {
        if (callbacks != null) {
            callbacks.onPlayingChanged(isPlaying);
        }
        // Only stopping cancels the loop; callers that start playback call startProgressUpdates
        // themselves.
        if (!isPlaying) {
            handler.removeCallbacks(progressUpdater);
        }
        if (adapter != null) {
            adapter.setPlaying(currentIndex, isPlaying);
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    public void pausePlayback() {
        pausePlayer();
    }

    /**
     * Resumes the current track, which must already be prepared; it does nothing before prepare
     * has created a player.
     */
    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            updatePlaybackState(true);
            startProgressUpdates();
        }
    }

    public final void playTrack(int index) {
        Object file = adapter.getItems().get(index);
        // Rows of any other type are ignored, and the current track keeps playing.
        if (file instanceof AudioFileModel) {
            if (adapter != null)
                adapter.setPlaying(currentIndex, false);
            currentIndex = index;
            audioFile = (AudioFileModel) file;
            prepare(true);
        }
    }

    public void playNext() {
        int nextIndex = currentIndex + 1;
        // The list does not wrap: with 5 items and currentIndex 4, nextIndex 5 fails the size
        // check and nothing plays.
        if (adapter != null && adapter.getItems().size() > nextIndex) {
            playTrack(nextIndex);
        }
    }

    public void playPrevious() {
        int prevIndex = currentIndex - 1;
        if (prevIndex >= 0 && adapter != null && adapter.getItems().size() > prevIndex) {
            playTrack(prevIndex);
        }
    }


    public void skipToTrack(int trackIndex) {
        if (adapter != null) {
            adapter.setPlaying(currentIndex, false);
            if (adapter.getItems().size() > trackIndex) {
                playTrack(trackIndex);
            }
        }
    }

    /**
     * Keeps currentIndex on the same track after a removal: an earlier row shifts it down by one,
     * and removing the playing row pauses and reports View.GONE.
     */
    public void onTrackRemoved(int removedIndex) {
        // The index is left as it is, so it now names the row that moved into the removed slot.
        if (currentIndex == removedIndex) {
            pausePlayer();
            if (callbacks != null) {
                callbacks.onStateChanged(View.GONE);
            }
        } else if (removedIndex < currentIndex) {
            currentIndex--;
        }
    }


    /**
     * Acts only while playing, so pausing twice sends a single notification.
     */
    public void pausePlayer() {
        if (isPlaying()) {
            mediaPlayer.pause();
            updatePlaybackState(false);
        }
    }

    /**
     * After this the player must not be used by the other methods.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    public AudioFileModel audioFile;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the object must be built on
     * a Looper thread, normally the main thread, and progressUpdater runs there.
     */
    public Handler handler = new Handler();
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                long duration = mediaPlayer.getDuration();
                long currentPosition = mediaPlayer.getCurrentPosition();
                if (callbacks != null) {
                    callbacks.onProgress(currentPosition, duration);
                }
                if (seekBar != null) {
                    seekBar.setProgress(PlayerUtils.getInstance().toPercent(currentPosition, duration));
                } else if (circularSeekBar != null) {
                    circularSeekBar.setProgress(PlayerUtils.getInstance().toPercent(currentPosition, duration));
                }
                // The repost sits inside the try, so an exception ends the loop after it is
                // logged.
                handler.postDelayed(this, 100);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * Each call queues its own chain; a single removeCallbacks cancels all of them.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Same steps as the circular bar's handler: cancel updates, seek to the whole-second
        // position, restart updates.
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.seekTo(PlayerUtils.getInstance().percentToPosition(seekBar.getProgress(), mediaPlayer.getDuration()));
        startProgressUpdates();
    }

    /**
     * onProgress gets the position and the duration in milliseconds; onStateChanged receives a
     * View visibility constant, View.GONE when the playing row is removed.
     */
    public interface OnPlayerCallbacks {
        void onProgress(long position, long max);

        void onStateChanged(int state);

        void onPlayingChanged(boolean isPlaying);
    }

    public LocalAudioPlayer(SeekBar seekBar, AudioListAdapter adapter, OnPlayerCallbacks callbacks) {
        this.adapter = adapter;
        this.callbacks = callbacks;
        // Only a bar that is passed in is kept and listened to; circularSeekBar is not set here.
        if (seekBar != null) {
            this.seekBar = seekBar;
            this.seekBar.setOnSeekBarChangeListener(this);
        }
    }
}
