/*
 * Runs the floating screen-recorder bubble as a foreground service. It draws a draggable,
 * edge-snapping bubble and a six-button radial menu as overlay windows, and drives screenshot,
 * video, audio and live-stream sessions through helper recorders. Commands arrive as broadcasts:
 * operationReceiver stores the starting command in operation, then startCountDown or a direct call
 * reaches handleOperation, which starts the recorder and, for recordings, the timer and its
 * control bubbles from showFloatingControls. stopRecording, stopAudioRecording, cleanupViews and
 * stopLiveStream take those overlays down, null their fields and put the idle notification back.
 * All overlay work runs on the main thread through uiHandler and short postDelayed steps timed to
 * match the animations.
 */
package com.midarex.screenrecorder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityExplainerVideo;
import com.midarex.screenrecorder.activity.ActivityMain;
import com.midarex.screenrecorder.activity.ActivityRecording;
import com.midarex.screenrecorder.activity.ActivitySplash;
import com.midarex.screenrecorder.activity.LiveLoginActivity;
import com.midarex.screenrecorder.api.YoutubeAPI;
import com.midarex.screenrecorder.helper.BrushToolRecorder;
import com.midarex.screenrecorder.helper.CameraPreviewRecorder;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.helper.PermissionUtils;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.helper.ScreenShotRecorder;
import com.midarex.screenrecorder.media.AudioRecorder;
import com.midarex.screenrecorder.media.VideoRecorder;
import com.midarex.screenrecorder.media.VideoRecorderTwitch;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchFinalModel;
import com.midarex.screenrecorder.receiver.BroadcastReceiverPauseRecord;
import com.midarex.screenrecorder.receiver.BroadcastReceiverResumeRecord;
import com.midarex.screenrecorder.receiver.BroadcastReceiverStopAudioRecord;
import com.midarex.screenrecorder.receiver.BroadcastReceiverStopBubble;
import com.midarex.screenrecorder.receiver.BroadcastReceiverStopLiveRecording;
import com.midarex.screenrecorder.receiver.BroadcastReceiverStopRecord;
import com.midarex.screenrecorder.receiver.NotificationActionBroadcastReceiver;
import com.midarex.screenrecorder.view.PulsatorLayout;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.view.ezcam.EZCam;
import com.midarex.screenrecorder.view.ezcam.EZCamCallback;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener;

/**
 * Implements the recorder and view callback interfaces itself so each helper can report straight
 * back to the service; most of those callbacks are empty here, while the screenshot ones restore
 * the bubble and open the main screen.
 */
public class FloatService extends Service implements View.OnClickListener, EZCamCallback, View.OnLongClickListener, ScreenShotRecorder.ScreenshotCallbackListener, FloatingViewListener, VideoRecorder.VideoRecordingCallback, VideoRecorderTwitch.TwitchRecordingCallback, AudioRecorder.AudioCallbackListener {

    /**
     * Maps a Surface rotation constant to a degree value a quarter turn away from it, for example
     * ROTATION_90 to 0 and ROTATION_0 to 90; the static block fills it once when the class loads.
     */
    public static final SparseIntArray rotationMap = new SparseIntArray();

    static {
        rotationMap.append(Surface.ROTATION_0, 90);
        rotationMap.append(Surface.ROTATION_90, 0);
        rotationMap.append(Surface.ROTATION_180, 270);
        rotationMap.append(Surface.ROTATION_270, 180);
    }

    /**
     * Action of the intents MyReceiver listens for. onStartCommand registers it, and from API 33
     * it is not exported, so only this app's broadcasts reach it.
     */
    public static String broadcastAction = "MYBROADCAST";

    /**
     * Filled from the serializable extra of a start_twitch_recording command.
     */
    public LiveTwitchFinalModel liveStreamModel;
    /**
     * 0 while the radial menu is closed and 1 while it is open. toggleBubbleMenu flips it, and
     * onStartCommand may preset 1 so that the next toggle takes the closing path.
     */
    public int overlayState = 0;
    public ImageView bubbleIcon;
    public View closeView;
    public TextView countDownText;
    /**
     * Number still to show in the count-down overlay. The fade-out listener lowers it until it
     * reaches 1, then starts the operation.
     */
    public int countDownValue;
    public View countDownView;
    public Animation blinkAnimation;
    public Animation scaleUpAnimation;
    public Animation fadeOutAnimation;
    public Animation slideDownAnimation;
    /**
     * Window placement of the bubble. Its x and y are saved to preferences as posX and posY
     * whenever the bubble snaps to an edge, and showFloatingControls reuses this same object for
     * the timer.
     */
    public WindowManager.LayoutParams floatParams;
    public WindowManager.LayoutParams closeParams;
    public WindowManager.LayoutParams countDownParams;
    /**
     * Screen-capture result data and code from the start command. takeScreenshot and
     * startVideoRecording need both, and resultCode is -1 when the extra is absent.
     */
    public Intent projectionIntent;
    public int resultCode;
    public OrientationEventListener orientationListener;
    public int buttonWidth;
    public int buttonHeight;
    public int radius;
    /**
     * Handler on a background looper thread started in onStartCommand. It is assigned from inside
     * that thread, so it stays null until the thread has run.
     */
    public Handler serviceHandler;
    public ImageView screenshotImage;
    public TextView infoText, labelTextA, labelTextB, labelTextC;
    public MediaProjection mediaProjection;
    public View blurOverlay;
    public View previewView;
    public TextureView textureView;
    public ImageView blurredIcon;
    public CameraPreviewRecorder cameraPreview;
    public VideoRecorder videoRecorder;
    /**
     * Holds whatever getOverlayWindowType returned last.
     */
    public int windowTypeValue;
    /**
     * The last starting command received. handleOperation, the stop bubble, stopLiveStream and the
     * activity intents branch on it or pass it on.
     */
    public String operation;
    public static final java.util.List<String> STARTING_OPERATIONS = java.util.Arrays.asList(
            "com.orpheusdroid.screenrecorder.services.action.startrecording", "take_screenshot",
            "start_interactive_video", "start_expaliner_video", "start_audio_recording",
            "start_youtube_recording", "start_twitch_recording");
    /**
     * Safe area around a display cutout, taken from the start intent and passed unchanged to
     * FloatingCircularMenuService.
     */
    public Rect cutoutSafeArea;
    public WindowManager windowManager;
    /**
     * Six menu buttons and their target points on a circle, rebuilt together by createPulsators.
     * Index i here matches index i in bubblePositions and in both delay arrays.
     */
    public PulsatorLayout[] pulsators;
    public Point[] bubblePositions;
    public Point displaySize = new Point();
    public TextView hintText;
    /**
     * Point the menu buttons fly out from and back to: the copied bubble icon's position plus 50
     * px, set when the menu opens.
     */
    public int bubbleCenterX = 0;
    public int bubbleCenterY = 0;
    /**
     * Start delays in ms for each button's fly-out and fly-back. With 200 ms flights the last
     * button lands 250 ms after the first starts, which the 250 ms close delay and the 490 ms
     * click lock both cover.
     */
    public int[] expandDelays = {20, 30, 40, 10, 0, 50};
    public int[] collapseDelays = {20, 10, 0, 30, 40, 50};
    /**
     * Set by a drag or an accepted long press, so the next onClick only clears it instead of
     * toggling the menu.
     */
    public boolean skipClick;
    /**
     * Created with the service on the main thread. Any message it gets stops the recording, and
     * stopRecording clears its queue so an earlier time limit can't fire later.
     */
    public final Handler timeLimitHandler = new HandlerToStopRecordingOnTimeLimit();
    /**
     * False while menu animations run, so taps on the bubble or on the dimmed overlay are ignored
     * until the animations settle.
     */
    public boolean clickEnabled = true;
    /**
     * True when the timer group was last dragged into the right half of the screen. It decides
     * which edge the timer snaps to and which way the control bubbles spread.
     */
    public boolean onRightSide;
    /**
     * True while the four control bubbles are spread beside the timer. The timer is shrunk and
     * draggable only while this is false.
     */
    public boolean controlsExpanded;
    public boolean paused;
    /**
     * Time shown by the timer in ms. Each tick adds 1000, and it goes back to 0 whenever the
     * controls are shown.
     */
    public int timerMillis;
    public boolean showTouches;
    public View backView;
    public View timerView;
    public View recordBubble;
    public View stopBubble;
    public View interactiveBubble;
    public View pencilBubble;
    public int floatingMode;
    public TextView timerText;
    public WindowManager.LayoutParams timerParams;
    public WindowManager.LayoutParams backParams;
    public WindowManager.LayoutParams recordBubbleParams;
    public WindowManager.LayoutParams stopBubbleParams;
    public WindowManager.LayoutParams interactiveBubbleParams;
    public WindowManager.LayoutParams pencilBubbleParams;
    /**
     * Wall-clock time when recording was last resumed. pauseRecording adds the span from it to now
     * into pausedDuration; for example, resumed at 10 000 and paused at 25 000 adds 15 000.
     */
    public long recordingStartTime;
    public long pausedDuration = 0L;
    public AudioRecorder audioRecorder;

