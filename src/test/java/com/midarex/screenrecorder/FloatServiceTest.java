/*
 * Robolectric tests of FloatService, driven the way a user would drive it: touches on the bubble,
 * clicks on views the service adds to the window manager, taps on the inflated foreground
 * notification, and broadcasts on its command bus. Each test starts from fresh preferences,
 * mounted storage and granted overlay permission. Time advances only through idle and waitFor:
 * idle moves the main looper's clock forward, and waitFor also sleeps in real time for work done
 * on other threads. Outcomes are read from the service's fields, the shadow MediaRecorder's state,
 * the notification layout id and the queue of started activities.
 */
package com.midarex.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.projection.MediaProjectionManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityHelp;
import com.midarex.screenrecorder.activity.ActivityMain;
import com.midarex.screenrecorder.activity.ActivityRecording;
import com.midarex.screenrecorder.activity.ActivitySetting;
import com.midarex.screenrecorder.activity.ActivityShowPreviewScreen;
import com.midarex.screenrecorder.activity.ActivitySplash;
import com.midarex.screenrecorder.activity.LiveLoginActivity;
import com.midarex.screenrecorder.alertdialog.CustomDialogActionMore;
import com.midarex.screenrecorder.alertdialog.CustomDialogSettingsList;
import com.midarex.screenrecorder.alertdialog.CustomDialogStopOptions;
import com.midarex.screenrecorder.api.YoutubeAPI;
import com.midarex.screenrecorder.fragment.FragmentControlSetting;
import com.midarex.screenrecorder.fragment.FragmentVideoPreview;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.media.RecordersTest;
import com.midarex.screenrecorder.model.SharedDataForOtherApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The floating bubble and what it runs: menu, recordings, controls, notification and live controls. */
@RunWith(RobolectricTestRunner.class)
public class FloatServiceTest {

