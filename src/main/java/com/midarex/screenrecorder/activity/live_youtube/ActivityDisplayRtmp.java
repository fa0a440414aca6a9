/*
 * Runs a screen-capture RTMP stream through a shared static RtmpDisplay. It reads the target URL,
 * stream type and action from the launching intent, then stops an active stream or starts a new
 * one. If the display is already recording, the stream starts at once; otherwise the user is asked
 * for screen capture first. After a grant, onActivityResult prepares audio and video and starts
 * the stream. RTMP callbacks drive the rest: a successful connection starts the matching event
 * through YoutubeAPI. A failed connection, a disconnect or an auth error hides the loading bar and
 * closes the screen.
 */
package com.midarex.screenrecorder.activity.live_youtube;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.api.YoutubeAPI;
import com.midarex.screenrecorder.callback.YoutubeResultListener;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.rtmp_livestream.rtplibrary.rtmp.RtmpDisplay;
import com.midarex.screenrecorder.rtmp_livestream.simplertmp.net.ossrs.rtmp.ConnectCheckerRtmp;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

import java.io.File;
import java.io.IOException;

public class ActivityDisplayRtmp extends AppCompatActivity implements ConnectCheckerRtmp, YoutubeResultListener {

    /**
     * Static, so an active stream or recording keeps the same display across new instances of this
     * screen; getRtmpDisplay reuses it only while it is streaming or recording.
     */
    public static RtmpDisplay rtmpDisplay;
    /**
     * Request code for the capture prompt. onActivityResult starts a stream for this code and
     * treats any other code as a recording request.
     */
    public final int requestCode = 179;
    public String streamUrl;
    /**
     * Base name of the .mp4 file written by the recording branch of onActivityResult.
     */
    public String recordingFileName = "";
    public String streamType = "";
    public String floatingActionType = "";
    public WP10ProgressBar loadingBar;
    public NotificationManager notificationManager;