    public SensorManager sensorManager;
    /**
     * Shake detector state: smoothedShake is a decaying sum of changes in acceleration magnitude,
     * currentAcceleration is the latest magnitude and gravityBaseline is the one before it.
     */
    public float smoothedShake;
    public float currentAcceleration;
    public float gravityBaseline;
    /**
     * Display size, refreshed before each timer snap. Its half width splits left from right in
     * updateViewPositions.
     */
    public final Point screenBounds = new Point();
    /**
     * Timer position and raw finger position at ACTION_DOWN. A drag moves the controls to
     * viewStartPosition plus the finger's offset from touchDownPoint.
     */
    public final Point viewStartPosition = new Point();
    public final PointF touchDownPoint = new PointF();
    public View floatView;
    /**
     * Created with the service on the main thread. It runs the bubble-shrink, timer-shrink and
     * tick runnables, so each can be cancelled by reference.
     */
    public Handler uiHandler = new Handler();
    /**
     * Latest device angle from the orientation listener, plus a flag raised when the angle crosses
     * between the portrait and landscape bands; stopRecording clears the flag.
     */
    public int lastOrientation;
    public int orientation;
    public boolean orientationPending;
    /**
     * When true, long presses on the bubble do nothing but are still consumed.
     */
    public boolean longClickBlocked;
    public EZCam ezCam;
    /**
     * Registered at most once, on the first onStartCommand, because start commands can repeat.
     */
    private MyReceiver myReceiver;

    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only screen-off is acted on. It is relayed as a RunningServiceCheck broadcast with
            // no operation and ShowFloating false, and operationReceiver's last branch turns that
            // into stopRecording when the lock-to-stop preference is on.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                try {
                    Intent serviceIntent = new Intent("RunningServiceCheck");
                    serviceIntent.putExtra("ShowFloating", false);
                    context.sendBroadcast(serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public BroadcastReceiver operationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String operation = intent.getStringExtra("recording_operation");
                // Only a command that starts something becomes the running operation: stop,
                // pause, resume, show/hide and the screen-off ping must not replace it.
                if (STARTING_OPERATIONS.contains(String.valueOf(operation).toLowerCase())) {
                    FloatService.this.operation = operation;
                }
                // A missing or empty command skips every branch below, and only the ShowFloating
                // flag is checked.
                if (!TextUtils.isEmpty(operation)) {

                    // Plain recording: keep the projection data for startVideoRecording, hide the
                    // bubble, optionally bring the chosen target app forward, switch to the
                    // recording notification, then run the count-down before handleOperation.
                    if (operation.equalsIgnoreCase("com.orpheusdroid.screenrecorder.services.action.startrecording")) {
                        // The projection data intent travels under the strImagePath key.
                        projectionIntent = intent.getParcelableExtra("strImagePath");
                        resultCode = intent.getIntExtra("result", -1);

                        if (floatView != null)
                            floatView.setVisibility(View.GONE);

                        // A failure to launch the target app is only logged, and recording still
                        // goes ahead.
                        if (PreferenceHelper.getInstance().isEnableTargetApp()) {
                            try {
                                Helper.launchApp(PreferenceHelper.getInstance().getTargetApp(), FloatService.this);
                            } catch (Exception e) {
                                LogHelper.logError("exception", " exception while launch app : " + e.toString());
                            }
                        }

                        showNotification(1);
                        startCountDown();
                    } else if (operation.equalsIgnoreCase("take_screenshot")) {

                        // Screenshots skip the count-down and the notification change: the bubble
                        // is hidden and capture starts at once.
                        projectionIntent = intent.getParcelableExtra("strImagePath");
                        resultCode = intent.getIntExtra("result", -1);
                        if (floatView != null)
                            floatView.setVisibility(View.GONE);
                        handleOperation();

                    } else if (operation.equalsIgnoreCase("start_interactive_video")) {

                        // Interactive video follows the plain recording path here; handleOperation
                        // then also opens the camera preview.
                        projectionIntent = intent.getParcelableExtra("strImagePath");
                        resultCode = intent.getIntExtra("result", -1);
                        if (floatView != null)
                            floatView.setVisibility(View.GONE);
                        showNotification(1);

                        startCountDown();
                    } else if (operation.equalsIgnoreCase("start_expaliner_video")) {

                        // Same path as a plain recording; handleOperation then also opens
                        // ActivityExplainerVideo.
                        projectionIntent = intent.getParcelableExtra("strImagePath");
                        resultCode = intent.getIntExtra("result", -1);

                        if (floatView != null)
                            floatView.setVisibility(View.GONE);

                        showNotification(1);
                        startCountDown();
                    } else if (operation.equalsIgnoreCase("start_audio_recording")) {
                        // Audio needs no projection data, so none is read. Status 3 shows the
                        // stop-audio notification.
                        showNotification(3);
                        startCountDown();
                    } else if (operation.equalsIgnoreCase("start_youtube_recording")) {
                        LogHelper.logError(" check stream", " in float srevice receiver : ");

                        // YouTube streaming reads no projection data. It dismisses system dialogs
                        // and goes straight to handleOperation, which hands over to the circular
                        // menu service.
                        sendCloseSystemDialogs();
                        handleOperation();

                    } else if (operation.equalsIgnoreCase("start_twitch_recording")) {

                        // Twitch carries its projection data and, cast from a Serializable extra,
                        // its stream details.
                        projectionIntent = intent.getParcelableExtra("strImagePath");

                        resultCode = intent.getIntExtra("result", -1);

                        liveStreamModel = (LiveTwitchFinalModel) intent.getSerializableExtra("live_vid_stream_url");

                        sendCloseSystemDialogs();
                        handleOperation();

                    } else if (operation.equalsIgnoreCase("stop_youtube_from_notification")) {
                        // Stop from the live notification: end the stream, then go back to the
                        // idle notification.
                        stopLiveStream();
                        showNotification(0);

                    } else if (operation.equalsIgnoreCase("com.orpheusdroid.screenrecorder.services.action.stoprecording")) {
                        // This command and the ones after it leave operation untouched, so the
                        // stop logic still knows which kind of session is running.
                        stopRecording();

                    } else if (operation.equalsIgnoreCase("com.orpheusdroid.screenrecorder.services.action.pauserecording")) {
                        pauseRecording();

                    } else if (operation.equalsIgnoreCase("com.orpheusdroid.screenrecorder.services.action.resumerecording")) {
                        resumeRecording();

                    } else if (operation.equalsIgnoreCase("com.orpheusdroid.screenrecorder.services.action.stopaudiorecord")) {
                        stopAudioRecording();

                    } else if (operation.equalsIgnoreCase("camera_permission_granted")) {
                        // Arrives once camera permission has been granted, so the preview that
                        // needed it opens now.
                        toggleCameraPreview();

                    } else if (operation.equalsIgnoreCase("hide_floatview")) {

                        // Hide and show act only on a bubble that is already in a window;
                        // INVISIBLE keeps its space in the layout.
                        if (floatView != null) {
                            if (floatView.isAttachedToWindow())
                                floatView.setVisibility(View.INVISIBLE);
                        }

                    } else if (operation.equalsIgnoreCase("show_floatview")) {

                        if (floatView != null) {
                            if (floatView.isAttachedToWindow())
                                floatView.setVisibility(View.VISIBLE);
                        }

                    }
                } else if (!intent.getBooleanExtra("ShowFloating", false)) {
                    // Reached by the screen-off relay: the recording stops only if the
                    // lock-to-stop preference is on.
                    if (PreferenceHelper.getInstance().isLockToStopRecording()) {
                        stopRecording();
                    }
                }
            }
        }
    };

    /**
     * Asks the system to dismiss open system dialogs, such as the expanded notification shade, so
     * they are out of the way of the capture or activity that follows.
     */
    public void sendCloseSystemDialogs() {

        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(closeDialog);
    }


    /**
     * Shrinks the idle bubble to 70% and fades its icon to half opacity. The pivot sits on the
     * edge the bubble hugs: x 0 on the left half, and 94% of the width on the right. For example,
     * a 144 px bubble on the right pivots at 144 − 8 = 136 px, so it shrinks toward the screen
     * edge.
     */
    public Runnable hideBubbleRunnable = new Runnable() {
        @Override
        public void run() {

            // With a 1080 px display and a 144 px bubble, the split point is (1080 − 144) / 2 =
            // 468.
            if (floatParams.x < (windowManager.getDefaultDisplay().getWidth() - floatView.getWidth()) / 2) {
                floatView.setPivotX(0);
            } else {
                floatView.setPivotX(floatView.getWidth() - (int) (floatView.getWidth() * 0.06));
            }

            floatView.animate().scaleX(0.7f).scaleY(0.7f).setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    bubbleIcon.setAlpha(0.5f);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();

        }
    };

    /**
     * Opens or closes the radial menu depending on overlayState. Opening puts a dimmed full-screen
     * overlay on top, swaps the real bubble for a copy drawn in that overlay at the same spot, and
     * flies six buttons out from it. Closing reverses this, re-adds the real bubble and snaps it
     * to an edge. Clicks are locked while each animation runs.
     */
    public void toggleBubbleMenu() {

        if (overlayState == 0) {

            WindowManager.LayoutParams params;

            // Full-screen and not focusable: it catches taps (its click listener closes the menu)
            // while key input still goes to the app below.
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

            params.x = 0;
            params.y = 0;

            int x = floatParams.x;
            int y = floatParams.y;

            // The copy stands exactly where the real bubble was, so removing the real one next is
            // not noticed.
            blurredIcon.setX(x);
            blurredIcon.setY(y);

            blurOverlay.setBackgroundColor(Color.parseColor("#AA000000"));

            try {
                // The overlay is added before the real bubble is removed. Each step has its own
                // try, so a failure in one still lets the other run.
                windowManager.addView(blurOverlay, params);
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            try {
                windowManager.removeViewImmediate(floatView);

            } catch (Exception ex) {
                ex.printStackTrace();

            }

            blurredIcon.setVisibility(View.VISIBLE);

            // The 50 px offset starts the flight near the icon's middle, where the buttons begin
            // at a tiny size.
            bubbleCenterX = (int) blurredIcon.getX() + 50;
            bubbleCenterY = (int) blurredIcon.getY() + 50;


            for (RelativeLayout pulsator : pulsators) {
                pulsator.setX(bubbleCenterX);
                pulsator.setY(bubbleCenterY);
                pulsator.setVisibility(View.VISIBLE);
            }

            // A hint from an earlier opening is removed first, so the layout holds at most one.
            if (hintText != null) {
                RelativeLayout lay = blurOverlay.findViewById(R.id.floating_lay);
                lay.removeView(hintText);
            }
            // The first button's pulse stops here and restarts only when the hint is shown.
            pulsators[0].hidePulse();
            for (int i = 0; i < pulsators.length; i++) {
                animatePulsatorIn(pulsators[i], i);
            }

            // Stays locked until the 490 ms runnable; by then the slowest button (50 ms delay plus
            // a 200 ms flight) has landed.
            clickEnabled = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickEnabled = true;

                    SharedPreferences pref = getSharedPreferences("MidaRex", MODE_PRIVATE);
                    // The hint appears only when the first_time key already exists with value
                    // false; it is then set to true, so it appears once. If the key is absent, no
                    // hint is shown.
                    if (pref.contains("first_time") && !pref.getBoolean("first_time", false)) {
                        pulsators[0].getX();
                        int firstBubbleY = (int) pulsators[0].getY();

                        hintText = new TextView(FloatService.this);
                        hintText.setText(R.string.tap_start_recording);
                        hintText.setTextColor(Color.WHITE);
                        hintText.setPadding(5, 5, 5, 5);
                        hintText.setBackgroundColor(Color.parseColor("#20000000"));
                        hintText.setX(0);
                        hintText.setGravity(Gravity.CENTER);

                        // Placed 140 px above the first button's top edge, spanning the layout
                        // width with centered text.
                        hintText.setY(firstBubbleY - 140);

                        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        hintParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        RelativeLayout lay = blurOverlay.findViewById(R.id.floating_lay);
                        lay.addView(hintText, hintParams);
                        pulsators[0].startPulse();
                        pref.edit().putBoolean("first_time", true).apply();
                        return;
                    }
                    pulsators[0].hidePulse();

                }

            }, 490);

            overlayState = 1;
        } else {
            // Closing: the buttons fly back using collapseDelays, the copy hides and the real
            // bubble returns at once at its saved params. The overlay stays for 250 ms until the
            // flight ends.
            for (int i = 0; i < pulsators.length; i++) {
                animatePulsatorOut(pulsators[i], i);
            }
            overlayState = 0;
            clickEnabled = false;
            blurredIcon.setVisibility(View.INVISIBLE);
            try {
                windowManager.addView(floatView, floatParams);

            } catch (Exception ex) {
                ex.printStackTrace();

            }

            // 250 ms matches the latest button's 50 ms delay plus its 200 ms flight.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {


                        // Any pending shrink is dropped so the snap below starts at full size; a
                        // new shrink is posted when the snap ends.
                        uiHandler.removeCallbacks(hideBubbleRunnable);

                        try {
                            windowManager.removeViewImmediate(blurOverlay);
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }


                        // Snaps to the nearer side. For example, with width 1080 and bubble 144, x
                        // 300 goes to 0 and x 700 goes to 936.
                        int start = windowManager.getDefaultDisplay().getWidth();
                        int end = 0;
                        if (floatParams.x < (start - floatView.getWidth()) / 2) {
                            end = 0;
                        } else {
                            end = start - floatView.getWidth();
                        }

                        ValueAnimator animator = ValueAnimator.ofInt(floatParams.x, end);
                        int finalEnd = end;
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {

                                floatParams.x = (Integer) animation.getAnimatedValue();
                                try {

                                    // The view can leave its window mid-animation (the menu
                                    // reopening, or a stop), so updates are skipped while it is
                                    // detached.
                                    if (floatView.isAttachedToWindow())
                                        windowManager.updateViewLayout(floatView, floatParams);

                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }


                        });


                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {


                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                uiHandler.postDelayed(hideBubbleRunnable, 1500);

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        animator.setDuration(280 + 90);
                        animator.start();

                        // The final edge x is stored, not an animated one, so the next start
                        // restores the snapped position.
                        SharedPreferences mPrefs = getSharedPreferences("MidaRex", MODE_PRIVATE);
                        if (mPrefs != null) {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putInt("posX", finalEnd).putInt("posY", floatParams.y).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    clickEnabled = true;


                }

            }, 250);
        }
    }

    /**
     * Converts dp to px using the display's horizontal dpi over the 160 baseline; at 320 xdpi, 52
     * dp becomes 104 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Gives a point on a circle of the given radius: x = r·cos and y = −r·sin, where y is negated
     * because screen y grows downward. At 0° with r 100 this gives x 100. The double is truncated
     * toward zero.
     */
    public int calculateOffsetX(float degrees, int radius) {
        double angleInDegrees = degrees;
        double angleInRadians = Math.toRadians(angleInDegrees);
        Double offsetX = radius * Math.cos(angleInRadians);
        return offsetX.intValue();
    }

    /**
     * Same angle convention as calculateOffsetX; at 90° with radius 100 it gives −100, straight
     * up.
     */
    public int calculateOffsetY(float degrees, int radius) {
        double angleInDegrees = degrees;
        double angleInRadians = Math.toRadians(angleInDegrees);
        Double offsetY = -1 * radius * Math.sin(angleInRadians);
        return offsetY.intValue();
    }

    /**
     * Handles every start of the service. With overlay permission it rebuilds the bubble, the
     * count-down params, the close view and the radial menu, then wires the bubble's drag, snap,
     * click and long-press handling. It then adds the bubble at the left middle of the screen and
     * restores its saved position 20 ms later. Without permission no views are built.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (myReceiver == null) {
            myReceiver = new MyReceiver();
            registerAppReceiver(myReceiver, new IntentFilter(broadcastAction));
        }
        // Kept only when the extra holds a non-null Rect, so a later start without it keeps the
        // earlier area.
        if (intent != null && intent.hasExtra("cutout_safe_area") && intent.getParcelableExtra("cutout_safe_area") != null) {
            cutoutSafeArea = intent.getParcelableExtra("cutout_safe_area");
        }
        SharedPreferences mPrefs = getSharedPreferences("MidaRex", MODE_PRIVATE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (Helper.canDrawOverlays(this)) {
            // A later start replaces the bubble, so the one already on screen goes first.
            if (floatView != null && floatView.isAttachedToWindow())
                windowManager.removeView(floatView);
            floatView = LayoutInflater.from(this).inflate(R.layout.floating_layout_main, null);


            // A 52 dp square. The TOP|RIGHT gravity set here is replaced with TOP|LEFT further
            // down, before the bubble is added.
            floatParams = new WindowManager.LayoutParams(
                    dpToPx(52),
                    dpToPx(52),
                    getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            floatParams.gravity = Gravity.TOP | Gravity.RIGHT;
            floatParams.x = 0;
            floatParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            try {
                if (floatView.getParent() != null)
                    windowManager.addView(floatView, floatParams);
                // Runs after this method returns, so the saved posX and posY override the x 10 and
                // mid-height set further down; the add further down has already happened by then.
                uiHandler.postDelayed(() -> {
                    floatParams.x = mPrefs.getInt("posX", 0);
                    floatParams.y = mPrefs.getInt("posY", windowManager.getDefaultDisplay().getHeight() / 2 - 50);
                    if (floatView.isAttachedToWindow())
                        windowManager.updateViewLayout(floatView, floatParams);
                }, 20);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            // Inflated here, but onScreenshotSaved replaces it with the show_image layout before
            // anything is shown.
            previewView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_screenshot_layout, null);
            screenshotImage = previewView.findViewById(R.id.img_screenshot);

            previewView.setVisibility(View.VISIBLE);


            Thread thread = new Thread() {
                @Override
                public void run() {
                    Looper.prepare(); // Initialize looper in this thread
                    serviceHandler = new Handler();
                    Looper.loop(); // start processing looper messages
                }
            };
            thread.start();


            slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
            blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            // Centered window params for the count-down; startCountDown inflates the view itself
            // only when first needed.
            countDownParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            countDownParams.gravity = Gravity.CENTER;

            // The close target is added now but kept hidden.
            addCloseView();
            closeView.setVisibility(View.GONE);

            bubbleIcon = floatView.findViewById(R.id.img_float);
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            displaySize.set(width, height);
            // Dimension resources come back in px. buttonWidth is the full size the menu buttons
            // grow to, and buttonHeight sets the drag offset.
            buttonHeight = (int) getResources().getDimension(R.dimen.button_height); // in px
            buttonWidth = (int) getResources().getDimension(R.dimen.button_width); // in px

            radius = (int) getResources().getDimension(R.dimen.radius);
            blurOverlay = LayoutInflater.from(this).inflate(R.layout.floating_layout_blurr, null);

            blurredIcon = blurOverlay.findViewById(R.id.img_float);
            if (blurOverlay != null) {
                // Builds the six menu buttons into the overlay's layout, around the display
                // center.
                createPulsators(radius, 11, blurOverlay);
            }
            // A tap on the dimmed overlay goes through onClick and closes the menu.
            blurOverlay.setOnClickListener(this);
            bubbleIcon.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent mEvent) {

                    int eventAction = mEvent.getAction();

                    switch (eventAction) {

                        // A touch cancels any pending shrink and restores full size and opacity at
                        // once.
                        case MotionEvent.ACTION_DOWN:
                            uiHandler.removeCallbacks(hideBubbleRunnable);

                            bubbleIcon.setAlpha(1f);

                            floatView.setScaleX(1f);
                            floatView.setScaleY(1f);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            try {
                                // dragging the bubble should not open the menu on release
                                skipClick = true;

                                if (floatParams != null) {
                                    // Centers the bubble horizontally on the finger and places it
                                    // two button heights above it. For example, raw (500, 800)
                                    // with buttonHeight 100 gives x 450 and y 600.
                                    floatParams.x = ((int) mEvent.getRawX() - buttonHeight / 2);
                                    floatParams.y = ((int) mEvent.getRawY() - 2 * buttonHeight);

                                    try {
                                        if (floatView.isAttachedToWindow()) {
                                            windowManager.updateViewLayout(floatView, floatParams);

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;

                        // On release the bubble snaps to the nearer edge and its position is saved
                        // when the snap ends. A shrink is scheduled 1.5 s later, and the release
                        // is turned into a click that onClick may swallow.
                        case MotionEvent.ACTION_UP:
                            int start = windowManager.getDefaultDisplay().getWidth();
                            final int end = floatParams.x < (start - floatView.getWidth()) / 2 ? 0 : start - floatView.getWidth();

                            ValueAnimator animator = ValueAnimator.ofInt(floatParams.x, end);

                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {

                                    floatParams.x = (Integer) animation.getAnimatedValue();
                                    try {

                                        if (floatView.isAttachedToWindow())
                                            windowManager.updateViewLayout(floatView, floatParams);

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                }


                            });
                            animator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mPrefs.edit().putInt("posX", end).putInt("posY", floatParams.y).apply();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            animator.setDuration(280 + 90);
                            animator.start();

                            uiHandler.removeCallbacks(hideBubbleRunnable);
                            uiHandler.postDelayed(hideBubbleRunnable, 1500);

                            // Called directly because returning false leaves the gesture to the
                            // long-click detector. A drag or long press has set skipClick, so only
                            // a plain tap toggles the menu.
                            onClick(v);
                            break;


                    }
                    // Returning false leaves the event unconsumed, so the long-click listener
                    // still fires.
                    return false;

                }
            });
            // The preference chooses what a long press does: 0 nothing, 1 to 3 open
            // ActivityRecording through openActivityForType, 4 the main screen and 5 its settings.
            // A handled press sets skipClick so the release that follows doesn't open the menu,
            // and the listener always returns true.
            bubbleIcon.setOnLongClickListener(v -> {

                if (!longClickBlocked) {
                    int exampleListLongClick = PreferenceHelper.getInstance().getExampleListLongClick();

                    if (exampleListLongClick != 0) {
                        skipClick = true;
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // A 100 ms vibration confirms the long press.
                        vibrator.vibrate(100);

                        if (exampleListLongClick == 1) {
                            openActivityForType(1);

                        } else if (exampleListLongClick == 2) {
                            openActivityForType(2);
                        } else if (exampleListLongClick == 3) {
                            openActivityForType(1342);

                        } else if (exampleListLongClick == 4) {
                            Intent activityIntent = new Intent(FloatService.this, ActivityMain.class);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(activityIntent);
                        } else if (exampleListLongClick == 5) {
                            Intent activityIntent = new Intent(FloatService.this, ActivityMain.class);
                            activityIntent.putExtra("Settings", true);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(activityIntent);
                        }
                    }
                }
                return true;
            });


        }


        // Second pass: places the bubble at x 10, mid-height, with TOP|LEFT gravity. If the view
        // is already in a window, addView throws and the exception is caught, and the
        // updateViewLayout after it applies the new params instead.
        if (Helper.canDrawOverlays(this)) {


            if (floatParams == null) {
                floatParams = new WindowManager.LayoutParams(
                        dpToPx(52),
                        dpToPx(52),
                        getOverlayWindowType(),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
            }
            floatParams.gravity = Gravity.TOP | Gravity.LEFT;
            floatParams.x = 10;
            floatParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;


            try {
                windowManager.addView(floatView, floatParams);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                if (floatView.isAttachedToWindow()) {
                    windowManager.updateViewLayout(floatView, floatParams);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            clickEnabled = true;
            skipClick = false;
            // When the main activity's shared data exists, the menu toggles 500 ms later. A start
            // flagged started_from_other_apps presets overlayState to 1, so that toggle takes the
            // closing path.
            if (ActivityMain.sharedData != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (intent != null && intent.hasExtra("started_from_other_apps")) {
                            if (intent.getBooleanExtra("started_from_other_apps", false)) {
                                overlayState = 1;
                            }
                        }

                        toggleBubbleMenu();

                    }

                }, 500);


            }
        }

        return START_NOT_STICKY;
    }


    /**
     * Builds the recording controls. These are a timer that shares floatParams with the bubble,
     * four control bubbles (pause/resume, stop, camera, pen) stacked under it, and a back view. It
     * adds them as overlays, starts the tick and schedules the timer's shrink. The bubbles start
     * invisible and spread out only when the timer is tapped. Exceptions are caught and printed.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showFloatingControls() {
        try {

            timerMillis = 0;

            // Same object as floatParams, not a copy: dragging the timer moves floatParams too, so
            // stopRecording later shows the bubble where the timer was left.
            timerParams = floatParams;
            backParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            recordBubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            stopBubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            interactiveBubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            pencilBubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // All four bubbles start at the left edge, 50 px above mid-height; the timer's click
            // moves them out from the timer's position.
            recordBubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
            recordBubbleParams.x = 0;
            recordBubbleParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            stopBubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
            stopBubbleParams.x = 0;
            stopBubbleParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            interactiveBubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
            interactiveBubbleParams.x = 0;
            interactiveBubbleParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            pencilBubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
            pencilBubbleParams.x = 0;
            pencilBubbleParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;

            timerView = LayoutInflater.from(this).inflate(R.layout.floating_layout_timer, null);
            backView = LayoutInflater.from(this).inflate(R.layout.floating_layout_back, null);
            backView.setBackgroundColor(Color.TRANSPARENT);
            // A tap on the back view clears its background and toggles the controls through the
            // timer's click.
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backView.setBackgroundColor(Color.TRANSPARENT);
                    timerText.callOnClick();
                }
            });
            windowManager.getDefaultDisplay().getSize(screenBounds);
            timerText = timerView.findViewById(R.id.txt_timer);


            recordBubble = LayoutInflater.from(this).inflate(R.layout.floating_layout_recoring_bubble, null);
            ((ImageView) recordBubble.findViewById(R.id.img_option)).setImageResource(R.drawable.ic_pause_recorder_selector);

            // The icon's tag decides the action, not the paused field: Pause pauses and Resume
            // resumes, and those methods swap the tag. The timer click runs first, which collapses
            // the open controls.
            recordBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (timerText != null) {
                        timerText.callOnClick();
                    }

                    if (recordBubble != null) {
                        String value = (String) recordBubble.findViewById(R.id.img_option).getTag();
                        if (value.equalsIgnoreCase("Pause")) {
                            pauseRecording();

                        } else if (value.equalsIgnoreCase("Resume")) {
                            resumeRecording();

                        }
                    }
                }
            });

            recordBubble.findViewById(R.id.img_option).setTag("Pause");

            stopBubble = LayoutInflater.from(this).inflate(R.layout.floating_layout_recoring_bubble, null);
            ((ImageView) stopBubble.findViewById(R.id.img_option)).setImageResource(R.drawable.ic_stop_recorder_selector);

            // Live sessions end through stopLiveStream; everything else, including an empty
            // operation, ends through stopRecording.
            stopBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(operation)) {
                        if (operation.equalsIgnoreCase("start_youtube_recording") || operation.equalsIgnoreCase("start_twitch_recording")) {
                            stopLiveStream();
                        } else {
                            stopRecording();
                        }
                    } else {
                        stopRecording();

                    }
                }
            });
            interactiveBubble = LayoutInflater.from(this).inflate(R.layout.floating_layout_recoring_bubble, null);
            ((ImageView) interactiveBubble.findViewById(R.id.img_option)).setImageResource(R.drawable.ic_floating_interactive_selector);
            // Toggles the camera preview when camera permission is held; otherwise it opens the
            // permission screen through openActivityForType(5).
            interactiveBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasPermissions(FloatService.this, PermissionUtils.getCameraPermissions())) {

                        toggleCameraPreview();
                    } else {
                        openActivityForType(5);
                    }
                }
            });
            pencilBubble = LayoutInflater.from(this).inflate(R.layout.floating_layout_recoring_bubble, null);
            ((ImageView) pencilBubble.findViewById(R.id.img_option)).setImageResource(R.drawable.ic_pencil_selector);

            // Collapses the controls, then creates a BrushToolRecorder with the overlay window
            // manager; the instance is not kept.
            pencilBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (timerText != null) {
                        timerText.callOnClick();
                    }

                    new BrushToolRecorder(FloatService.this, windowManager);
                }
            });
            interactiveBubble.findViewById(R.id.img_option).setVisibility(View.VISIBLE);

            // Audio and YouTube sessions keep only the stop icon, and explainer video drops the
            // pen. Only the icons are hidden; every bubble window is still added.
            if (operation.equalsIgnoreCase("start_audio_recording") || operation.equalsIgnoreCase("start_youtube_recording")) {
                recordBubble.findViewById(R.id.img_option).setVisibility(View.GONE);
                interactiveBubble.findViewById(R.id.img_option).setVisibility(View.GONE);
                pencilBubble.findViewById(R.id.img_option).setVisibility(View.GONE);
            } else if (operation.equalsIgnoreCase("start_expaliner_video")) {
                pencilBubble.findViewById(R.id.img_option).setVisibility(View.GONE);
            }
            // DOWN restores full size and records the start points. Every other action, MOVE
            // included, starts a 300 ms snap of the timer to the edge chosen by onRightSide and,
            // while collapsed, reschedules the shrink. A MOVE while collapsed also drags all the
            // controls. Returning false lets the click listener fire on a tap.
            timerText.setOnTouchListener((v, event) -> {
                try {
                    int actionMasked = event.getActionMasked();
                    if (actionMasked != MotionEvent.ACTION_DOWN) {
                        if (actionMasked == MotionEvent.ACTION_MOVE && !controlsExpanded) {
                            // Example: down at raw (100, 500) with the timer at (0, 400), finger
                            // now at (160, 540); the controls move to (60, 440).
                            int deltaX = (int) (event.getRawX() - touchDownPoint.x);
                            int deltaY = (int) (event.getRawY() - touchDownPoint.y);
                            updateViewPositions(viewStartPosition.x + deltaX,
                                    viewStartPosition.y + deltaY);
                        }
                        windowManager.getDefaultDisplay().getSize(screenBounds);
                        // The right side snaps to display width minus timer width (for example
                        // 1080 − 200 = 880), and the left side snaps to 0.
                        ValueAnimator animator = ValueAnimator.ofInt(timerParams.x, onRightSide ? screenBounds.x - timerView.getWidth() : 0);
                        animator.setDuration(300);
                        animator.addUpdateListener(animation -> {
                            // The controls can be torn down while this runs, hence the null
                            // checks.
                            if (timerParams == null || timerView == null)
                                return;
                            timerParams.x = (int) animation.getAnimatedValue();
                            if (timerView.isAttachedToWindow())
                                windowManager.updateViewLayout(timerView, timerParams);
                        });
                        animator.start();
                        if (!controlsExpanded)
                            uiHandler.postDelayed(timerScaleRunnable, 600);
                    } else {
                        timerView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        if (timerParams != null) {
                            viewStartPosition.set(timerParams.x, timerParams.y);
                            touchDownPoint.set(event.getRawX(), event.getRawY());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            });

            // Expanded bubbles sit 150 dp to the side of the timer and spread over ±120 dp
            // vertically.
            int offsetX = dpToPx(150);
            int offsetY = dpToPx(120);
            timerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timerParams == null || recordBubbleParams == null) {
                        return;
                    }
                    float startX = timerParams.x;
                    float startY = timerParams.y;
                    if (!controlsExpanded) {
                        // spread the control bubbles out beside the timer
                        controlsExpanded = true;
                        uiHandler.removeCallbacks(timerScaleRunnable);
                        timerView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        // The bubbles go to the side away from the edge the timer hugs. With the
                        // timer at (0, 800) and offsetY 240 px, they land at y 560, 720, 880 and
                        // 1040.
                        float targetX = onRightSide ? startX - offsetX : startX + offsetX;
                        recordBubble.setVisibility(View.VISIBLE);
                        stopBubble.setVisibility(View.VISIBLE);
                        interactiveBubble.setVisibility(View.VISIBLE);
                        pencilBubble.setVisibility(View.VISIBLE);
                        animateViewsPosition(1, targetX, startY - offsetY, startX, startY);
                        animateViewsPosition(2, targetX, startY - offsetY / 3f, startX, startY);
                        animateViewsPosition(3, targetX, startY + offsetY / 3f, startX, startY);
                        animateViewsPosition(4, targetX, startY + offsetY, startX, startY);
                    } else {
                        // gather the control bubbles back under the timer
                        controlsExpanded = false;
                        // Each bubble flies from where it is now back onto the timer; the 100 ms
                        // hide matches the 100 ms flight.
                        animateViewsPosition(1, startX, startY, recordBubbleParams.x, recordBubbleParams.y);
                        animateViewsPosition(2, startX, startY, stopBubbleParams.x, stopBubbleParams.y);
                        animateViewsPosition(3, startX, startY, interactiveBubbleParams.x, interactiveBubbleParams.y);
                        animateViewsPosition(4, startX, startY, pencilBubbleParams.x, pencilBubbleParams.y);
                        uiHandler.postDelayed(() -> {
                            if (recordBubble != null)
                                recordBubble.setVisibility(View.INVISIBLE);
                            if (stopBubble != null)
                                stopBubble.setVisibility(View.INVISIBLE);
                            if (interactiveBubble != null)
                                interactiveBubble.setVisibility(View.INVISIBLE);
                            if (pencilBubble != null)
                                pencilBubble.setVisibility(View.INVISIBLE);
                        }, 100);
                        uiHandler.postDelayed(timerScaleRunnable, 600);
                    }
                }
            });
            try {
                windowManager.addView(backView, backParams);
                windowManager.addView(recordBubble, recordBubbleParams);
                windowManager.addView(stopBubble, stopBubbleParams);
                windowManager.addView(interactiveBubble, interactiveBubbleParams);
                windowManager.addView(pencilBubble, pencilBubbleParams);
                // The timer is added last, after the back view and the four bubbles.
                windowManager.addView(timerView, timerParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
            recordBubble.setVisibility(View.INVISIBLE);
            stopBubble.setVisibility(View.INVISIBLE);
            interactiveBubble.setVisibility(View.INVISIBLE);
            pencilBubble.setVisibility(View.INVISIBLE);
            // The tick restarts from 00:00. Any earlier tick is removed first so only one runs.
            timerMillis = 0;
            uiHandler.removeCallbacks(timerTicker);
            uiHandler.post(timerTicker);
            controlsExpanded = false;

            // controlsExpanded was just set to false, so the timer is scheduled to shrink 600 ms
            // after it appears.
            if (!controlsExpanded)
                uiHandler.postDelayed(timerScaleRunnable, 600);

            SharedPreferences preferences = getSharedPreferences("MidaRex", Context.MODE_PRIVATE);
            if (preferences.contains("first_screen1")) {
                preferences.getBoolean("first_screen1", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sorts the listener's angle into bands: portrait is 310–360, 0–60 and 130–240, and landscape
     * is 60–130 and 240–310. It raises orientationPending when lastOrientation lies in the other
     * band. The exact bounds 60, 130, 240 and 310, and the listener's −1 for a flat device, fall
     * in neither band and change nothing. For example, angle 90 is landscape, so a lastOrientation
     * of 20 raises the flag.
     */
    public void updateOrientation(int orientation) {

        this.orientation = orientation;
        if (textureView != null) {
            textureView.isAvailable();
        }
        if ((orientation > 310 && orientation < 360) || (orientation >= 0 && orientation < 60) || (orientation > 130 && orientation < 240)) {
            // portrait
            if (!orientationPending && ((lastOrientation > 240 && lastOrientation < 310) || (lastOrientation > 60 && lastOrientation < 130))) {
                orientationPending = true;
            }
        } else if ((orientation > 240 && orientation < 310) || (orientation > 60 && orientation < 130)) {
            // landscape
            if (!orientationPending && ((lastOrientation > 310 && lastOrientation < 360) || (lastOrientation >= 0 && lastOrientation < 60) || (lastOrientation > 130 && lastOrientation < 240))) {
                orientationPending = true;

            }
        }
    }


    /**
     * Shrinks the timer to 70% toward the edge it rests on, as hideBubbleRunnable does for the
     * bubble. It is skipped while the controls are open or after they were torn down.
     */
    public Runnable timerScaleRunnable = new Runnable() {
        @Override
        public void run() {
            if (controlsExpanded || timerParams == null)
                return;
            if (timerParams.x < (windowManager.getDefaultDisplay().getWidth() - timerView.getWidth()) / 2) {
                timerView.setPivotX(0);
            } else {
                timerView.setPivotX(timerView.getWidth() - (int) (timerView.getWidth() * 0.06));
            }

            timerView.animate().scaleX(0.7f).scaleY(0.7f).setDuration(400).start();

        }
    };
    /**
     * Shows mm:ss, then adds 1 s and reposts itself every second; 125 000 ms shows 02:05. Minutes
     * wrap at 60, so 3 600 000 ms shows 00:00.
     */
    public Runnable timerTicker = new Runnable() {
        @Override
        public void run() {
            timerText.setText(String.format("%02d:%02d", (timerMillis / 60000) % 60, (timerMillis / 1000) % 60));
            timerMillis += 1000;
            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Starts shake and orientation sensing, moves to the foreground with the idle notification at
     * once, and registers the command and screen receivers.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate() {
        super.onCreate();

        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            // The shake sum starts at 10, under the trigger of 12. Both magnitudes start at Earth
            // gravity, so the first delta is near zero.
            smoothedShake = 10;
            currentAcceleration = SensorManager.GRAVITY_EARTH;
            gravityBaseline = SensorManager.GRAVITY_EARTH;

            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

            // Status 0 is the idle notification with shortcut buttons, posted through
            // startForeground.
            showNotification(0);

            // Command channel: this app's RunningServiceCheck broadcasts carry
            // recording_operation.
            registerAppReceiver(operationReceiver, new IntentFilter("RunningServiceCheck"));


            ezCam = new EZCam(this);

            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            // Screen on and off are system broadcasts that only a receiver registered at run time
            // can get.
            registerReceiver(screenReceiver, filter);

            orientationListener = new OrientationEventListener(FloatService.this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    updateOrientation(orientation);
                }
            };

            // Enabled only when the device has a sensor that can report angles.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * From API 33 a run-time receiver must declare whether other apps may reach it; these are
     * marked not exported. Older versions take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Ignores clicks while an animation has them locked. A pending skipClick is used up instead of
     * toggling, so a drag or long press never also opens the menu.
     */
    @Override
    public void onClick(View v) {
        if (!clickEnabled)
            return;
        if (skipClick)
            skipClick = false;
        else {
            toggleBubbleMenu();
        }
    }

    /**
     * Refreshes the stored display size, closes an open menu, rebuilds the button ring for the new
     * size and passes the new orientation to a running video recorder.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            displaySize.set(width, height);
            // The menu is closed first because its button positions were computed for the old
            // size.
            if (overlayState != 0) {
                toggleBubbleMenu();
            }

            if (blurOverlay != null) {
                createPulsators(radius, 11, blurOverlay);
            }

        }
        if (videoRecorder != null)
            videoRecorder.setOrientation(newConfig.orientation);
    }

    /**
     * Stops sensing, removes the bubble and close windows, then unregisters the three receivers.
     * Only these two windows are removed here; the control overlays are handled by the stop
     * methods.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(shakeListener);
        LogHelper.logError(" onDestroy", " onDestroy is called : ");
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (floatView != null && floatView.isAttachedToWindow()) {
            windowManager.removeView(floatView);
        }
        if (closeView != null && closeView.isAttachedToWindow()) {
            windowManager.removeView(closeView);
        }
        try {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(operationReceiver);
            unregisterReceiver(myReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Called by ScreenShotRecorder with the saved file. With overlay permission it shows the image
     * at 80% of its pixel size over a full-screen overlay, fades it out over 400 ms after a 300 ms
     * wait and removes it. 200 ms later it opens the main screen with the operation, unless
     * skipOpen is set. Without permission it only does the delayed opening.
     */
    @Override
    public void onScreenshotSaved(boolean skipOpen, String filename) {

        LogHelper.logError(" preview ", " Screenshot listener : " + filename);
        if (Helper.canDrawOverlays(this)) {
            try {
                previewView = LayoutInflater.from(this).inflate(R.layout.show_image, null);
                ImageView iv_thumb = previewView.findViewById(R.id.iv_thumb);
                Bitmap myBitmap = BitmapFactory.decodeFile(filename);
                iv_thumb.setImageBitmap(myBitmap);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_thumb.getLayoutParams();
                // Uses 80% of the bitmap's pixel size, so 1080×2340 becomes 864×1872.
                // BitmapFactory returns null for an unreadable file; the size lookup then throws
                // into the catch below, and both the preview and the launch are skipped.
                params.width = (int) (myBitmap.getWidth() * 0.80f);
                params.height = (int) (myBitmap.getHeight() * 0.80f);

                windowManager.addView(previewView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        getOverlayWindowType(),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT));
                final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(400);
                anim.setStartOffset(300);

                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        if (Helper.canDrawOverlays(FloatService.this)) {
                            if (previewView != null && previewView.isAttachedToWindow()) {
                                windowManager.removeView(previewView);
                            }
                        }

                        // CLEAR_TOP with NEW_TASK reuses an existing main activity and drops the
                        // screens above it; the operation is passed along as recording_operation.
                        new Handler().postDelayed(() -> {
                            if (!skipOpen) {
                                sendCloseSystemDialogs();
                                Intent intent = new Intent(FloatService.this, ActivityMain.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("recording_operation", operation);
                                startActivity(intent);
                            }
                        }, 200);

                    }
                });

                iv_thumb.startAnimation(anim);
                // The bubble comes back right away unless skipOpen is set.
                if (!skipOpen) {
                    if (Helper.canDrawOverlays(this)) {
                        if (floatView != null)
                            floatView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Helper.canDrawOverlays(this)) {
                if (previewView != null && previewView.isAttachedToWindow()) {
                    windowManager.removeView(previewView);
                }
            }
            new Handler().postDelayed(() -> {
                if (!skipOpen) {
                    sendCloseSystemDialogs();
                    Intent intent = new Intent(FloatService.this, ActivityMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("recording_operation", operation);
                    startActivity(intent);
                }
            }, 200);
        }
    }

    /**
     * The projection is stopped and cleared, so the next takeScreenshot asks
     * MediaProjectionManager for a new one; the bubble hidden at capture start reappears.
     */
    @Override
    public void onScreenshotError(Exception e) {


        LogHelper.logError(" error ", " Screenshot listener : " + e.toString());

        if (mediaProjection != null)
            mediaProjection.stop();

        mediaProjection = null;

        if (Helper.canDrawOverlays(this)) {

            if (floatView != null)
                floatView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only isStopped false triggers the same cleanup as an error; true leaves the projection as it
     * is.
     */
    @Override
    public void onCaptureStopped(boolean isStopped) {
        LogHelper.logError(" capture ", " Screenshot listener : " + isStopped);

        if (!isStopped) {


            if (mediaProjection != null)
                mediaProjection.stop();

            mediaProjection = null;
            if (Helper.canDrawOverlays(this)) {
                if (floatView != null)
                    floatView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFinishFloatingView() {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoStopped() {
    }

    @Override
    public void onVideoError(Exception e) {

    }

    @Override
    public void onVideoPaused() {

    }

    @Override
    public void onImageAvailable(Image image) {
    }

    @Override
    public void onTouchFinished(boolean isFinishing, int x, int y) {
    }

    /**
     * TYPE_APPLICATION_OVERLAY is the overlay type apps must use from API 26; older versions use
     * TYPE_PHONE. The result is also kept in windowTypeValue.
     */
    public int getOverlayWindowType() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowTypeValue = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowTypeValue = WindowManager.LayoutParams.TYPE_PHONE;
        }

        return windowTypeValue;
    }

    /**
     * Reuses a projection kept from an earlier capture; otherwise it builds one from resultCode
     * and projectionIntent, which the start command must have set. The ScreenShotRecorder is given
     * this service as its listener and is not kept, so results come back through this class's
     * screenshot callback methods.
     */
    public final void takeScreenshot() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        if (mediaProjection == null)
            mediaProjection = manager.getMediaProjection(resultCode, projectionIntent);

        new ScreenShotRecorder(this, false, mediaProjection, this);
    }


    /**
     * Shows a count-down before handleOperation: each number scales up, then fades out, and the
     * fade-out listener shows the next one. The start value comes from preferences, and 0 or
     * missing overlay permission runs the operation at once. For example, a value of 3 shows 3, 2,
     * 1, then removes the view and starts.
     */
    public final void startCountDown() {
        countDownValue = PreferenceHelper.getInstance().getExampleListCountDown();

        if (countDownValue == 0 || !Helper.canDrawOverlays(this)) {
            handleOperation();
            return;
        }

        try {

            // The view and its text are inflated once and reused by later count-downs.
            if (countDownView == null) {
                countDownView = LayoutInflater.from(this).inflate(R.layout.floating_layout_count_down_timer, null);
            }
            windowManager.addView(countDownView, countDownParams);
            if (countDownText == null) {
                countDownText = countDownView.findViewById(R.id.txt_count_down);
            }
            countDownText.setText(String.valueOf(countDownValue));
            scaleUpAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
            fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_200);
            scaleUpAnimation.setAnimationListener(new AnimationScaleUpListener());
            fadeOutAnimation.setAnimationListener(new AnimationFadeOutListener());
            countDownText.startAnimation(scaleUpAnimation);
        } catch (Exception e) {
            // If the view can't be added (for instance because it is still attached from an
            // earlier count-down), the operation starts without a count-down.
            e.printStackTrace();
            handleOperation();
        }
    }

    /**
     * Pauses the recorder and switches the notification to resume/stop. It adds the elapsed time
     * to pausedDuration, turns the pause icon into play with tag Resume, blinks the timer and
     * stops its tick.
     */
    public final void pauseRecording() {
        if (videoRecorder != null)
            videoRecorder.pauseRecording();

        showNotification(2);
        pausedDuration += (System.currentTimeMillis() - recordingStartTime);
        // When showTouches is set, it broadcasts DISABLETOUCH. FLAG_INCLUDE_STOPPED_PACKAGES lets
        // the broadcast reach packages that are in the stopped state.
        if (showTouches) {
            Intent intent = new Intent();
            intent.setAction("com.orpheusdroid.screenrecorder.DISABLETOUCH");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(intent);
        }
        paused = true;
        if (recordBubble != null) {
            ((ImageView) recordBubble.findViewById(R.id.img_option)).setImageResource(R.drawable.play_recorder_selector);
            recordBubble.findViewById(R.id.img_option).setTag("Resume");
            AlphaAnimation blink = new AlphaAnimation(0.0f, 1.0f);
            blink.setDuration(450);
            blink.setStartOffset(20);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            // Fades 0→1 and back every 450 ms without end, until resumeRecording clears it.
            timerText.startAnimation(blink);
        }
        // If the tick were not removed, the timer would keep counting during the pause.
        uiHandler.removeCallbacks(timerTicker);
    }

    /**
     * Resumes the recorder, restores the pause notification and icon, restarts the tick after 10
     * ms, stops the blink and collapses the controls if they are open. recordingStartTime is reset
     * here, so the next pause measures only from this point.
     */
    public final void resumeRecording() {
        if (videoRecorder != null)
            videoRecorder.resumeRecording();
        showNotification(1);
        recordingStartTime = System.currentTimeMillis();
        // The SHOWTOUCH broadcast is sent only when showTouches is set.
        if (!paused || showTouches) {
            if (showTouches) {
                Intent intent = new Intent();
                intent.setAction("com.orpheusdroid.screenrecorder.SHOWTOUCH");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        }
        if (recordBubble != null) {
            ((ImageView) recordBubble.findViewById(R.id.img_option)).setImageResource(R.drawable.ic_pause_recorder_selector);
            recordBubble.findViewById(R.id.img_option).setTag("Pause");

            // The tick restarts only when the controls exist, and timerMillis continues from where
            // the pause left it.
            uiHandler.postDelayed(timerTicker, 10);
        }
        if (timerText != null)
            timerText.clearAnimation();
        if (timerText != null && controlsExpanded)
            timerText.callOnClick();
    }

    /**
     * Stops the audio recorder with a confirmation toast, returns to the idle notification and
     * shows the bubble again. It removes every control overlay, then nulls the views and params so
     * later stop calls and animations skip them.
     */
    public final void stopAudioRecording() {
        try {
            showNotification(0);
            if (audioRecorder != null) {
                audioRecorder.stopRecording();
                SweetToast.show(this, getString(R.string.audio_recording_completed));
            }


            if (floatView.isAttachedToWindow())
                windowManager.updateViewLayout(floatView, floatParams);

            if (floatView != null)
                floatView.setVisibility(View.VISIBLE);

            if (timerView != null)
                windowManager.removeView(timerView);
            if (recordBubble != null)
                windowManager.removeView(recordBubble);
            if (stopBubble != null)
                windowManager.removeView(stopBubble);
            if (interactiveBubble != null)
                windowManager.removeView(interactiveBubble);
            if (pencilBubble != null)
                windowManager.removeView(pencilBubble);
            if (backView != null)
                windowManager.removeView(backView);

            if (infoText != null)
                windowManager.removeView(infoText);
            if (labelTextA != null)
                windowManager.removeView(labelTextA);
            if (labelTextB != null)
                windowManager.removeView(labelTextB);
            if (labelTextC != null)
                windowManager.removeView(labelTextC);

            timerParams = null;
            infoText = null;
            labelTextA = null;
            labelTextB = null;
            labelTextC = null;

            recordBubbleParams = null;
            stopBubbleParams = null;
            interactiveBubbleParams = null;
            pencilBubbleParams = null;

            timerView = null;
            recordBubble = null;
            stopBubble = null;
            interactiveBubble = null;
            pencilBubble = null;

        } catch (Exception e) {
            LogHelper.logError(" exception ", " exception while stop audio : " + e.toString());
        }
    }

    /**
     * Ends a live session. It stops FloatingCircularMenuService, has YoutubeAPI stop the YouTube
     * or Twitch stream according to operation, removes the controls and closes the camera preview.
     * Any other operation only stops the menu service.
     */
    public final void stopLiveStream() {
        stopService(new Intent(this, FloatingCircularMenuService.class));
        if (operation.equalsIgnoreCase("start_youtube_recording")) {
            try {


                YoutubeAPI.getInstance().stopYoutubeStream();

                cleanupViews();

                stopCameraPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (operation.equalsIgnoreCase("start_twitch_recording")) {
            YoutubeAPI.getInstance().stopTwitchStream();

            cleanupViews();

            stopCameraPreview();
        }
    }

    /**
     * Stops everything a recording set up, in this order: the pending time limit, the camera, the
     * video recorder, then the overlays and the notification. Each overlay is removed only if it
     * is still attached, and then every control field is nulled. 40 ms later an audio session is
     * also stopped, and the main screen opens with the operation.
     */
    public void stopRecording() {
        // Cleared first, so a pending time-limit message can't call this method again after a
        // manual stop.
        timeLimitHandler.removeCallbacksAndMessages(null);
        stopCameraPreview();
        try {


            if (videoRecorder != null)
                videoRecorder.stopRecording();

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            orientationPending = false;

            sendCloseSystemDialogs();

            showNotification(0);

            // floatParams may have moved along with the timer, since they are the same object, so
            // the bubble reappears where the timer was.
            if (floatView != null && floatParams != null)
                if (floatView.isAttachedToWindow()) {
                    windowManager.updateViewLayout(floatView, floatParams);
                    floatView.setVisibility(View.VISIBLE);
                }

            if (timerView != null)
                if (timerView.isAttachedToWindow())
                    windowManager.removeView(timerView);
            if (recordBubble != null)
                if (recordBubble.isAttachedToWindow())
                    windowManager.removeView(recordBubble);
            if (stopBubble != null)
                if (stopBubble.isAttachedToWindow())
                    windowManager.removeView(stopBubble);
            if (interactiveBubble != null)
                if (interactiveBubble.isAttachedToWindow())
                    windowManager.removeView(interactiveBubble);
            if (pencilBubble != null)
                if (pencilBubble.isAttachedToWindow())
                    windowManager.removeView(pencilBubble);
            if (backView != null)
                if (backView.isAttachedToWindow())
                    windowManager.removeView(backView);

            if (infoText != null)
                if (infoText.isAttachedToWindow())
                    windowManager.removeView(infoText);
            if (labelTextA != null)
                if (labelTextA.isAttachedToWindow())
                    windowManager.removeView(labelTextA);
            if (labelTextB != null)
                if (labelTextB.isAttachedToWindow())
                    windowManager.removeView(labelTextB);
            if (labelTextC != null)
                if (labelTextC.isAttachedToWindow())
                    windowManager.removeView(labelTextC);


            timerParams = null;
            infoText = null;
            labelTextA = null;
            labelTextB = null;
            labelTextC = null;

            recordBubbleParams = null;
            stopBubbleParams = null;
            interactiveBubbleParams = null;
            pencilBubbleParams = null;

            timerView = null;
            recordBubble = null;
            stopBubble = null;
            interactiveBubble = null;
            pencilBubble = null;


            // By now the control fields are null, so stopAudioRecording only stops the recorder,
            // resets the notification and shows the bubble.
            new Handler().postDelayed(() -> {
                if (!TextUtils.isEmpty(operation) && operation.equalsIgnoreCase("start_audio_recording")) {
                    stopAudioRecording();
                }

                Intent intent = new Intent(this, ActivityMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("recording_operation", operation);
                startActivity(intent);
            }, 40);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Waits 100 ms off the main thread, then on the main thread arms the time limit and builds the
     * VideoRecorder with this service as its callback. The recorder is kept in videoRecorder for
     * pause, resume, stop and the shake check.
     */
    public final void startVideoRecording(Intent intent, int resultCode) {
        Single.timer(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Long aLong) {

                        if (PreferenceHelper.getInstance().isTimeLimitFlag()) {
                            if (PreferenceHelper.getInstance().getTimeLimit() > 0) {
                                // Converts seconds from preferences to ms; a 30 s limit posts the
                                // stop message 30 000 ms out. With the flag off, or a limit of 0
                                // or less, nothing is posted.
                                long maxScreenRecordTime = TimeUnit.SECONDS.toMillis(PreferenceHelper.getInstance().getTimeLimit());

                                Message m = new Message();
                                m.obj = "stop";
                                timeLimitHandler.sendMessageDelayed(m, maxScreenRecordTime);
                            }
                        }

                        // Before API 29 the internal-audio choice only adds a toast; both branches
                        // build the recorder the same way.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                && PreferenceHelper.getInstance().getAudioSource().equalsIgnoreCase("Internal audio (Android 10+)")) {
                            SweetToast.show(FloatService.this, "Internal Audio is only supported for Android Q Devices");
                            videoRecorder = new VideoRecorder(FloatService.this, intent, resultCode, FloatService.this);

                        } else
                            videoRecorder = new VideoRecorder(FloatService.this, intent, resultCode, FloatService.this);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }


    /**
     * Places six buttons on a circle of the given radius, centered on the display and shifted 100
     * px up, 60° apart. The angle argument is added in radians to each 2π/6 step. Each button
     * starts invisible, 20 px square, at (0, 0) in the overlay's floating_lay. Button 0 opens type
     * 1, 1 opens type 2, 2 opens the main screen, 3 opens type 3, 4 opens type 4, and 5 opens
     * LiveLoginActivity.
     */
    public final void createPulsators(int radius, int angle, View pulseView) {
        bubblePositions = new Point[6];
        Display display = windowManager.getDefaultDisplay();
        // x and y of the center
        int center_x = (display.getWidth() / 2);
        int center_y = (display.getHeight() / 2);

        for (int i = 0; i < 6; i++) {
            double x = radius * Math.cos(angle + i * 2 * Math.PI / 6);
            double y = radius * Math.sin(angle + i * 2 * Math.PI / 6);
            // Example: with radius 300, a 1080×2340 display and an angle term of 0, point 0 is
            // (840, 1070).
            bubblePositions[i] = new Point((int) x + center_x, (int) y + center_y - 100);

        }
        pulsators = new PulsatorLayout[bubblePositions.length];
        for (int i = 0; i < pulsators.length; i++) {
            pulsators[i] = new PulsatorLayout(this);
            pulsators[i].setLayoutParams(new RelativeLayout.LayoutParams(20, 20));
            pulsators[i].setX(0);
            pulsators[i].setY(0);
            pulsators[i].setTag(i);
            pulsators[i].getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            pulsators[i].setVisibility(View.INVISIBLE);
            // Adds the pulsar to the main content view
            RelativeLayout relative = pulseView.findViewById(R.id.floating_lay);
            relative.addView(pulsators[i]);

            if (i == 0) {
                pulsators[i].getImageView().setImageResource(R.drawable.ic_floating_video_selector);
                // Every button closes the menu first and acts 260 ms later, once the 250 ms
                // fly-back is over.
                pulsators[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleBubbleMenu();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openActivityForType(1);

                            }
                        }, 260);

                    }
                });
            } else if (i == 1) {
                pulsators[i].getImageView().setImageResource(R.drawable.ic_floating_camera_selector);
                pulsators[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleBubbleMenu();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openActivityForType(2);

                            }
                        }, 260);
                    }
                });
            } else if (i == 2) {
                pulsators[i].getImageView().setImageResource(R.drawable.ic_floating_gallery_selector);
                pulsators[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleBubbleMenu();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent galleryIntent = new Intent(FloatService.this, ActivityMain.class);
                                galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(galleryIntent);

                            }
                        }, 260);
                    }
                });

            } else if (i == 3) {
                pulsators[i].getImageView().setImageResource(R.drawable.ic_floating_more_selector);
                pulsators[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleBubbleMenu();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openActivityForType(3);

                            }
                        }, 260);
                    }
                });
            } else if (i == 4) {
                pulsators[i].getImageView().setImageResource(R.drawable.ic_floating_explainer_video_record_selector);
                pulsators[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleBubbleMenu();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openActivityForType(4);

                            }
                        }, 260);
                    }
                });
            } else if (i == 5) {
                pulsators[i].getImageView().setImageResource(R.drawable.ic_floating_go_live_selector);
                pulsators[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleBubbleMenu();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(FloatService.this, LiveLoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }, 260);
                    }
                });
            }
        }
    }

    /**
     * Flies one button from the bubble center to its ring point over 200 ms, growing it from 5 px
     * to buttonWidth, after expandDelays[i]. Half the current width is subtracted from x on each
     * frame, so the button's middle follows the path as it grows; y tracks the top edge.
     */
    public final void animatePulsatorIn(PulsatorLayout pulsator, int i) {

        AnimatorSet animatorSet = new AnimatorSet();

        // The start x adds half the button's current width (20 px before the first opening, 5 px
        // after a close), which the per-frame subtraction removes again.
        ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(bubbleCenterX + pulsator.getLayoutParams().width / 2, bubblePositions[i].x);
        valueAnimator1.addUpdateListener(animation -> {
            float value = ((Float) animation.getAnimatedValue()).floatValue();
            pulsator.setX(value - (pulsator.getLayoutParams().width / 2));
            pulsator.requestLayout();
        });
        valueAnimator1.setDuration(200);

        ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(bubbleCenterY + 5, bubblePositions[i].y);
        valueAnimator2.addUpdateListener(animation -> {
            float value = ((Float) animation.getAnimatedValue()).floatValue();
            pulsator.setY(value);
            pulsator.requestLayout();
        });

        valueAnimator2.setDuration(200);

        ValueAnimator valueAnimator3 = ValueAnimator.ofInt(5, buttonWidth);
        valueAnimator3.addUpdateListener(animation -> {
            pulsator.getLayoutParams().width = ((Integer) animation.getAnimatedValue()).intValue();
            pulsator.getLayoutParams().height = ((Integer) animation.getAnimatedValue()).intValue();
            pulsator.requestLayout();
        });
        valueAnimator3.setDuration(200);

        animatorSet.play(valueAnimator1).with(valueAnimator2).with(valueAnimator3);
        animatorSet.setStartDelay(expandDelays[i]);
        animatorSet.start();
    }

    /**
     * Reverse flight: from the ring point back to (bubbleCenterX, bubbleCenterY + 5), shrinking
     * from buttonWidth to 5 px, after collapseDelays[i]. Here x is set directly, starting at the
     * ring point minus half the current width.
     */
    public final void animatePulsatorOut(PulsatorLayout pulsator, int i) {

        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(bubblePositions[i].x - pulsator.getLayoutParams().width / 2, bubbleCenterX);
        valueAnimator1.addUpdateListener(animation -> {
            pulsator.setX(((Float) animation.getAnimatedValue()).floatValue());
            pulsator.requestLayout();
        });
        valueAnimator1.setDuration(200);

        ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(bubblePositions[i].y, bubbleCenterY + 5);
        valueAnimator2.addUpdateListener(animation -> {
            pulsator.setY(((Float) animation.getAnimatedValue()).floatValue());
            pulsator.requestLayout();
        });
        valueAnimator2.setDuration(200);

        ValueAnimator valueAnimator3 = ValueAnimator.ofInt(buttonWidth, 5);
        valueAnimator3.addUpdateListener(animation -> {
            pulsator.getLayoutParams().width = ((Integer) animation.getAnimatedValue()).intValue();
            pulsator.getLayoutParams().height = ((Integer) animation.getAnimatedValue()).intValue();
            pulsator.requestLayout();
        });
        valueAnimator3.setDuration(200);

        animatorSet.play(valueAnimator1).with(valueAnimator2).with(valueAnimator3);
        animatorSet.setStartDelay(collapseDelays[i]);
        animatorSet.start();
    }

    /**
     * Reads the code in action_from_floating_service, where a missing extra reads as 0. 1348
     * toggles the camera preview or asks for permission, 1355 and 1354 open ActivityRecording
     * types 6 and 7, and 1352 or 1353 end the live stream. 1350 and any other value do nothing.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int action = (intent.getIntExtra("action_from_floating_service", 0));

            if (action == 1348)
                if (hasPermissions(FloatService.this, PermissionUtils.getCameraPermissions())) {
                    toggleCameraPreview();
                } else {
                    openActivityForType(5);
                }
            else if (action == 1355) {
                openActivityForType(6);
            } else if (action == 1354) {
                openActivityForType(7);
            } else if (action == 1350) {

            } else if (action == 1352 || action == 1353) {
                stopLiveStream();
            }

        }

    }


    /**
     * Opens ActivityRecording with a main_floating_action_type extra chosen by action: 1→1341,
     * 2→1340, 1342→1342, 3→1346, 4→1343, 5→1347, 6→6, 7→7. Any other value opens nothing. NEW_TASK
     * is required because a service has no task of its own to start an activity into.
     */
    public final void openActivityForType(int action) {

        if (action == 1) {
            try {
                Intent intent = new Intent(FloatService.this, ActivityRecording.class);
                intent.putExtra("main_floating_action_type", 1341);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only this case starts from the application context and catches and logs
                // failures.
                getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                LogHelper.logError("", " excepiton " + e.toString());
            }
        } else if (action == 2) {
            Intent intent = new Intent(FloatService.this, ActivityRecording.class);
            intent.putExtra("main_floating_action_type", 1340);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (action == 1342) {
            Intent intent = new Intent(FloatService.this, ActivityRecording.class);
            intent.putExtra("main_floating_action_type", 1342);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (action == 3) {
            Intent intent = new Intent(FloatService.this, ActivityRecording.class);
            intent.putExtra("main_floating_action_type", 1346);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (action == 4) {
            Intent intent = new Intent(FloatService.this, ActivityRecording.class);
            intent.putExtra("main_floating_action_type", 1343);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (action == 5) {
            Intent intent = new Intent(FloatService.this, ActivityRecording.class);
            intent.putExtra("main_floating_action_type", 1347);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (action == 6) {
            Intent intent = new Intent(FloatService.this, ActivityRecording.class);
            intent.putExtra("main_floating_action_type", 6);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (action == 7) {
            Intent intent = new Intent(FloatService.this, ActivityRecording.class);
            intent.putExtra("main_floating_action_type", 7);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Each call flips the preview: it creates a CameraPreviewRecorder on the overlay window
     * manager when none exists, and otherwise releases the preview and forgets it.
     */
    public void toggleCameraPreview() {

        if (cameraPreview == null) {
            cameraPreview = new CameraPreviewRecorder(FloatService.this, windowManager);
        } else {
            cameraPreview.release();
            cameraPreview = null;
        }
    }

    /**
     * Unlike the toggle, this always ends with no preview; stopCamera is called before release.
     */
    public void stopCameraPreview() {
        try {


            if (cameraPreview != null) {
                cameraPreview.stopCamera();
                cameraPreview.release();
                cameraPreview = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hands the session to FloatingCircularMenuService: hides the bubble and passes the cutout
     * area and the operation as extras.
     */
    public final void startCircularMenu() {
        try {
            if (floatView != null)
                floatView.setVisibility(View.GONE);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent intentFloatingViewWidget = new Intent(FloatService.this, FloatingCircularMenuService.class);
        intentFloatingViewWidget.putExtra("cutout_safe_area", cutoutSafeArea);
        intentFloatingViewWidget.putExtra("operation_code", operation);

        startService(intentFloatingViewWidget);
    }

    /**
     * Used after a live stream. It dismisses system dialogs, goes back to the idle notification
     * and shows the bubble again. It then removes the control overlays and nulls their fields, so
     * later teardown skips them.
     */
    public final void cleanupViews() {
        try {
            sendCloseSystemDialogs();
            showNotification(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (floatView != null)
                floatView.setVisibility(View.VISIBLE);

            try {

                if (timerView != null)
                    windowManager.removeView(timerView);
                if (recordBubble != null)
                    windowManager.removeView(recordBubble);
                if (stopBubble != null)
                    windowManager.removeView(stopBubble);
                if (interactiveBubble != null)
                    windowManager.removeView(interactiveBubble);
                if (pencilBubble != null)
                    windowManager.removeView(pencilBubble);
                if (backView != null)
                    windowManager.removeView(backView);

                if (infoText != null)
                    windowManager.removeView(infoText);
                if (labelTextA != null)
                    windowManager.removeView(labelTextA);
                if (labelTextB != null)
                    windowManager.removeView(labelTextB);
                if (labelTextC != null)
                    windowManager.removeView(labelTextC);

                timerParams = null;
                infoText = null;
                labelTextA = null;
                labelTextB = null;
                labelTextC = null;

                recordBubbleParams = null;
                stopBubbleParams = null;
                interactiveBubbleParams = null;
                pencilBubbleParams = null;

                timerView = null;
                recordBubble = null;
                stopBubble = null;
                interactiveBubble = null;
                pencilBubble = null;

            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts whatever operation names, once any count-down has finished. Recording cases start the
     * recorder and, unless the preference hides the recording bubble, the floating controls.
     * Screenshots capture at once, and live cases switch to the live notification and the circular
     * menu. The startrecording action falls to the last branch as a plain recording, and an empty
     * operation does nothing.
     */
    public final void handleOperation() {
        if (!TextUtils.isEmpty(operation)) {

            if (operation.equalsIgnoreCase("start_interactive_video")) {

                // The camera preview is an overlay, so it needs overlay permission; without it the
                // user is warned and recording continues without a camera.
                if (Helper.canDrawOverlays(this)) {
                    toggleCameraPreview();
                } else {
                    SweetToast.show(this, getString(R.string.camera_not_opened_warning));
                }
                startVideoRecording(projectionIntent, resultCode);

                if (!PreferenceHelper.getInstance().isNotificationsBubbleRecordingHide()) {
                    showFloatingControls();
                }
            } else if (operation.equalsIgnoreCase("take_screenshot")) {

                takeScreenshot();

            } else if (operation.equalsIgnoreCase("start_expaliner_video")) {

                startVideoRecording(projectionIntent, resultCode);

                if (!PreferenceHelper.getInstance().isNotificationsBubbleRecordingHide()) {
                    showFloatingControls();
                }

                openExplainerVideo();

            } else if (operation.equalsIgnoreCase("start_audio_recording")) {

                // The AudioRecorder is kept so that stopAudioRecording and the shake check can
                // reach it.
                audioRecorder = new AudioRecorder(FloatService.this, this);

                if (!PreferenceHelper.getInstance().isNotificationsBubbleRecordingHide()) {
                    showFloatingControls();
                }

            } else if (operation.equalsIgnoreCase("start_youtube_recording")) {
                LogHelper.logError(" check stream", "in float service before show circle menu : ");

                showNotification(4);

                startCircularMenu();

            } else if (operation.equalsIgnoreCase("start_twitch_recording")) {

                showNotification(4);

                startCircularMenu();

            } else {

                startVideoRecording(projectionIntent, resultCode);

                if (!PreferenceHelper.getInstance().isNotificationsBubbleRecordingHide()) {
                    showFloatingControls();
                }
            }
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the explainer screen in a fresh task, replacing whatever
     * that task held.
     */
    @SuppressLint("WrongConstant")
    public final void openExplainerVideo() {

        Intent intent = new Intent(FloatService.this, ActivityExplainerVideo.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Builds one of five custom notifications and posts it with startForeground under id 3411, so
     * each call replaces the one before. The statuses are 0 idle shortcuts, 1 recording (stop,
     * pause), 2 paused (resume, stop), 3 audio (stop) and 4 live (stop). Any other status posts
     * nothing.
     */
    @SuppressLint("WrongConstant")
    public void showNotification(int screen_status) {

        NotificationCompat.Builder builder = null;
        // On API 26 and up, the channel must exist before a notification can be posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        if (screen_status == 0) {

            Intent openOption = new Intent(this, NotificationActionBroadcastReceiver.class);
            openOption.putExtra("action_from_notification", 1346);
            openOption.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openOption.putExtra("is_from_noti_option", true);

            // The three broadcasts to NotificationActionBroadcastReceiver differ only in extras,
            // which PendingIntent matching ignores. The distinct request codes 51–58 keep each
            // button's intent separate.
            PendingIntent pendingMoreIntent = PendingIntent.getBroadcast(this, 51,
                    openOption, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent videoRecordIntent = new Intent(this, NotificationActionBroadcastReceiver.class);
            videoRecordIntent.putExtra("action_from_notification", 1341);
            videoRecordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingVideoRecordIntent = PendingIntent.getBroadcast(this, 52, videoRecordIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent cameraIntent = new Intent(this, NotificationActionBroadcastReceiver.class);
            cameraIntent.putExtra("action_from_notification", 1340);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingCameraIntent = PendingIntent.getBroadcast(this, 53, cameraIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent goLiveIntent = new Intent(this, LiveLoginActivity.class);
            goLiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingGoLiveIntent = PendingIntent.getActivity(this, 54, goLiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent galleryIntent = new Intent(this, ActivityMain.class);
            galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingGalleryIntent = PendingIntent.getActivity(this, 55, galleryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent settingIntent = new Intent(this, ActivityMain.class);
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            settingIntent.putExtra("Settings", true);

            PendingIntent pendingSettingIntent = PendingIntent.getActivity(this, 58, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                    56, new Intent(this, BroadcastReceiverStopBubble.class), 0);

            PendingIntent appIconIntent = PendingIntent.getActivity(this,
                    57, new Intent(this, ActivitySplash.class), 0);

            RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_layout_expanded);

            customView.setOnClickPendingIntent(R.id.btn_camera, pendingCameraIntent);
            customView.setOnClickPendingIntent(R.id.btn_video, pendingVideoRecordIntent);
            customView.setOnClickPendingIntent(R.id.btn_gallery, pendingGalleryIntent);
            customView.setOnClickPendingIntent(R.id.btn_close, pendingIntent);
            customView.setOnClickPendingIntent(R.id.btn_more_button, pendingMoreIntent);
            customView.setOnClickPendingIntent(R.id.btn_go_live, pendingGoLiveIntent);
            customView.setOnClickPendingIntent(R.id.img_app_icon, appIconIntent);
            customView.setOnClickPendingIntent(R.id.img__setting, pendingSettingIntent);

            builder = new NotificationCompat.Builder(this, "com.midarex.APP_CHANNEL_ID");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher));

            builder.setContentTitle(getString(com.karumi.dexter.R.string.app_name)).setContent(customView);

            builder.setAutoCancel(false);

        } else if (screen_status == 1) {

            // Statuses 1 to 4 all use request code 0, but each targets a different receiver class,
            // so their PendingIntents stay distinct; FLAG_CANCEL_CURRENT replaces any earlier one.
            PendingIntent broadcastReceiverPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastReceiverStopRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);

            PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastReceiverPauseRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);


            RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_layout_stop_pause);

            customView.setOnClickPendingIntent(R.id.img_stop, broadcastReceiverPendingIntent);
            customView.setOnClickPendingIntent(R.id.img_pause, pausePendingIntent);

            // Apply the layouts to the notification
            builder = new NotificationCompat.Builder(this, "com.midarex.APP_CHANNEL_ID");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

            builder.setContentTitle(getString(com.karumi.dexter.R.string.app_name)).setPriority(NotificationCompat.PRIORITY_HIGH).setContent(customView);

            builder.setAutoCancel(false);
        } else if (screen_status == 2) {

            PendingIntent broadcastReceiverPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastReceiverStopRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);

            PendingIntent resumePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastReceiverResumeRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);


            RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_layout_resume);

            customView.setOnClickPendingIntent(R.id.img_play, resumePendingIntent);
            customView.setOnClickPendingIntent(R.id.img_pause, broadcastReceiverPendingIntent);

            // Apply the layouts to the notification
            builder = new NotificationCompat.Builder(this, "com.midarex.APP_CHANNEL_ID");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

            builder.setContentTitle(getString(com.karumi.dexter.R.string.app_name)).setPriority(NotificationCompat.PRIORITY_HIGH).setContent(customView);

            builder.setAutoCancel(false);
        } else if (screen_status == 3) {
            PendingIntent broadcastReceiverPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastReceiverStopAudioRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);


            RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_layout_audio);

            customView.setOnClickPendingIntent(R.id.img_stop_audio, broadcastReceiverPendingIntent);

            // Apply the layouts to the notification
            builder = new NotificationCompat.Builder(this, "com.midarex.APP_CHANNEL_ID");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

            builder.setContentTitle(getString(com.karumi.dexter.R.string.app_name)).setPriority(NotificationCompat.PRIORITY_HIGH).setContent(customView);

            builder.setAutoCancel(false);
        } else if (screen_status == 4) {
            PendingIntent broadcastReceiverPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastReceiverStopLiveRecording.class), PendingIntent.FLAG_CANCEL_CURRENT);


            RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_layout_youtube);

            customView.setOnClickPendingIntent(R.id.img_stop_audio, broadcastReceiverPendingIntent);

            // Apply the layouts to the notification
            builder = new NotificationCompat.Builder(this, "com.midarex.APP_CHANNEL_ID");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

            builder.setContentTitle(getString(com.karumi.dexter.R.string.app_name)).setPriority(NotificationCompat.PRIORITY_HIGH).setContent(customView);

            builder.setAutoCancel(false);
        }
        if (builder != null) {

            startForeground(3411, builder.build());
        }
    }

    /**
     * When a fade-out ends, it either shows the next lower number or, after 1, removes the
     * count-down and starts the operation.
     */
    private class AnimationFadeOutListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if (countDownValue > 1) {
                countDownValue--;
                countDownText.setText(String.valueOf(countDownValue));
                countDownText.startAnimation(scaleUpAnimation);
            } else {
                windowManager.removeView(countDownView);
                handleOperation();

            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Makes the number visible as it starts growing and chains the fade-out once growing ends.
     */
    private class AnimationScaleUpListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

            countDownText.setVisibility(View.VISIBLE);

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            countDownText.startAnimation(fadeOutAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Returns true before API 23, where permissions are granted at install, and for a null or
     * empty list. Otherwise it returns false as soon as one permission is not granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (permissions != null && permissions.length > 0) {
            for (String permission : permissions)
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
        }
        return true;
    }

    /**
     * Moves the timer and all four bubbles to the same point, so they stay stacked under it while
     * collapsed. It also records which half of the screen x lies in: with width 1080, x 600 is the
     * right side and x 540 is not.
     */
    public void updateViewPositions(int x, int y) {
        onRightSide = x > (screenBounds.x / 2);
        timerParams.x = x;
        timerParams.y = y;
        recordBubbleParams.x = x;
        recordBubbleParams.y = y;
        stopBubbleParams.x = x;
        stopBubbleParams.y = y;
        interactiveBubbleParams.x = x;
        interactiveBubbleParams.y = y;
        pencilBubbleParams.x = x;
        pencilBubbleParams.y = y;

        if (timerView.isAttachedToWindow())
            windowManager.updateViewLayout(timerView, timerParams);
        if (recordBubble.isAttachedToWindow())
            windowManager.updateViewLayout(recordBubble, recordBubbleParams);
        if (stopBubble.isAttachedToWindow())
            windowManager.updateViewLayout(stopBubble, stopBubbleParams);
        if (interactiveBubble.isAttachedToWindow())
            windowManager.updateViewLayout(interactiveBubble, interactiveBubbleParams);
        if (pencilBubble.isAttachedToWindow())
            windowManager.updateViewLayout(pencilBubble, pencilBubbleParams);
    }

    /**
     * Animates one control bubble from (fromX, fromY) to (toX, toY) over 100 ms; viewId 1 is
     * pause/resume, 2 stop, 3 camera and 4 pen. Each frame checks the fields again, because a stop
     * can null them mid-flight.
     */
    public void animateViewsPosition(int viewId, float toX, float toY, float fromX, float fromY) {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("posX", fromX, toX),
                PropertyValuesHolder.ofFloat("posY", fromY, toY));
        animator.addUpdateListener(animation -> {
            float animatedValuePosX = (float) animation.getAnimatedValue("posX");
            float animatedValuePosY = (float) animation.getAnimatedValue("posY");
            switch (viewId) {
                case 1:
                    if (recordBubbleParams != null && recordBubble != null) {
                        recordBubbleParams.x = (int) animatedValuePosX;
                        recordBubbleParams.y = (int) animatedValuePosY;
                        if (recordBubble.isAttachedToWindow()) {
                            windowManager.updateViewLayout(recordBubble, recordBubbleParams);
                        }
                    }
                    break;
                case 2:
                    if (stopBubbleParams != null && stopBubble != null) {
                        stopBubbleParams.x = (int) animatedValuePosX;
                        stopBubbleParams.y = (int) animatedValuePosY;
                        if (stopBubble.isAttachedToWindow()) {
                            windowManager.updateViewLayout(stopBubble, stopBubbleParams);
                        }
                    }
                    break;
                case 3:
                    if (interactiveBubbleParams != null && interactiveBubble != null) {
                        interactiveBubbleParams.x = (int) animatedValuePosX;
                        interactiveBubbleParams.y = (int) animatedValuePosY;
                        if (interactiveBubble.isAttachedToWindow()) {
                            windowManager.updateViewLayout(interactiveBubble, interactiveBubbleParams);
                        }
                    }
                case 4:
                    if (pencilBubbleParams != null && pencilBubble != null) {
                        pencilBubbleParams.x = (int) animatedValuePosX;
                        pencilBubbleParams.y = (int) animatedValuePosY;
                        if (pencilBubble.isAttachedToWindow()) {
                            windowManager.updateViewLayout(pencilBubble, pencilBubbleParams);
                        }
                    }
                    break;
            }
        });
        animator.setDuration(100);
        animator.start();
    }

    /**
     * Adds the change in acceleration magnitude to a sum that decays by 10% per reading; above 12
     * it stops a running session if the preference allows. At rest the sum drops from 10 to 9,
     * then 8.1. A jump from 9.81 to 15 m/s² then adds 5.19 to 8.1·0.9, giving 12.48, which
     * triggers a stop.
     */
    public final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float xAxisValue = event.values[0];
            float yAxisValue = event.values[1];
            float zAxisValue = event.values[2];
            gravityBaseline = currentAcceleration;
            currentAcceleration = (float) Math.sqrt(xAxisValue * xAxisValue + yAxisValue * yAxisValue + zAxisValue * zAxisValue);
            float acceleration = currentAcceleration - gravityBaseline;
            smoothedShake = smoothedShake * 0.90f + acceleration;
            // A shake stops only a running video or audio recording.
            boolean recording = videoRecorder != null && !videoRecorder.stopped
                    || audioRecorder != null && audioRecorder.mediaRecorder != null;
            if (smoothedShake > 12 && PreferenceHelper.getInstance().isShakeToStopRecording() && recording) {
                stopRecording();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Replaces any attached close target with a new one near the bottom center. getWidth is 0
     * before the view is laid out, so x is half the display width (540 on a 1080 px screen), and
     * the top edge sits 100 px above the bottom.
     */
    public final void addCloseView() {
        if (closeView != null && closeView.isAttachedToWindow())
            windowManager.removeView(closeView);
        closeView = LayoutInflater.from(this).inflate(R.layout.floating_close_layout, null);
        closeParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        closeParams.gravity = Gravity.TOP | Gravity.LEFT;
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        closeParams.x = width / 2 - closeView.getWidth();
        closeParams.y = height - 100;
        try {
            windowManager.addView(closeView, closeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the low-importance, badge-free channel only when it doesn't exist yet. Once it is
     * created the system keeps its settings, and later calls do nothing.
     */
    public final void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("com.midarex.APP_CHANNEL_ID") == null) {
            CharSequence name = getString(R.string.notification_channel);
            String description = getString(R.string.notification_channel_description);

            NotificationChannel mChannel = new NotificationChannel("com.midarex.APP_CHANNEL_ID", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Stops the recording whatever message it receives. startVideoRecording posts the time-limit
     * message, and stopRecording clears the queue.
     */
    class HandlerToStopRecordingOnTimeLimit extends Handler {

        public HandlerToStopRecordingOnTimeLimit() {
        }

        @Override
        public void handleMessage(Message msg) {
            stopRecording();
        }
    }
}
