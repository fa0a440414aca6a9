/*
 * Copies a 3 s test clip from the test resources into the app's external files directory, then
 * opens PlayerActivity on it twice: once with a plain path and once with a file Uri string. Each
 * run waits for ExoPlayer to leave buffering, checks that it is playing and ready, and returns the
 * duration it read.
 */
package com.midarex.screenrecorder.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** ExoPlayer reads the 3 s clip, named by a plain path (the lists) or a Uri string (the trimmer). */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Loading happens on the player's own thread, so each round advances the main looper 10 ms and
     * also sleeps 5 ms of real time, for up to 500 rounds. The activity is torn down before
     * returning so the second run starts fresh.
     */
    private long play(String videoPath) throws Exception {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("VideoPath", videoPath).putExtra("duration", 3000L);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Player player = controller.get().player;
        for (int i = 0; i < 500 && player.getPlaybackState() == Player.STATE_BUFFERING; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        long duration = player.getDuration();
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        controller.pause().stop().destroy();
        return duration;
    }

    @Test
    public void playsFromAPathAndFromAUriString() throws Exception {
        File clip = new File(app.getExternalFilesDir(null), "clip.mp4");
        try (InputStream in = getClass().getResourceAsStream("/media/clip.mp4")) {
            // REPLACE_EXISTING lets a rerun overwrite a clip left from an earlier run.
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(3000, play(clip.getPath()));
        assertEquals(3000, play(Uri.fromFile(clip).toString()));
    }
}
