/*
 * Streams the camera over RTMP to the URL passed in the "url" extra, with a YouTube live chat
 * panel when a "chat_model" extra is present. The start/stop button prepares encoders from
 * PreferenceHelper settings and starts the RtmpCamera1 stream. The connection callbacks then drive
 * YoutubeAPI, starting the broadcast once the RTMP link is up. onConnectionStarted spawns a
 * background thread that polls chat into chatMessages, which the RecyclerView adapter shows, and
 * the send button posts typed text through YoutubeAPI. Stream, recording and preview are torn down
 * on failure, on disconnect and when the surface is destroyed.
 */
package com.midarex.screenrecorder.activity.live_rtmp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.adapter.ChatListAdapter;
import com.midarex.screenrecorder.api.YoutubeAPI;
import com.midarex.screenrecorder.callback.RtmpResultListener;
import com.midarex.screenrecorder.callback.YoutubeResultListener;
import com.midarex.screenrecorder.fragment.FragmentRtmpSetting;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveMessage;
import com.midarex.screenrecorder.model.LiveYoutubeModel.LiveYoutubeFinalModel;
import com.midarex.screenrecorder.rtmp_livestream.encoder.input.video.CameraHelper;
import com.midarex.screenrecorder.rtmp_livestream.encoder.input.video.CameraOpenException;
import com.midarex.screenrecorder.rtmp_livestream.rtplibrary.rtmp.RtmpCamera1;
import com.midarex.screenrecorder.rtmp_livestream.simplertmp.net.ossrs.rtmp.ConnectCheckerRtmp;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.util.ArrayList;