    /**
     * The extra key under which the service's commands, and the activities it starts, carry the
     * operation.
     */
    private static final String OPERATION = "recording_operation";
    /**
     * Recording operations are this prefix followed by a verb, such as ACTION + "startrecording".
     * Screenshot and audio operations use bare names instead.
     */
    private static final String ACTION = "com.orpheusdroid.screenrecorder.services.action.";
    /**
     * Granted in the tests that go through ActivityRecording or write recordings.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordersTest.Projection projection = new RecordersTest.Projection();
    /**
     * Stands for the capture-consent dialog's result: the projection binder under the
     * media-projection extra, handed back with RESULT_OK.
     */
    private final Intent consent = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection.asBinder());
    /**
     * Set by start(), or directly by the notification test. The helpers below read it, so start
     * must run before them.
     */
    private FloatService service;

    @Before
    public void setUp() {
        TestDevice.freshPreferences();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowSettings.setCanDrawOverlays(true);
        // A static field that tapOpensTheRadialMenu sets; clearing it keeps that state from
        // leaking into later tests.
        ActivityMain.sharedData = null;
        Helper.createVideosDirectory(app);
    }

    private FloatService start(Intent intent) {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1; a null intent is
        // allowed and used by most tests.
        service = Robolectric.buildService(FloatService.class, intent).create().startCommand(0, 1).get();
        // The system lists a started service as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FloatService.class);
        // The list is replaced, not appended to, so only FloatService appears as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // 100 ms lets the work the service posted during startup, such as adding the bubble, run.
        idle(100);
        return service;
    }

    private static void idle(long millis) {
        // Runs every main-looper task that falls due within the span, in time order. Countdowns,
        // fades and timers advance only through this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times; each round sleeps 30 ms of real time for background threads and
        // advances the looper by 50 ms. A condition still false after about 3 s real and 5 s
        // looper time fails the assert below.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<View> overlays() {
        // The views currently added to the service's window manager. The pencil test relies on the
        // last one being the most recently added.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    /** A command on the service's bus, as ActivityRecording sends it after the consent. */
    private void command(String operation) {
        // setPackage keeps the broadcast inside the app. The consent intent and RESULT_OK ride
        // along so that start commands find a projection, the way they would after the dialog.
        app.sendBroadcast(new Intent("RunningServiceCheck").setPackage(app.getPackageName())
                .putExtra(OPERATION, operation).putExtra("strImagePath", consent).putExtra("result", Activity.RESULT_OK));
        // Broadcast delivery is posted to the main looper, so this idle is what makes the receiver
        // run.
        idle(10);
    }

    private ShadowMediaRecorder recording() throws InterruptedException {
        // The recorder appears only after the start has been handled, possibly off the main
        // thread, so the helper waits instead of reading the field at once.
        waitFor(() -> service.videoRecorder != null);
        return Shadow.extract(service.videoRecorder.mediaRecorder);
    }

    private RemoteViews notification() {
        // Only the collapsed contentView is checked; its layout id tells which notification
        // variant is showing.
        return shadowOf(service).getLastForegroundNotification().contentView;
    }

    /** Taps a button of the foreground notification. */
    private void tapNotification(int id) {
        // apply inflates the RemoteViews into real views, including their click intents.
        // performClick returns true only when a click handler exists, so a button with no action
        // fails the assert.
        View shown = notification().apply(app, new FrameLayout(app));
        assertTrue(shown.findViewById(id).performClick());
        idle(100);
    }

    private Intent nextActivity() {
        // Pops one entry from the application's queue of started activities; null once the queue
        // is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, at view-relative x,
        // y.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The user allows the permissions on the system's dialog. */
    private static void answer(Activity activity, int requestCode, String... permissions) {
        // Granted at the application level first, so later permission checks agree with the
        // GRANTED answer delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        TestDevice.answer(activity, requestCode, permissions, PackageManager.PERMISSION_GRANTED);
        idle(10);
    }

    private static ActivityRecording recordingScreen(int type) {
        // setup() runs the activity through create, start and resume, so whatever it does on
        // launch for this type has already happened on return.
        return Robolectric.buildActivity(ActivityRecording.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivityRecording.class).putExtra("main_floating_action_type", type)).setup().get();
    }

    private static void assertRecordingScreen(Intent intent, int type) {
        assertEquals(ActivityRecording.class.getName(), intent.getComponent().getClassName());
        // The default of 0 makes an intent without the type extra fail, instead of passing by
        // accident.
        assertEquals(type, intent.getIntExtra("main_floating_action_type", 0));
    }

    @Test
    public void bubbleAppearsAfterLaunchDragsSnapsToTheEdgeAndFades() {
        // Launching the main screen is expected to start FloatService; that intent is then handed
        // to start().
        Robolectric.buildActivity(ActivityMain.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatService.class.getName(), started.getComponent().getClassName());
        start(started);
        assertTrue(overlays().contains(service.floatView));

        // A drag from x 20 to x 250, released on the right side of the screen.
        touch(service.bubbleIcon, MotionEvent.ACTION_DOWN, 20, 300);
        touch(service.bubbleIcon, MotionEvent.ACTION_MOVE, 250, 200);
        touch(service.bubbleIcon, MotionEvent.ACTION_UP, 250, 200);
        idle(400);
        int width = service.windowManager.getDefaultDisplay().getWidth();
        // Released off the edge, the bubble snaps flush to the right edge: its x is the display
        // width minus its own width. The same value is stored in the preferences.
        assertEquals(width - service.floatView.getWidth(), service.floatParams.x);
        assertEquals(width - service.floatView.getWidth(), app.getSharedPreferences("MidaRex", 0).getInt("posX", -1));
        // State 0 is the one in which the bubble is on screen; the next test shows state 1 while
        // the menu overlay is up.
        assertEquals(0, service.overlayState);
        idle(2000);
        // After two quiet seconds the bubble fades to half opacity and shrinks to 0.7 scale.
        assertEquals(0.5f, service.bubbleIcon.getAlpha(), 0f);
        assertEquals(0.7f, service.floatView.getScaleX(), 0.01f);
    }

    @Test
    public void tapOpensTheRadialMenuAndEachButtonDoesItsJob() {
        // Closes the help screen, and sharedData names this very app. With both set, the service
        // opens the menu on its own at start, with the start-recording hint.
        Robolectric.buildActivity(ActivityHelp.class).setup().get().findViewById(R.id.btn_help_done).performClick();
        ActivityMain.sharedData = new SharedDataForOtherApp(app.getPackageName(), "app", "");
        start(null);
        idle(600);
        assertEquals(1, service.overlayState);
        assertTrue(overlays().contains(service.blurOverlay));
        assertFalse(overlays().contains(service.floatView));
        idle(500);
        assertEquals(app.getString(R.string.tap_start_recording), service.hintText.getText().toString());
        assertNotNull(service.hintText.getParent());
        // A tap on the blurred backdrop closes the menu and brings the bubble back.
        service.blurOverlay.performClick();
        idle(600);
        assertEquals(0, service.overlayState);
        assertTrue(overlays().contains(service.floatView));
        assertFalse(overlays().contains(service.blurOverlay));

        // Entries of four characters are recording-screen types; the others are activity class
        // names. Index i matches the i-th menu button, for example i = 0 gives a recording screen
        // of type 1341 and i = 2 gives ActivityMain.
        String[] screens = {"1341", "1340", ActivityMain.class.getName(), "1346", "1343", LiveLoginActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            touch(service.bubbleIcon, MotionEvent.ACTION_DOWN, 10, 300);
            // A down and an up at the same spot, with no move in between, count as a tap and open
            // the menu.
            touch(service.bubbleIcon, MotionEvent.ACTION_UP, 10, 300);
            idle(600);
            assertEquals(1, service.overlayState);
            // The hint shows only on the first, automatic opening and not on taps.
            assertNull(service.hintText.getParent());
            service.pulsators[i].performClick();
            idle(600);
            assertEquals(0, service.overlayState);
            Intent intent = nextActivity();
            if (screens[i].length() == 4) {
                assertRecordingScreen(intent, Integer.parseInt(screens[i]));
            } else {
                assertEquals(screens[i], intent.getComponent().getClassName());
            }
        }
    }

    @Test
    public void longPressFollowsTheSavedSetting() {
        start(null);
        PreferenceHelper.getInstance().setExampleListLongClick("2");
        touch(service.bubbleIcon, MotionEvent.ACTION_DOWN, 10, 300);
        // Holding for 1000 ms before release turns the touch into a long press. Setting "2" leads
        // to recording type 1340 with a 100 ms vibration.
        idle(1000);
        touch(service.bubbleIcon, MotionEvent.ACTION_UP, 10, 300);
        idle(600);
        assertRecordingScreen(nextActivity(), 1340);
        assertEquals(0, service.overlayState);
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        PreferenceHelper.getInstance().setExampleListLongClick("5");
        // Setting "5" opens the main screen on its settings page.
        service.bubbleIcon.performLongClick();
        Intent settings = nextActivity();
        assertEquals(ActivityMain.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("Settings", false));

        PreferenceHelper.getInstance().setExampleListLongClick("0");
        service.bubbleIcon.performLongClick();
        // Setting "0" makes a long press do nothing.
        assertNull(nextActivity());
    }

    @Test
    public void videoFromConsentThroughCountdownControlsPauseResumeAndStopToThePreview() throws Exception {
        PreferenceHelper.getInstance().setExampleListFrameRate("30");
        shadowOf(app).grantPermissions(STORAGE);
        start(null);
        ActivityRecording consentScreen = recordingScreen(1341);
        // The consent result arrives at ActivityRecording as if it came from the system dialog.
        // The one task run next is what hands it on to the service.
        shadowOf(consentScreen).receiveResult(consentScreen.projectionManager.createScreenCaptureIntent(), Activity.RESULT_OK, consent);
        shadowOf(Looper.getMainLooper()).runOneTask();

        assertEquals(View.GONE, service.floatView.getVisibility());
        assertTrue(overlays().contains(service.countDownView));
        assertEquals("3", service.countDownText.getText().toString());
        assertEquals(R.layout.notification_layout_stop_pause, notification().getLayoutId());
        // No recorder exists during the countdown; the "3" shown means a three-second countdown,
        // so 3100 ms is enough for recording to begin.
        assertNull(service.videoRecorder);
        idle(3100);
        assertFalse(overlays().contains(service.countDownView));
        ShadowMediaRecorder device = recording();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        assertEquals(30, device.getVideoFrameRate());

        assertTrue(overlays().contains(service.timerView));
        idle(1000);
        assertEquals("00:01", service.timerText.getText().toString());
        // Clicking the timer opens the recording controls and shows the stop bubble. The record
        // bubble toggles pause, and its option view's tag names the next action.
        service.timerText.performClick();
        assertEquals(View.VISIBLE, service.stopBubble.getVisibility());
        View pause = service.recordBubble.findViewById(R.id.img_option);
        service.recordBubble.performClick();
        assertEquals("Resume", pause.getTag());
        assertEquals(R.layout.notification_layout_resume, notification().getLayoutId());
        idle(3000);
        // Three paused seconds leave the timer at 00:01, so paused time is not counted. Only the
        // first five characters are compared.
        assertEquals("00:01", service.timerText.getText().toString().substring(0, 5));
        service.recordBubble.performClick();
        assertEquals("Pause", pause.getTag());
        assertEquals(R.layout.notification_layout_stop_pause, notification().getLayoutId());

        // Kept in a local because the stop is checked against this very view, whatever becomes of
        // the field.
        View timer = service.timerView;
        service.stopBubble.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
        assertFalse(overlays().contains(timer));
        assertEquals(View.VISIBLE, service.floatView.getVisibility());
        assertEquals(R.layout.notification_layout_expanded, notification().getLayoutId());
        idle(50);
        Intent main = nextActivity();
        // The service then opens the main screen with the start-recording operation, which
        // ActivityMain answers by showing the preview of the recorded file rather than starting
        // the service again.
        assertEquals(ACTION + "startrecording", main.getStringExtra(OPERATION));

        ActivityMain mainScreen = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        Intent preview = shadowOf(mainScreen).getNextStartedActivity();
        assertEquals(ActivityShowPreviewScreen.class.getName(), preview.getComponent().getClassName());
        ActivityShowPreviewScreen shown = Robolectric.buildActivity(ActivityShowPreviewScreen.class, preview).setup().get();
        FragmentVideoPreview fragment = (FragmentVideoPreview) shown.getSupportFragmentManager().findFragmentByTag("FragmentVideoPreview");
        assertEquals(device.getOutputPath(), fragment.videoPath);
    }

    @Test
    public void withoutCountdownRecordingStartsAtOnceAndStopsAtTheTimeLimit() throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        // Countdown "0" starts recording on the command itself, and the hide setting runs it
        // without a timer overlay. The limit of 5 proves to be seconds: still recording after 4 s,
        // stopped by 5.1 s.
        prefs.setExampleListCountDown("0");
        prefs.setTimeLimitFlag(true);
        prefs.setTimeLimit(5);
        prefs.setNotificationsBubbleRecordingHide(true);
        start(null);
        command(ACTION + "startrecording");
        assertNull(service.countDownView);
        ShadowMediaRecorder first = recording();
        idle(2000);
        command(ACTION + "stoprecording");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
        // Each recording gets a new recorder object, so waiting for a different one is how the
        // test knows the second recording has begun.
        Object stopped = service.videoRecorder;
        command(ACTION + "startrecording");
        waitFor(() -> service.videoRecorder != stopped);
        ShadowMediaRecorder device = recording();
        assertNull(service.timerView);
        // These times count from the second recording's start, so a limit timed from the first
        // recording, 2 s earlier, would already have stopped it.
        idle(4000);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        idle(1100);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
        assertEquals(ActivityMain.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void notificationPausesResumesAndStopsTheRecording() throws Exception {
        PreferenceHelper.getInstance().setExampleListCountDown("0");
        start(null);
        command(ACTION + "startrecording");
        ShadowMediaRecorder device = recording();
        tapNotification(R.id.img_pause);
        assertTrue(service.paused);
        assertEquals("Resume", service.recordBubble.findViewById(R.id.img_option).getTag());
        tapNotification(R.id.img_play);
        assertEquals("Pause", service.recordBubble.findViewById(R.id.img_option).getTag());
        // The first tap pauses. On the paused notification the same button id stops the recording,
        // as the release that follows shows.
        tapNotification(R.id.img_pause);
        tapNotification(R.id.img_pause);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
        assertEquals(R.layout.notification_layout_expanded, notification().getLayoutId());
        assertEquals(ACTION + "startrecording", nextActivity().getStringExtra(OPERATION));
    }

    @Test
    public void shakeAndScreenOffStopOnlyWhenEnabled() throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        prefs.setExampleListCountDown("0");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        start(null);
        command(ACTION + "startrecording");
        ShadowMediaRecorder device = recording();
        Runnable shake = () -> shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 30}).build());
        shake.run();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        // With both stop settings off, neither a shake nor the screen turning off stops the
        // recording.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());

        prefs.setShakeToStopRecording(true);
        shake.run();
        // With shake-to-stop on, the stop happens while the sensor event is being delivered,
        // before any idle.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
        idle(100);
        // Empties the queue of started activities, so that the null check below concerns only the
        // second shake.
        while (nextActivity() != null) { }
        shake.run();
        idle(100);
        // Once the recording has stopped, another shake starts nothing.
        assertNull(nextActivity());
        prefs.setShakeToStopRecording(false);

        // Shake-to-stop was turned off above, so the stop that follows comes from the screen-off
        // setting alone.
        prefs.setLockToStopRecording(true);
        Object stopped = service.videoRecorder;
        command(ACTION + "startrecording");
        waitFor(() -> service.videoRecorder != stopped);
        device = recording();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
    }

    @Test
    public void idleNotificationButtonsReachTheirScreensAndCloseRemovesTheBubble() {
        // The controller is kept, because the test needs a second startCommand on the same service
        // and a destroy later.
        ServiceController<FloatService> controller = Robolectric.buildService(FloatService.class).create().startCommand(0, 1);
        service = controller.get();
        idle(100);
        assertEquals(R.layout.notification_layout_expanded, notification().getLayoutId());
        int[][] recordings = {{R.id.btn_camera, 1340}, {R.id.btn_video, 1341}, {R.id.btn_more_button, 1346}};
        // Each button is tapped in two rounds, which checks that a notification button still works
        // after it has been used once.
        for (int round = 0; round < 2; round++) {
            for (int[] button : recordings) {
                tapNotification(button[0]);
                assertRecordingScreen(nextActivity(), button[1]);
            }
        }
        tapNotification(R.id.btn_gallery);
        Intent gallery = nextActivity();
        assertEquals(ActivityMain.class.getName(), gallery.getComponent().getClassName());
        assertFalse(gallery.getBooleanExtra("Settings", false));
        tapNotification(R.id.img__setting);
        assertTrue(nextActivity().getBooleanExtra("Settings", false));
        tapNotification(R.id.btn_go_live);
        assertEquals(LiveLoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        tapNotification(R.id.img_app_icon);
        assertEquals(ActivitySplash.class.getName(), nextActivity().getComponent().getClassName());

        // A second start, as the control settings make, replaces the bubble; closing leaves no window.
        controller.startCommand(0, 2);
        idle(100);
        tapNotification(R.id.btn_close);
        assertEquals(FloatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void screenshotHidesTheBubbleCapturesThenFlashesTheThumbnailAndOpensThePreview() throws Exception {
        start(null);
        command("take_screenshot");
        assertEquals(View.GONE, service.floatView.getVisibility());
        assertNotNull(service.mediaProjection);
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        // The capture has started once a virtual display of that name exists. Creating it may
        // happen off the main thread, hence waitFor.
        waitFor(() -> Arrays.stream(displays.getDisplays()).anyMatch(d -> "screen_capture".equals(d.getName())));

        // Robolectric's images have no pixel planes, so the recorder saves nothing here: a saved
        // screenshot is handed on as the recorder hands it on.
        File shot = new File(app.getExternalFilesDir(null) + Helper.screenshotsDirName, "shot.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // false and the path are what the recorder passes on for a saved shot. The preview overlay
        // shows a thumbnail 80 wide for this 100 by 200 image, and the bubble returns.
        service.onScreenshotSaved(false, shot.getPath());
        assertTrue(overlays().contains(service.previewView));
        assertEquals(80, service.previewView.findViewById(R.id.iv_thumb).getLayoutParams().width);
        assertEquals(View.VISIBLE, service.floatView.getVisibility());
        // After a second the preview is gone, and the screenshot operation has opened the main
        // screen.
        idle(1000);
        assertFalse(overlays().contains(service.previewView));
        assertEquals("take_screenshot", nextActivity().getStringExtra(OPERATION));
    }

    @Test
    public void audioFromMoreRecordsWithATimerAndStopsWithAToast() {
        PreferenceHelper.getInstance().setExampleListCountDown("0");
        shadowOf(app).grantPermissions(STORAGE);
        start(null);
        ActivityRecording more = recordingScreen(1346);
        idle(10);
        ((CustomDialogActionMore) more.getSupportFragmentManager().findFragmentByTag("CustomDialogActionMore")).audioImage.performClick();
        // Request code 104 is the microphone permission request that the dialog's audio button
        // makes; granting it starts audio recording.
        answer(more, 104, Manifest.permission.RECORD_AUDIO);
        ShadowMediaRecorder microphone = Shadow.extract(service.audioRecorder.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, microphone.getState());
        assertTrue(overlays().contains(service.timerView));
        // Audio recording hides the pause option and uses its own notification layout.
        assertEquals(View.GONE, service.recordBubble.findViewById(R.id.img_option).getVisibility());
        assertEquals(R.layout.notification_layout_audio, notification().getLayoutId());
        tapNotification(R.id.img_stop_audio);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, microphone.getState());
        assertEquals(R.layout.notification_layout_expanded, notification().getLayoutId());

        // The same audio recording started from the command bus. This time it is stopped from the
        // bubble, which ends with a toast rather than going through the notification.
        command("start_audio_recording");
        microphone = Shadow.extract(service.audioRecorder.mediaRecorder);
        service.stopBubble.performClick();
        idle(50);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, microphone.getState());
        assertEquals(app.getString(R.string.audio_recording_completed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle)).getText().toString());
        Intent main = nextActivity();
        assertEquals("start_audio_recording", main.getStringExtra(OPERATION));
        // Cleared so that the null below means ActivityMain, given the audio operation, started
        // nothing itself.
        shadowOf(app).clearNextStartedActivities();
        assertNull(shadowOf(Robolectric.buildActivity(ActivityMain.class, main).setup().get()).getNextStartedActivity());
    }

    @Test
    public void pencilOverlayAndFaceCamWhileRecording() throws Exception {
        PreferenceHelper.getInstance().setExampleListCountDown("0");
        start(null);
        command(ACTION + "startrecording");
        recording();
        service.timerText.performClick();
        service.pencilBubble.performClick();
        // The drawing overlay is the newest window view; its pencil button toggles the seek bar,
        // and close removes it.
        View pencil = overlays().get(overlays().size() - 1);
        assertNotNull(pencil.findViewById(R.id.id_recording_drawing_view));
        pencil.findViewById(R.id.img_pencil).performClick();
        assertEquals(View.VISIBLE, pencil.findViewById(R.id.linear_seekbar).getVisibility());
        pencil.findViewById(R.id.img_pencil).performClick();
        assertEquals(View.GONE, pencil.findViewById(R.id.linear_seekbar).getVisibility());
        pencil.findViewById(R.id.img_close).performClick();
        assertFalse(overlays().contains(pencil));

        // Without the camera permission, the face-cam bubble sends the user to recording type
        // 1347, which asks for it under request code 106. Granting it opens the camera preview
        // window.
        service.interactiveBubble.performClick();
        Intent ask = nextActivity();
        assertRecordingScreen(ask, 1347);
        answer(Robolectric.buildActivity(ActivityRecording.class, ask).setup().get(), 106, Manifest.permission.CAMERA);
        assertTrue(overlays().contains(service.cameraPreview.textureView));
        service.interactiveBubble.performClick();
        assertNull(service.cameraPreview);

        // With the permission now held, the bubble opens the preview at once. The screen turning
        // off with lock-to-stop on removes the preview along with the recording.
        service.interactiveBubble.performClick();
        View faceCam = service.cameraPreview.textureView;
        PreferenceHelper.getInstance().setLockToStopRecording(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertNull(service.cameraPreview);
        assertFalse(overlays().contains(faceCam));
    }

    @Test
    public void pickedGameIsRecordedAndLaunched() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.racer";
        launcher.activityInfo.name = "com.example.racer.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.racer"), launcher);
        shadowOf(app).grantPermissions(STORAGE);
        start(null);
        ActivityRecording game = Robolectric.buildActivity(ActivityRecording.class, new Intent(app, ActivityRecording.class)
                .putExtra("main_floating_action_type", 1345).putExtra("extra_pakg_name", "com.example.racer")).setup().get();
        shadowOf(game).receiveResult(game.projectionManager.createScreenCaptureIntent(), Activity.RESULT_OK, consent);
        // Type 1345 with the package extra opens the game right after consent; the recording
        // follows the three-second countdown.
        assertEquals("com.example.racer", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
        idle(3100);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording().getState());
    }

    @Test
    public void liveControlsShareCameraAndStopAndTheNotificationStopsTheStream() {
        List<String> stopped = new ArrayList<>();
        start(null);
        // A live stream started through YoutubeAPI hides the bubble, switches to the live
        // notification and starts the circular menu service with the start-twitch-recording
        // operation. The callback records that the stream was told to stop.
        YoutubeAPI.getInstance().startTwitchEvent(app, () -> stopped.add("twitch"));
        idle(10);
        assertEquals(R.layout.notification_layout_youtube, notification().getLayoutId());
        assertEquals(View.GONE, service.floatView.getVisibility());
        Intent menu = shadowOf(app).getNextStartedService();
        assertEquals("start_twitch_recording", menu.getStringExtra("operation_code"));
        FloatingCircularMenuService twitch = Robolectric.buildService(FloatingCircularMenuService.class, menu).create().startCommand(0, 1).get();
        twitch.menuView.findViewById(R.id.img_live_share).performClick();
        idle(10);
        // From the live menu, share goes to recording type 7 for this stream and type 6 for the
        // YouTube one. The camera button goes to the permission screen (1347) until the camera is
        // granted.
        assertRecordingScreen(nextActivity(), 7);
        twitch.menuView.findViewById(R.id.img_live_camera).performClick();
        idle(10);
        assertRecordingScreen(nextActivity(), 1347);
        // The live notification's stop button runs the stream's stop callback, stops the menu
        // service, brings the bubble back and restores the idle notification.
        tapNotification(R.id.img_stop_audio);
        assertEquals(List.of("twitch"), stopped);
        assertEquals(FloatingCircularMenuService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, service.floatView.getVisibility());
        assertEquals(R.layout.notification_layout_expanded, notification().getLayoutId());

        command("start_youtube_recording");
        FloatingCircularMenuService youtube = Robolectric.buildService(FloatingCircularMenuService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        youtube.menuView.findViewById(R.id.img_live_share).performClick();
        idle(10);
        assertRecordingScreen(nextActivity(), 6);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        youtube.menuView.findViewById(R.id.img_live_camera).performClick();
        idle(10);
        assertTrue(overlays().contains(service.cameraPreview.textureView));
        youtube.menuView.findViewById(R.id.img_live_stop).performClick();
        idle(10);
        // The menu's own stop makes that service stop itself and closes the face cam, while the
        // service keeps its screen-off receiver.
        assertTrue(shadowOf(youtube).isStoppedBySelf());
        assertNull(service.cameraPreview);
        assertEquals(View.VISIBLE, service.floatView.getVisibility());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void controlSettingsPageShowsAndStoresTheBubbleSettings() {
        // With overlays denied, the page shows the disabled text and hides the countdown row until
        // the permission is granted.
        ShadowSettings.setCanDrawOverlays(false);
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        settings.viewPager.setCurrentItem(2);
        idle(10);
        FragmentControlSetting page = (FragmentControlSetting) settings.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentControlSetting).findFirst().get();
        assertEquals(app.getString(R.string.settings_diabled), page.overlayStatusText.getText().toString());
        assertEquals(View.GONE, page.countdownLayout.getVisibility());

        page.overlayPermissionLayout.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result is delivered after the grant, so the page re-reads the permission, switches
        // to enabled and starts FloatService.
        shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.settings_enabled), page.overlayStatusText.getText().toString());
        assertEquals(View.VISIBLE, page.countdownLayout.getVisibility());
        assertEquals(FloatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        page.countdownLayout.performClick();
        // Row 0 of the countdown list stores 0 and shows it as no countdown; row 4 of the
        // long-click list stores 4.
        choose(page, 0);
        assertEquals(0, PreferenceHelper.getInstance().getExampleListCountDown());
        assertEquals("No CountDown", page.countDownText.getText().toString());
        page.rootView.findViewById(R.id.linear_long_click_setting).performClick();
        choose(page, 4);
        assertEquals(4, PreferenceHelper.getInstance().getExampleListLongClick());
        page.recorderControlsSwitch.setChecked(true);
        assertTrue(PreferenceHelper.getInstance().isNotificationsBubbleRecordingHide());

        // The flag is stored before the dialog opens, so the switches must show the saved state:
        // shake on, lock off.
        PreferenceHelper.getInstance().setShakeToStopRecording(true);
        page.stopOptionsLayout.performClick();
        idle(10);
        CustomDialogStopOptions stopOptions = (CustomDialogStopOptions) page.getChildFragmentManager().findFragmentByTag("stop_option");
        assertTrue(stopOptions.shakeSwitch.isChecked());
        assertFalse(stopOptions.lockSwitch.isChecked());
    }

    private static void choose(FragmentControlSetting page, int row) {
        idle(10);
        CustomDialogSettingsList dialog = (CustomDialogSettingsList) page.getChildFragmentManager().findFragmentByTag("asd");
        // Clicks the row view that the adapter builds directly. Only a listener set on the row
        // itself reacts; a ListView item-click listener would not be called this way.
        dialog.listView.getAdapter().getView(row, null, dialog.listView).performClick();
        idle(10);
    }
}
