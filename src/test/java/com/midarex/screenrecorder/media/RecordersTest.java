/*
 * Robolectric tests that build each recorder against shadowed Android services and then read back
 * what it asked of them: the media recorder's sources, sizes, rates and output file, the
 * projection, the camera and the overlay windows. One consent intent carries the Projection binder
 * and is shared by the video and screenshot tests. VideoRecorder's callbacks append to the events
 * list, so the order of callbacks is checked as one whole list. Where work finishes on the main
 * looper or on another thread, a test idles the looper or polls with waitFor before asserting.
 * Preferences are reset before each test, so only the settings a test writes differ from the
 * defaults.
 */
package com.midarex.screenrecorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.helper.BrushToolRecorder;
import com.midarex.screenrecorder.helper.CameraPreviewRecorder;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.helper.ScreenShotRecorder;
import com.midarex.screenrecorder.imgedit.fabric.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The recorders: what they ask of the device's recorder, projection, camera and window manager. */
@RunWith(RobolectricTestRunner.class)
public class RecordersTest {

    /**
     * Robolectric's application context, passed to every recorder so they all reach the same
     * shadowed system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in call order by videoCallback; a repeated or missing callback changes the list and
     * fails the equality checks.
     */
    private final List<String> events = new ArrayList<>();

    /** The system's side of an accepted screen-capture consent. */
    public static class Projection extends IMediaProjection.Stub {
        /**
         * Set by stop(), so a test can see that stopping a recording also ended the projection.
         * The other methods give fixed answers, and start and the callback registrations do
         * nothing, so no system-side callback ever fires.
         */
        boolean stopped;
        @Override public void start(IMediaProjectionCallback callback) { }
        @Override public void stop() { stopped = true; }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }

    private final Projection projection = new Projection();
    /**
     * MediaProjectionManager.getMediaProjection reads this binder extra to build a MediaProjection
     * around the Projection above.
     */
    private final Intent consent = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection.asBinder());

    /**
     * Each callback only records its name, so the tests check which callbacks fired and in what
     * order, not their arguments.
     */
    private final VideoRecorder.VideoRecordingCallback videoCallback = new VideoRecorder.VideoRecordingCallback() {
        @Override public void onVideoStarted() { events.add("started"); }
        @Override public void onVideoStopped() { events.add("stopped"); }
        @Override public void onVideoError(Exception e) { events.add("error"); }
        @Override public void onVideoPaused() { events.add("paused"); }
    };

    /**
     * External storage is reported as mounted before the videos directory is made. Fresh
     * preferences keep one test's settings from reaching the next.
     */
    @Before
    public void setUp() {
        TestDevice.freshPreferences();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Helper.createVideosDirectory(app);
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, so about 5 s at most. Each round also runs the main
     * looper's queued tasks, so work posted back from another thread can finish. The last assert
     * fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void videoRecordsWithTheSavedSettings() {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        // With Portrait, "1920x1080" is expected to come out as width 1080 and height 1920, with
        // the short side across.
        prefs.setExampleListResolution(1071, "1920x1080");
        prefs.setExampleListOrientation("Portrait");
        prefs.setExampleListFrameRate("30");
        prefs.setExampleListBitRate("8000000");

        // The constructor starts recording at once: the shadow is already in the recording state
        // and "started" is logged without any further call.
        VideoRecorder recorder = new VideoRecorder(app, consent, Activity.RESULT_OK, videoCallback);
        ShadowMediaRecorder device = Shadow.extract(recorder.mediaRecorder);
        assertEquals(MediaRecorder.VideoSource.SURFACE, device.getVideoSource());
        assertEquals(MediaRecorder.AudioSource.MIC, device.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, device.getOutputFormat());
        assertEquals(1080, device.getVideoWidth());
        assertEquals(1920, device.getVideoHeight());
        assertEquals(30, device.getVideoFrameRate());
        assertEquals(8000000, device.getVideoEncodingBitRate());
        // The file must sit directly in the saved storage folder and be named Recording_ followed
        // by anything and .mp4.
        assertEquals(new File(prefs.getStorageLocation(app)), new File(device.getOutputPath()).getParentFile());
        assertTrue(new File(device.getOutputPath()).getName().matches("Recording_.*\\.mp4"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        assertNotNull(recorder.virtualDisplay);

        // Resume fires no callback, and the second stop adds no second "stopped", so the expected
        // list is exactly started, paused, stopped.
        recorder.pauseRecording();
        recorder.resumeRecording();
        recorder.stopRecording();
        recorder.stopRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
        assertTrue(projection.stopped);
        // After stopping, the output path is kept as the temp video preference.
        assertEquals(device.getOutputPath(), prefs.getTempVideo());
        assertEquals(List.of("started", "paused", "stopped"), events);
    }

    @Test
    public void videoWithoutSoundOrConsent() {
        PreferenceHelper.getInstance().setNotificationsAudio(false);
        // With audio off, the source stays 0 instead of MIC. With the default resolution,
        // Landscape puts 1280 in the width.
        PreferenceHelper.getInstance().setExampleListOrientation("Landscape");
        VideoRecorder recorder = new VideoRecorder(app, consent, Activity.RESULT_OK, videoCallback);
        ShadowMediaRecorder device = Shadow.extract(recorder.mediaRecorder);
        assertEquals(0, device.getAudioSource());
        assertEquals(1280, device.getVideoWidth());
        recorder.stopRecording();

        events.clear();
        // A cancelled consent reports only "error" and never creates a media recorder, so the
        // field stays null.
        VideoRecorder refused = new VideoRecorder(app, consent, Activity.RESULT_CANCELED, videoCallback);
        assertEquals(List.of("error"), events);
        assertNull(refused.mediaRecorder);
    }

    @Test
    public void audioRecordsTheMicrophoneIntoTheAudioFolder() {
        // An anonymous listener with no overrides compiles only because every
        // AudioCallbackListener method has a default body.
        AudioRecorder recorder = new AudioRecorder(app, new AudioRecorder.AudioCallbackListener() { });
        ShadowMediaRecorder device = Shadow.extract(recorder.mediaRecorder);
        assertEquals(MediaRecorder.AudioSource.MIC, device.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, device.getAudioEncoder());
        // The audio file goes into the audios folder under the app's external files directory, and
        // its name starts with Audio_.
        assertEquals(new File(app.getExternalFilesDir(null) + Helper.audiosDirName), new File(device.getOutputPath()).getParentFile());
        assertTrue(new File(device.getOutputPath()).getName().startsWith("Audio_"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        // Stopping releases the recorder and also clears the field, so a later stop cannot reach a
        // released MediaRecorder.
        recorder.stopRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
        assertNull(recorder.mediaRecorder);
    }

    /**
     * Runs up to the frame: Robolectric's image reader hands out images without pixel planes, so
     * the saving is not reached here.
     */
    @Test
    public void screenshotMirrorsTheWholeScreenIntoAnImageReader() throws Exception {
        // The projection is built by the real manager from the shared consent, as the app would
        // get it.
        MediaProjection mediaProjection = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, consent);
        ScreenShotRecorder recorder = new ScreenShotRecorder(app, false, mediaProjection, null);
        // The virtual display is made asynchronously, so the test polls for it rather than
        // checking right after construction.
        waitFor(() -> recorder.virtualDisplay != null);

        android.graphics.Point size = new android.graphics.Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        // The reader matches the display's real size in RGBA_8888, and the virtual display draws
        // into the reader's own surface.
        assertEquals(size.x, recorder.imageReader.getWidth());
        assertEquals(size.y, recorder.imageReader.getHeight());
        assertEquals(android.graphics.PixelFormat.RGBA_8888, recorder.imageReader.getImageFormat());
        assertEquals(recorder.imageReader.getSurface(), recorder.virtualDisplay.getSurface());
    }

    @Test
    public void faceCamFloatsDragsAndOpensTheFrontCamera() throws Exception {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // The back camera is listed first as "0", so opening "1" proves the recorder chooses by
        // LENS_FACING rather than taking the first id.
        shadowOf(cameras).addCamera("0", back);
        shadowOf(cameras).addCamera("1", front);

        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        CameraPreviewRecorder preview = new CameraPreviewRecorder(app, windowManager);
        // Lets the queued camera-open callbacks run before the overlay and the device are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays(windowManager).contains(preview.textureView));
        assertEquals("1", preview.ezCam.cameraDevice.getId());

        long now = SystemClock.uptimeMillis();
        // A drag from (10,10) to (60,90) moves the overlay by the finger's change: 60-10 = 50
        // across and 90-10 = 80 down, from an origin of 0.
        preview.textureView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        preview.textureView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 90, 0));
        assertEquals(50, preview.params.x);
        assertEquals(80, preview.params.y);

        // Afterwards the camera device is cleared and the preview view is removed from the window
        // manager.
        preview.stopCamera();
        preview.release();
        assertNull(preview.ezCam.cameraDevice);
        assertFalse(overlays(windowManager).contains(preview.textureView));
    }

    /**
     * The views added through the window manager, as tracked by Robolectric's shadow.
     */
    private static List<View> overlays(WindowManager windowManager) {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void pencilOverlayDrawsAndCloses() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        new BrushToolRecorder(app, windowManager);
        // The brush overlay is the view added last.
        View overlay = overlays(windowManager).get(overlays(windowManager).size() - 1);
        DrawingView drawing = overlay.findViewById(R.id.id_recording_drawing_view);
        // The pen starts at size 15 with the pencil selected.
        assertEquals(15f, drawing.getPenSize(), 0f);
        assertTrue(overlay.findViewById(R.id.img_pencil).isSelected());

        ((SeekBar) overlay.findViewById(R.id.seekbar_brushsize)).setProgress(40);
        assertEquals(40f, drawing.getPenSize(), 0f);
        ((SeekBar) overlay.findViewById(R.id.seekbar_brushsize)).setProgress(0);
        // Progress 0 gives a pen size of 1, not 0, so the pen never shrinks to nothing.
        assertEquals(1f, drawing.getPenSize(), 0f);

        ImageButton eraser = overlay.findViewById(R.id.img_eraser);
        // Choosing the eraser deselects the pencil, so only one tool is selected at a time.
        eraser.performClick();
        assertTrue(eraser.isSelected());
        assertFalse(overlay.findViewById(R.id.img_pencil).isSelected());

        // The close button removes the whole overlay from the window manager.
        overlay.findViewById(R.id.img_close).performClick();
        assertFalse(overlays(windowManager).contains(overlay));
    }
}