public class RtmpActivity extends AppCompatActivity implements View.OnClickListener,
        ConnectCheckerRtmp, SurfaceHolder.Callback, View.OnTouchListener,
        YoutubeResultListener, RtmpResultListener, FragmentRtmpSetting.OnFragmentInteractionListener {
    /**
     * Created in onCreate around the surface view, with this activity as its connection listener;
     * every other method here assumes it is set.
     */
    public RtmpCamera1 camera;

    public Integer[] rotations = {0, 90, 180, 270};
    public ImageView startStopButton, settingButton, chatButton;
    public ImageView sendButton;
    public RecyclerView chatRecycler;
    public EditText chatInput;
    /**
     * Used only in the saved-file toasts; each path that stops a recording resets it to empty.
     */
    public String recordingName = "";
    public TextView bitrateText;
    /**
     * Read from the "url" extra; stays null when the intent has no extras.
     */
    public String streamUrl;
    public WP10ProgressBar progressBar;
    public LinearLayout chatSlider;
    public RelativeLayout container;
    public ChatListAdapter chatAdapter;
    /**
     * Backing list shared with chatAdapter; each add is followed by notifyDataSetChanged so the
     * list redraws.
     */
    public ArrayList<LiveMessage> chatMessages = new ArrayList<>();
    /**
     * Supplies the chat id for both sending and polling; when it is null, both chat paths are
     * skipped.
     */
    public LiveYoutubeFinalModel liveModel;

    public String chatPlaceholder = null;
    /**
     * The current chat polling thread, or null before the first start; it is interrupted on back,
     * on disconnect and before a new one replaces it.
     */
    public Thread chatThread = null;


    @Override
    public void onConnectionSuccess() {
        // runOnUiThread puts the toast and the YouTube call on the main thread, whichever thread
        // reports the connection.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SweetToast.show(RtmpActivity.this, getString(R.string.connection_is_successfull));
                // The YouTube broadcast is started only after the RTMP link is up; this activity
                // is passed both as context and as result listener.
                YoutubeAPI.getInstance().startLiveBroadcast(RtmpActivity.this, RtmpActivity.this);
            }
        });
    }


    @Override
    public void onConnectionFailed(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SweetToast.show(RtmpActivity.this, getString(R.string.connection_failed));
                // Stops the stream and hides the spinner that the start button showed.
                camera.stopStream();
                progressBar.hideProgressBar();
                // Recording calls are made only on API 18 (Jelly Bean MR2) and up; the same guard
                // and save toast appear in surfaceDestroyed and onStreamStopped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (camera.isRecording()) {
                        camera.stopRecord();
                        // The File is built only to show a path in the toast; nothing is written
                        // to it here.
                        File f = new File(getExternalFilesDir(null), "/rtmp-rtsp-stream-client-java");
                        Toast.makeText(RtmpActivity.this, "file " + recordingName + ".mp4 saved in " + f.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        recordingName = "";
                    }
                }
            }
        });
    }

    @Override
    public void onNewBitrate(final long bitrate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the raw reported value with no unit scaling; for example, 2500000 becomes
                // "2500000 bps".
                bitrateText.setText(bitrate + " bps");
            }
        });
    }

    /**
     * The activity then closes, so the reset start icon is visible only briefly.
     */
    @Override
    public void onDisconnect() {
        runOnUiThread(() -> {
        SweetToast.show(RtmpActivity.this, getString(R.string.connection_is_disconnected));
        startStopButton.setImageResource(R.drawable.ic_start_stream);
        camera.stopStream();
        progressBar.hideProgressBar();
        // Stops chat polling before the activity finishes, so the poller does not keep calling
        // YoutubeAPI after the screen is gone.
        if (chatThread != null) {
            chatThread.interrupt();
        }
        finish();
        });
    }

    @Override
    public void onAuthError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RtmpActivity.this, "Auth error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAuthSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RtmpActivity.this, "Auth success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // startPreview runs on every surface change, not only the first; surfaceCreated does
        // nothing.
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Teardown runs in this order: recording, then stream, then preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (camera.isRecording()) {
                camera.stopRecord();
                File f = new File(getExternalFilesDir(null), "/rtmp-rtsp-stream-client-java");
                Toast.makeText(
                        RtmpActivity.this,
                        "file " + recordingName + ".mp4 saved in " + f.getAbsolutePath(),
                        Toast.LENGTH_SHORT).show();
                recordingName = "";
            }
        }
        // The spinner is hidden only when a stream was running; with no stream, only the preview
        // is stopped.
        if (camera.isStreaming()) {
            camera.stopStream();
            progressBar.hideProgressBar();
        }
        camera.stopPreview();
    }


    @Override
    public void onStreamStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A stopped stream also ends any local recording, with the same save toast as on
                // failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (camera.isRecording()) {
                        camera.stopRecord();
                        File f = new File(getExternalFilesDir(null), "/rtmp-rtsp-stream-client-java");
                        Toast.makeText(RtmpActivity.this, "file " + recordingName + ".mp4 saved in " + f.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        recordingName = "";
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        // Two or more fingers count as a pinch; single-finger moves are ignored.
        if (event.getPointerCount() > 1) {
            // pinch gesture zooms the camera
            if (action == MotionEvent.ACTION_MOVE) {
                camera.setZoom(event);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Lifting a single finger from the preview hides the chat panel if it is open.
            if (chatSlider.getVisibility() == View.VISIBLE)
                chatSlider.setVisibility(View.GONE);
        }
        // Returning true consumes every touch, so the surface keeps receiving the later events of
        // a gesture.
        return true;
    }

    @Override
    public void onCameraToggled() {
        // toggleVideo switches video on or off. It does not start or stop the stream.
        toggleVideo();
    }

    @Override
    public void onAudioToggled() {
        // toggleAudio mutes or unmutes audio. It does not touch the preview.
        toggleAudio();
    }

    public final void toggleAudio() {
        // Flips the mute state: live audio is muted and muted audio is enabled again.
        if (!camera.isAudioMuted()) {
          camera.disableAudio();
        } else {
            camera.enableAudio();
        }
    }

    public final void toggleVideo() {
        // Flips video the same way: enabled video is disabled and disabled video is enabled.
        if (camera.isVideoEnabled()) {
            camera.disableVideo();
        } else {
            camera.enableVideo();
        }
    }


    @Override
    public void onBackPressed() {
        // super runs first, so Back either pops a settings fragment from the back stack or closes
        // the activity; the chat thread is interrupted in both cases.
        super.onBackPressed();
        if (chatThread != null) {
            chatThread.interrupt();
        }
    }


    public final boolean prepareEncoders() {

        // Every number comes from a preference string; Integer.parseInt throws
        // NumberFormatException if one is not a plain integer, and that exception escapes to the
        // click that called this.
        int fps = Integer.parseInt(PreferenceHelper.getInstance().getRtmpFps());
        int videoBitrate = Integer.parseInt(PreferenceHelper.getInstance().getRtmpVideoBitrate());
        int audioBitrate = Integer.parseInt(PreferenceHelper.getInstance().getRtmpAudioBitrate());
        int sampleRate = Integer.parseInt(PreferenceHelper.getInstance().getRtmpAudioSampleRate());
        boolean isEchoCanceler = PreferenceHelper.getInstance().isRtmpIsEchoCanceler();
        boolean isNoiseSuppressor = PreferenceHelper.getInstance().isRtmpIsNoiseSuppressor();
        String resolution = PreferenceHelper.getInstance().getRtmpResolution();
        // Width and height stay 0 when the resolution is empty or does not split into exactly two
        // parts around "x".
        int width = 0,height = 0;
        if(!TextUtils.isEmpty(resolution)) {
            String[] splittedValue = resolution.split("x");
            if(splittedValue.length == 2) {
                // The part after "x" goes into width and the part before it into height; for
                // example, "1280x720" gives width 720 and height 1280.
                width = Integer.parseInt(splittedValue[1]);
                height = Integer.parseInt(splittedValue[0]);
            }
        }
        LogHelper.logError("prepareencoder", " prepare encoder values : width : "+width+" height : "+height+" framerate : "+fps+" videoBitrate : "+videoBitrate+" audioBitrate : "+audioBitrate+" sample rate : "+sampleRate+" echo canceler : "+isEchoCanceler+" noiceSupressor : "+isNoiseSuppressor);

         // prepareVideo receives height first, so for "1280x720" it gets 1280 and then 720, plus
         // the device orientation. The && skips prepareAudio when video preparation returns false,
         // and the result is true only if both succeed.
         return camera.prepareVideo(height,width,fps,videoBitrate, true, CameraHelper.getCameraOrientation(this)) && camera.prepareAudio( audioBitrate,sampleRate,true,isEchoCanceler,isNoiseSuppressor);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.img_start_stop:
                if (!camera.isStreaming()) {
                    // The icon switches to stop and the spinner shows before preparation, so the
                    // failure branch has to set the icon back.
                    startStopButton.setImageResource(R.drawable.ic_stop_stream);
                    progressBar.showProgressBar();
                    // While a recording runs, prepareEncoders is not called again; otherwise the
                    // stream starts only if preparation returns true.
                    if (camera.isRecording() || prepareEncoders()) {
                        // The outcome arrives later through onConnectionSuccess or
                        // onConnectionFailed.
                        camera.startStream(streamUrl);

                    } else {
                        Toast.makeText(this, "Error preparing stream, This device cant do it",
                                Toast.LENGTH_SHORT).show();
                        startStopButton.setImageResource(R.drawable.ic_start_stream);
                    }
                } else {
                    try {
                        progressBar.showProgressBar();
                        // Stopping goes through the YouTube broadcast; the camera stream is not
                        // stopped directly here, and exceptions from the call are only printed.
                        YoutubeAPI.getInstance().stopLiveBroadcast();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case R.id.img_switch_camera:
                try {
                    // A CameraOpenException is shown as a toast and otherwise ignored.
                    camera.switchCamera();
                } catch (CameraOpenException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.img_chat_message:
                // Only opens the chat panel; it is closed by tapping the preview or the container.
                if (chatSlider.getVisibility() == View.GONE)
                    chatSlider.setVisibility(View.VISIBLE);
                break;
            case R.id.img_send:
                // Empty input sends nothing, and the field keeps its text.
                // Without a chat model there is no chat to send to.
                if (!TextUtils.isEmpty(chatInput.getText().toString()) && liveModel != null) {
                    // Builds a chat message with a snippet of type "textMessageEvent" that carries
                    // the chat id and the typed text, the shape the YouTube Data API uses for text
                    // chat messages.
                    LiveChatMessage message = new LiveChatMessage();
                    LiveChatMessageSnippet messageSnippet = new LiveChatMessageSnippet();
                    messageSnippet.setType("textMessageEvent");
                    messageSnippet.setLiveChatId(liveModel.getChatId());
                    LiveChatTextMessageDetails messageDetails = new LiveChatTextMessageDetails();
                    messageDetails.setMessageText(chatInput.getText().toString());
                    messageSnippet.setTextMessageDetails(messageDetails);
                    message.setSnippet(messageSnippet);
                    YoutubeAPI.getInstance().sendLiveChatMessage(this, message)
                            .subscribe(new DisposableSingleObserver<LiveChatMessage>() {
                                @Override
                                public void onSuccess(LiveChatMessage message) {
                                    // The input is cleared on success and also on error, so a
                                    // failed message is not kept for another try.
                                    chatInput.setText("");
                                    SweetToast.show(RtmpActivity.this, " comments added : ");
                                    LogHelper.logError(" youtube comments ", " successfully added after send :  ");

                                    // The returned message is appended with whichever of display
                                    // text and author name it carries; missing fields stay unset.
                                    if (message != null) {
                                        LiveMessage liveMessage = new LiveMessage();
                                        if (message.getSnippet() != null && message.getSnippet().getDisplayMessage()
                                                != null)
                                            liveMessage.setBody(message.getSnippet().getDisplayMessage());
                                        if (message.getAuthorDetails() != null && message.getAuthorDetails().getDisplayName()
                                                != null)
                                            liveMessage.setAuthor(message.getAuthorDetails().getDisplayName());
                                        chatMessages.add(liveMessage);
                                        chatAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    SweetToast.show(RtmpActivity.this, " comments failed : ");
                                    chatInput.setText("");
                                    Log.e("", " on error : " + e.toString());

                                }
                            });
                }
                break;
            case R.id.img_setting_rtmp:
                FragmentRtmpSetting settingFragment = FragmentRtmpSetting.newInstance();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The fragment slides in from the left on enter and slides out to the left on
                // pop-exit; there is no exit or pop-enter animation.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim
                        .slide_out_left);
                // With this back stack entry, Back removes the settings fragment before it can
                // close the activity.
                fragmentTransaction.addToBackStack(null);
                // The fragment is added rather than replaced, so the container's existing children
                // stay in place.
                fragmentTransaction.add(R.id.relative_container, settingFragment, "");
                fragmentTransaction.commit();
                break;
            case R.id.relative_container:
                if (chatSlider.getVisibility() == View.VISIBLE)
                    chatSlider.setVisibility(View.GONE);
                break;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is shown, so the screen does not sleep during a
        // stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_custom);
        chatRecycler = findViewById(R.id.recyclerview_chat);
        chatRecycler.setLayoutManager(new LinearLayoutManager(this));
        chatRecycler.setHasFixedSize(true);
        chatAdapter = new ChatListAdapter(chatMessages);
        chatRecycler.setAdapter(chatAdapter);


        sendButton = findViewById(R.id.img_send);
        sendButton.setOnClickListener(this);
        chatInput = findViewById(R.id.editetext_chat);


        SurfaceView surfaceView = findViewById(R.id.surfaceView);

        surfaceView.getHolder().addCallback(this);
        surfaceView.setOnTouchListener(this);
        // RtmpCamera1 draws the preview on this surface and reports connection events to this
        // activity; it must exist before surfaceChanged calls startPreview.
        camera = new RtmpCamera1(surfaceView, this);
        container = findViewById(R.id.relative_container);
        chatSlider = findViewById(R.id.linear_slider);
        progressBar = findViewById(R.id.wp10progressBar);

        bitrateText = findViewById(R.id.tv_bitrate);
        settingButton = findViewById(R.id.img_setting_rtmp);
        chatButton = findViewById(R.id.img_chat_message);
        startStopButton = findViewById(R.id.img_start_stop);
        container.setOnClickListener(this);
        startStopButton.setOnClickListener(this);


        settingButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);


        ImageView switchCameraImageView = findViewById(R.id.img_switch_camera);
        switchCameraImageView.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        // Without extras, both streamUrl and liveModel stay null.
        if (bundle != null) {
            streamUrl = bundle.getString("url");
            liveModel = bundle.getParcelable("chat_model");
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConnectionStarted() {
        SweetToast.show(RtmpActivity.this, getString(R.string.live_streaming_is_started));
        progressBar.hideProgressBar();
        if (liveModel != null) {
            // polls the live chat until the thread is interrupted
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The loop reads its own interrupt flag, which onBackPressed, a disconnect or
                    // the next start sets.
                    while (!Thread.currentThread().isInterrupted()) {
                        LogHelper.logError(" first stemp in activity ", " getting live chat process : ");
                        YoutubeAPI.getInstance().getLiveChatMessages(RtmpActivity.this, liveModel.getChatId()).subscribe(new DisposableSingleObserver<ArrayList<LiveMessage>>() {
                            @Override
                            public void onSuccess(ArrayList<LiveMessage> messageArrayList) {
                                LogHelper.logError(" youtube comments ", " successfully added after send :  ");

                                // Only the first message of each non-empty reply is copied into
                                // the list; any others in that reply are not shown.
                                if (messageArrayList != null && messageArrayList.size() > 0) {
                                    LiveMessage liveMessage = new LiveMessage();
                                    liveMessage.setBody(messageArrayList.get(0).getBody());
                                    liveMessage.setAuthor(messageArrayList.get(0).getAuthor());
                                    liveMessage.setMy(messageArrayList.get(0).isMy());
                                    liveMessage.setTime(messageArrayList.get(0).getTime());
                                    chatMessages.add(liveMessage);
                                    chatAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        });
                        try {
                            // The sleep length comes from the polling interval preference, taken
                            // in milliseconds as Thread.sleep expects.
                            Thread.sleep(PreferenceHelper.getInstance().getPollingIntervalTime());
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the flag, so it is set again
                            // here; without this, the while check would never see the interrupt
                            // and polling would go on.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            };

            // Any earlier poller is interrupted first, so only the newest thread keeps polling.
            if (chatThread != null) {
                chatThread.interrupt();
            }
            chatThread = new Thread(runnable);
            chatThread.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts the "RunningServiceCheck" action asking for the floating view to be hidden
        // while this screen is in front; onPause broadcasts a request to show it again.
        Intent broadcastIntent = new Intent("RunningServiceCheck");
        broadcastIntent.putExtra("recording_operation", "hide_floatview");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Intent broadcastIntent = new Intent("RunningServiceCheck");
        broadcastIntent.putExtra("recording_operation", "show_floatview");
        RtmpActivity.this.sendBroadcast(broadcastIntent);
    }
}