    public final RtmpDisplay getRtmpDisplay() {
        // A fresh display, reporting to this screen, is made unless one is streaming or recording.
        // onCreate stores the result in the static field.
        return rtmpDisplay == null || !rtmpDisplay.isStreaming() && !rtmpDisplay.isRecording()
                ? new RtmpDisplay(this, false, this) : rtmpDisplay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_display_rtmp);
        loadingBar = findViewById(R.id.wp10progressBar);
        loadingBar.showProgressBar();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            streamType = bundle.getString("Stream_type");
            streamUrl = bundle.getString("url");
            floatingActionType = bundle.getString("main_floating_action_type");
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        rtmpDisplay = getRtmpDisplay();
        // Toggle streaming: start (asking for screen capture if needed) or stop a running stream
        if (!TextUtils.isEmpty(floatingActionType) && floatingActionType.equalsIgnoreCase("start_stream")) {
            if (!rtmpDisplay.isStreaming()) {
                // A display that is already recording has its capture result, so streaming starts
                // directly without another prompt.
                if (rtmpDisplay.isRecording()) {
                    rtmpDisplay.startStream(streamUrl);
                } else {
                    startActivityForResult(rtmpDisplay.createCaptureIntent(), requestCode);
                }
            } else {
                rtmpDisplay.stopStream();
            }
            // After a stop, or when only the capture prompt has been launched, neither streaming
            // nor recording is active, so the notification is cancelled.
            if (!rtmpDisplay.isStreaming() && !rtmpDisplay.isRecording()) {
                cancelNotification();
            }
        }
    }

    @Override
    public void onConnectionSuccess() {
        LogHelper.logError(" check stream", " connection success : ");
        if (!TextUtils.isEmpty(streamType)) {
            // An empty type, or any type other than "Twitch" compared ignoring case, takes the
            // YouTube path.
            if(!streamType.equalsIgnoreCase("Twitch")) {

                // Connection callbacks show toasts and touch views, so that work is run through
                // runOnUiThread.
                runOnUiThread(() -> {
                    SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.connection_is_successfull));
                    YoutubeAPI.getInstance().startLiveEvent(ActivityDisplayRtmp.this, ActivityDisplayRtmp.this);
                });
            } else {
                // Twitch completes its start sequence as soon as the connection succeeds, hiding
                // the loading bar and going home. The other path does this in onStreamStarted.
                runOnUiThread(() -> {
                    SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.connection_is_successfull));
                    YoutubeAPI.getInstance().startTwitchEvent(ActivityDisplayRtmp.this, ActivityDisplayRtmp.this);
                    loadingBar.hideProgressBar();
                    SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.live_streaming_twitch_started));
                    LogHelper.logError(" check stream", " stream started : ");
                    goHome();
                });
            }
        } else {
            runOnUiThread(() -> {
                SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.connection_is_successfull));
                YoutubeAPI.getInstance().startLiveEvent(ActivityDisplayRtmp.this, ActivityDisplayRtmp.this);
            });
        }
    }

    @Override
    public void onConnectionFailed(String reason) {
        LogHelper.logError(" check stream", " connection failed : ");
        runOnUiThread(() -> {
            SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.connection_failed));
            // The notification is cancelled and the stream stopped before the screen closes, so
            // nothing is left running after a failed connection.
            cancelNotification();
            rtmpDisplay.stopStream();
            loadingBar.hideProgressBar();
            finish();
        });
    }

    @Override
    public void onStreamStarted() {
        loadingBar.hideProgressBar();
        SweetToast.show(this, getString(R.string.live_streaming_is_started));
        LogHelper.logError(" check stream", " stream started : ");
        goHome();
    }

    @Override
    public void onNewBitrate(long bitrate) {

    }

    @Override
    public void onDisconnect() {
        LogHelper.logError(" check stream", " disconnect rtmp : ");
        runOnUiThread(() -> {
            loadingBar.hideProgressBar();
            finish();
        });
    }

    @Override
    public void onAuthError() {
        LogHelper.logError(" check stream", " auth errro : ");
        runOnUiThread(() -> {
            SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.auth_error));
            loadingBar.hideProgressBar();
            finish();
        });
    }

    @Override
    public void onAuthSuccess() {
        LogHelper.logError(" check stream", " auth success : ");
        runOnUiThread(() -> {
            SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.auth_success));
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Thanks to &&, video is prepared only when audio preparation succeeds, and the
            // capture result is handed to the display only after both succeed.
            if (rtmpDisplay.prepareAudio() && rtmpDisplay.prepareVideo()) {
                rtmpDisplay.setIntentResult(resultCode, data);
                if (requestCode == this.requestCode) {
                    rtmpDisplay.startStream(streamUrl);
                } else {
                    try {
                        File folder = new File(getExternalFilesDir(null)
                                + "/rtmp-rtsp-stream-client-java");
                        rtmpDisplay.startRecord(
                                folder.getAbsolutePath() + "/" + recordingFileName + ".mp4");
                    } catch (IOException e) {
                        // If the recording cannot start, the partly started recording is stopped
                        // and the exception message is shown.
                        rtmpDisplay.stopRecord();
                        SweetToast.show(this, e.getMessage());
                    }
                }
            } else {
                SweetToast.show(this, getString(R.string.error_preparing_stream));
            }
        } else {
            // Capture was denied. The whole task is removed when the application's inForeground
            // flag is set; otherwise only this activity finishes.
            if (MyApplication.inForeground) {
                finishAndRemoveTask();
            } else {
                finish();
            }
            SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.permission_is_denied));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Brings the launcher's home screen to the front without finishing this activity.
     */
    public void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public final void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(12345);
        }
    }

    @Override
    public void onStreamStopped() {
        LogHelper.logError(" check stream", " stream started ended : ");
        SweetToast.show(ActivityDisplayRtmp.this, getString(R.string.connection_is_disconnected));
        // Broadcasts "stop_stream" on the "RunningServiceCheck" action before stopping the
        // display, if there is one.
        Intent intent = new Intent("RunningServiceCheck");
        intent.putExtra("recording_operation", "stop_stream");
        sendBroadcast(intent);
        if (rtmpDisplay != null) {
            rtmpDisplay.stopStream();
        }

        // Closing is delayed by 500 ms using a Handler on the current thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }
}
