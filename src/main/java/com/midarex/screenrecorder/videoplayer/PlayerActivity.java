/*
 * Builds one ExoPlayer in onCreate, attaches it to the layout's PlayerView and starts playing the
 * extra's path at once. onStop pauses it and onDestroy releases it, so the player lives as long as
 * the activity.
 */
package com.midarex.screenrecorder.videoplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.gujjuscreenrecorder.R;

/**
 * Plays the video named by the "VideoPath" extra: a file path, or a Uri string such as "file:///…".
 */
public class PlayerActivity extends AppCompatActivity {
    public SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        player = new SimpleExoPlayer.Builder(this).build();
        ((PlayerView) findViewById(R.id.player_view)).setPlayer(player);
        String path = getIntent().getStringExtra("VideoPath");
        // Without the extra the player stays empty and nothing plays.
        if (path != null) {
            // A plain path has no scheme, which ExoPlayer reads as a local file.
            player.setMediaItem(MediaItem.fromUri(path));
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release frees the player's resources and the player cannot be used afterwards, which is
        // why this happens only in onDestroy.
        player.release();
    }
}
