/*
 * Stand-in for the app's modified K4L video trimmer (life.knowledge4:k4l-video-trimmer is not
 * served). A view that shows the video with two bars choosing the start and the end of the range
 * (in milliseconds); save cuts into the destination file with mp4parser on a background thread,
 * at the key frames nearest to the chosen start and end (mp4parser cuts there), not at the exact
 * range, and reports through OnTrimVideoListener on the UI thread.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer2 extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private final VideoView videoView;
    /** Child 1: start of the range; child 2: its end (both in ms). */
    private final SeekBar startBar;
    private final SeekBar endBar;
    private final TextView info;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private Uri source;
    private String destination;
    private int maxDurationMs;

    public K4LVideoTrimmer2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        info = new TextView(context);
        addView(startBar);
        addView(endBar);
        addView(info);
        info.setVisibility(GONE);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        videoView.setOnPreparedListener(mp -> {
            if (videoListener != null) videoListener.onVideoPrepared();
        });
    }

    public void setMaxDuration(int seconds) {
        maxDurationMs = seconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    public void setDestinationPath(String path) {
        destination = path;
    }

    public void setVideoInformationVisibility(boolean visible) {
        info.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Shows the video and lets the whole clip (at most the maximum duration) be chosen. */
    public void setVideoURI(Uri uri) {
        source = uri;
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            // Unknown length: the bars stay at 0 and a save reports the empty range.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        startBar.setMax(duration);
        endBar.setMax(duration);
        startBar.setProgress(0);
        endBar.setProgress(maxDurationMs > 0 ? Math.min(duration, maxDurationMs) : duration);
        showSelection();
        videoView.setVideoURI(uri);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // The start stays before the end.
        if (bar == startBar && progress > endBar.getProgress()) endBar.setProgress(progress);
        if (bar == endBar && progress < startBar.getProgress()) startBar.setProgress(progress);
        if (fromUser && bar == startBar) videoView.seekTo(progress);
        showSelection();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    private void showSelection() {
        info.setText(String.format(Locale.US, "%s - %s", time(startBar.getProgress()), time(endBar.getProgress())));
    }

    private static String time(int ms) {
        return String.format(Locale.US, "%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    /** Cuts the chosen range, moved to the nearest key frames, into the destination file. */
    public void onSaveClicked() {
        videoView.pause();
        final long start = startBar.getProgress();
        final long end = endBar.getProgress();
        if (trimListener != null) trimListener.onTrimStarted();
        new Thread(() -> {
            try {
                if (source == null || end <= start) throw new IllegalStateException("Nothing to trim");
                File out = new File(destination);
                cut(new File(source.getPath()), out, start / 1000.0, end / 1000.0);
                Uri result = Uri.fromFile(out);
                ui.post(() -> {
                    if (trimListener != null) trimListener.getResult(result);
                });
            } catch (Exception | OutOfMemoryError e) {
                String message = String.valueOf(e.getMessage());
                ui.post(() -> {
                    if (trimListener != null) trimListener.onError(message);
                });
            }
        }).start();
    }

    public void onCancelClicked() {
        videoView.stopPlayback();
        if (trimListener != null) trimListener.cancelAction();
    }

    public void destroy() {
        videoView.stopPlayback();
    }

    /** Copies the samples between the sync samples nearest to start and end (in seconds). */
    private static void cut(File src, File dst, double start, double end) throws Exception {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new ArrayList<>());
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                start = nearestSync(track, start);
                end = nearestSync(track, end);
            }
        }
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            long timescale = track.getTrackMetaData().getTimescale();
            double time = 0;
            long first = -1, last = durations.length;
            for (int i = 0; i < durations.length; i++) {
                if (first < 0 && time >= start) first = i;
                if (time >= end) {
                    last = i;
                    break;
                }
                time += (double) durations[i] / timescale;
            }
            if (first >= 0 && last > first) movie.addTrack(new CroppedTrack(track, first, last));
        }
        if (movie.getTracks().isEmpty()) throw new IllegalStateException("Nothing to trim");
        File parent = dst.getParentFile();
        if (parent != null) parent.mkdirs();
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(dst)) {
            container.writeContainer(out.getChannel());
        }
    }

    private static double nearestSync(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        long[] sync = track.getSyncSamples();
        long timescale = track.getTrackMetaData().getTimescale();
        double time = 0, best = 0;
        int s = 0;
        for (int i = 0; i < durations.length; i++) {
            if (s < sync.length && sync[s] == i + 1) {
                if (Math.abs(time - seconds) < Math.abs(best - seconds)) best = time;
                s++;
            }
            time += (double) durations[i] / timescale;
        }
        if (Math.abs(time - seconds) < Math.abs(best - seconds)) best = time;
        return best;
    }
}
