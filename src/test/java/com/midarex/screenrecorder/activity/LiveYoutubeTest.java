/*
 * Exercises the live-streaming screens reached from the go-live chooser: YouTube sign-in, the
 * broadcast set-up screen, the help screen, and the screen-capture and camera RTMP streams.
 * Sign-in results are supplied by storing an account built from JSON or by passing it in the
 * result intent, so no Google server is contacted. Each stream test accepts the app's connection
 * on a loopback ServerSocket whose port the app reads from rtmp.defaultPort, then watches toasts
 * and isStreaming as the link opens and drops. Calls that need a Google token fail here, so those
 * tests check the failure path: the generic error toast, buttons enabled again, and nothing
 * started.
 */
package com.midarex.screenrecorder.activity;

import static com.midarex.screenrecorder.TestDevice.answer;

import static com.midarex.screenrecorder.fragment.VideoSettingTest.toast;
import static com.midarex.screenrecorder.fragment.VideoSettingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.activity.live_rtmp.RtmpActivity;
import com.midarex.screenrecorder.activity.live_twitch.LiveTwitchLoginActivity;
import com.midarex.screenrecorder.activity.live_youtube.ActivityDisplayRtmp;
import com.midarex.screenrecorder.activity.live_youtube.ActivityLiveYoutubeEnableStreaming;
import com.midarex.screenrecorder.activity.live_youtube.ActivityLiveYoutubeStart;
import com.midarex.screenrecorder.activity.live_youtube.ActivityYoutubeLogin;
import com.midarex.screenrecorder.api.YoutubeAPI;
import com.midarex.screenrecorder.fragment.FragmentRtmpSetting;
import com.midarex.screenrecorder.helper.PermissionUtils;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveYoutubeModel.LiveYoutubeFinalModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * Going live on YouTube: the platform choice, Google sign-in (its result supplied as the sign-in
 * screen returns it), the broadcast set-up, and the screen and camera streams to the ingest, which
 * a listener on loopback stands for. Google's token service runs only on a device: the YouTube
 * calls are run up to the token request.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveYoutubeTest {

    /**
     * Passed as the url extra to both stream screens; the connection itself is accepted on the
     * loopback listener.
     */
    private static final String INGEST = "rtmp://a.rtmp.youtube.com/live2/abcd-1234";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerSocket ingest;

    @Before
    public void setUp() throws Exception {
        TestDevice.freshPreferences();
        // YoutubeAPI is a singleton, so a live model left by an earlier test is cleared.
        YoutubeAPI.getInstance().setLiveModel(null);
        // Google's sign-in store (zzp in the library) outlives each test's application.
        zzp.zzd(app).clear();
        // Backlog of one on loopback; its port reaches the app through rtmp.defaultPort.
        ingest = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("rtmp.defaultPort", String.valueOf(ingest.getLocalPort()));
    }

    @After
    public void tearDown() throws Exception {
        ingest.close();
        System.clearProperty("rtmp.defaultPort");
    }

    /** The account the sign-in screen hands back, as Google's sign-in keeps it. */
    private static GoogleSignInAccount account() throws Exception {
        // Expiration is in seconds: the current time in ms divided by 1000, plus 3600, so the
        // account reads as valid for one hour.
        return GoogleSignInAccount.zaa("{\"id\":\"1081\",\"email\":\"streamer@mail.example\","
                + "\"displayName\":\"Streamer\",\"photoUrl\":\"https://photos.example/me.png\","
                + "\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"obfuscatedIdentifier\":\"1081\",\"grantedScopes\":[\"email\"]}");
    }

    /** Signed in earlier: the account as Google's sign-in screen stores it. */
    private void signedIn() throws Exception {
        zzp.zzd(app).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account());
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }


    /**
     * A fresh chooser is built for every choice, since each successful choice finishes the one
     * before.
     */
    private LiveLoginActivity openGoLive() {
        // As the floating bubble's go-live button starts it, from the service.
        return Robolectric.buildActivity(LiveLoginActivity.class,
                new Intent(app, LiveLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
    }

    @Test
    public void choosingAPlatformOpensItsLoginAndOfflineOnlyToasts() {
        LiveLoginActivity choose = openGoLive();
        // YouTube opens ActivityYoutubeLogin with live_type "youtube" and finishes the chooser.
        choose.youtubeButton.performClick();
        Intent youtube = shadowOf(choose).getNextStartedActivity();
        assertEquals(ActivityYoutubeLogin.class.getName(), youtube.getComponent().getClassName());
        assertEquals("youtube", youtube.getStringExtra("live_type"));
        assertTrue(choose.isFinishing());

        choose = openGoLive();
        // RTMP goes through the same login screen, told apart only by live_type "rtmp".
        choose.rtmpButton.performClick();
        assertEquals("rtmp", shadowOf(choose).getNextStartedActivity().getStringExtra("live_type"));

        choose = openGoLive();
        choose.twitchButton.performClick();
        assertEquals(LiveTwitchLoginActivity.class.getName(), started(choose));

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the YouTube tap only shows a toast; nothing starts and the
        // chooser stays open until its close button is tapped.
        shadowOf(network).setActiveNetworkInfo(null);
        choose = openGoLive();
        choose.youtubeButton.performClick();
        assertEquals(app.getString(R.string.no_internet_connection), toast());
        assertNull(started(choose));
        assertFalse(choose.isFinishing());
        choose.closeButton.performClick();
        assertTrue(choose.isFinishing());
    }

    @Test
    public void signInStoresTheAccountAndGoesOnToTheBroadcastScreen() throws Exception {
        ActivityYoutubeLogin login = Robolectric.buildActivity(ActivityYoutubeLogin.class,
                new Intent(app, ActivityYoutubeLogin.class).putExtra("live_type", "rtmp")).setup().get();
        // The login screen starts the sign-in flow for a result as soon as it is created.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The account travels back under the "googleSignInAccount" extra; idle runs the posted
        // handling.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account()));
        shadowOf(Looper.getMainLooper()).idle();

        // The signed-in email is stored in the default preferences.
        assertEquals("streamer@mail.example", PreferenceHelper.getInstance().defaultPreferences.getString("youtube_account_email", null));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityLiveYoutubeStart.class.getName(), next.getComponent().getClassName());
        // live_type from the login screen's intent is passed on to the broadcast screen.
        assertEquals("rtmp", next.getStringExtra("live_type"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void aCancelledSignInIsReportedAndASignedInUserSkipsIt() throws Exception {
        ActivityYoutubeLogin login = Robolectric.buildActivity(ActivityYoutubeLogin.class).setup().get();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled sign-in shows login_failed, finishes, and starts nothing besides the sign-in
        // intent itself.
        assertTrue(toast().startsWith(app.getString(R.string.login_failed)));
        assertTrue(login.isFinishing());
        assertEquals(signIn, shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(login).getNextStartedActivity());

        signedIn();
        // With an account already stored, onCreate goes straight to the broadcast screen.
        login = Robolectric.buildActivity(ActivityYoutubeLogin.class).setup().get();
        assertEquals(ActivityLiveYoutubeStart.class.getName(), started(login));
    }

    private ActivityLiveYoutubeStart broadcastScreen() throws Exception {
        signedIn();
        return Robolectric.buildActivity(ActivityLiveYoutubeStart.class,
                new Intent(app, ActivityLiveYoutubeStart.class).putExtra("live_type", "youtube")).setup().get();
    }

    @Test
    public void theBroadcastNeedsTheMicrophoneAndATitle() throws Exception {
        ActivityLiveYoutubeStart start = broadcastScreen();
        // Start first asks for the microphone with code 104; a refusal raises a dialog whose
        // negative button finishes the screen.
        start.startButton.performClick();
        answer(start, 104, new String[]{Manifest.permission.RECORD_AUDIO}, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_permission_missing_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());

        start = broadcastScreen();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A title of spaces counts as empty: a toast is shown and the button stays enabled.
        start.titleEditText.setText("   ");
        start.startButton.performClick();
        assertEquals(app.getString(R.string.live_error_steam_title_msg), toast());
        assertTrue(start.startButton.isEnabled());
    }

    @Test
    public void theBroadcastIsRequestedUpToGooglesToken() throws Exception {
        ActivityLiveYoutubeStart start = broadcastScreen();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start.titleEditText.setText("Evening stream");
        // Selects the spinner's second privacy entry.
        start.privacySpinner.setSelection(1);
        start.startButton.performClick();
        // The button is disabled while the request runs and enabled again when it fails.
        assertFalse(start.startButton.isEnabled());
        // Without Google Play services the token request fails: the generic error is shown and
        // nothing is streamed.
        waitFor(start.startButton::isEnabled);
        assertEquals(app.getString(R.string.some_error_occured), toast());
        assertNull(YoutubeAPI.getInstance().liveModel);
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());

        // Google's consent screen (request 2022) refused: the user is told why it is needed.
        start.onActivityResult(2022, Activity.RESULT_CANCELED, null);
        // A refused consent result (code 2022) shows a toast saying the account permission is
        // needed.
        assertEquals(app.getString(R.string.manage_account_permission_required_message), toast());

        // The camera refused after a camera-mode broadcast (request 106): no camera stream opens.
        String[] camera = PermissionUtils.getCameraPermissions();
        // One denied result per camera permission, the same length as the array the code compares
        // against.
        int[] refused = new int[camera.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // A refused camera reply to code 106 opens no camera stream.
        start.onRequestPermissionsResult(106, camera, refused);
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void theEnableStreamingHelpOpensTheLiveDashboard() {
        ActivityLiveYoutubeEnableStreaming help = Robolectric.buildActivity(ActivityLiveYoutubeEnableStreaming.class).setup().get();
        assertEquals(app.getString(R.string.activate_live_stream_txt), help.titleText.getText().toString());
        // The start button opens the live dashboard with ACTION_VIEW and finishes the help screen.
        help.startButton.performClick();
        Intent dashboard = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dashboard.getAction());
        assertEquals("https://www.youtube.com/live_dashboard", dashboard.getDataString());
        assertTrue(help.isFinishing());
    }

    private ActivityDisplayRtmp screenStream(String url) {
        // "main_floating_action_type" set to "start_stream" makes the screen ask for capture
        // consent on creation, which the tests read right after building it.
        return Robolectric.buildActivity(ActivityDisplayRtmp.class, new Intent(app, ActivityDisplayRtmp.class)
                .putExtra("url", url).putExtra("main_floating_action_type", "start_stream")).setup().get();
    }

    @Test
    public void theScreenStreamReachesTheIngestAndStopsWhenTheBroadcastCannotGoLive() throws Exception {
        signedIn();
        // A live model with broadcast, stream and chat ids is set as if the broadcast had been
        // created.
        YoutubeAPI.getInstance().setLiveModel(new LiveYoutubeFinalModel("b-1", "abcd-1234", "chat-1"));
        // rtmpDisplay is static; it is cleared so the display checked at the end is this screen's.
        ActivityDisplayRtmp.rtmpDisplay = null;
        ActivityDisplayRtmp stream = screenStream(INGEST);
        Intent consent = shadowOf(stream).getNextStartedActivityForResult().intent;
        shadowOf(stream).receiveResult(consent, Activity.RESULT_OK, new Intent());

        // The app connects, reports success, then drops the link because the broadcast cannot go
        // live without a token; a read of -1 confirms the close.
        try (Socket client = ingest.accept()) {
            waitFor(() -> app.getString(R.string.connection_is_successfull).equals(toast()));
            waitFor(() -> app.getString(R.string.connection_is_disconnected).equals(toast()));
            assertEquals(-1, client.getInputStream().read());
        }
        // The screen finishes on a posted step, which runs once the clock has moved 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(stream.isFinishing());
        assertFalse(ActivityDisplayRtmp.rtmpDisplay.isStreaming());
    }

    @Test
    public void aRefusedScreenCaptureOrAnUnreachableIngestEndsTheScreenStream() throws Exception {
        ActivityDisplayRtmp.rtmpDisplay = null;
        ActivityDisplayRtmp stream = screenStream(INGEST);
        Intent consent = shadowOf(stream).getNextStartedActivityForResult().intent;
        // Refused capture consent shows permission_is_denied and finishes the screen.
        shadowOf(stream).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_is_denied), toast());
        assertTrue(stream.isFinishing());

        // A second screen reuses none of the finished one's display.
        ingest.close();
        // With the listener closed the connection fails; the screen shows connection_failed and
        // finishes.
        stream = screenStream(INGEST);
        shadowOf(stream).receiveResult(shadowOf(stream).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // stream is reassigned above, so the lambda needs this separate variable that never
        // changes.
        ActivityDisplayRtmp failed = stream;
        waitFor(failed::isFinishing);
        assertEquals(app.getString(R.string.connection_failed), toast());
    }

    private RtmpActivity cameraStream() throws Exception {
        signedIn();
        // The chat_model extra gives the camera screen the chat ids it sends and polls with.
        return Robolectric.buildActivity(RtmpActivity.class, new Intent(app, RtmpActivity.class)
                .putExtra("url", INGEST).putExtra("chat_model", new LiveYoutubeFinalModel("b-1", "abcd-1234", "chat-1"))
                .putExtra("main_floating_action_type", "start_stream")).setup().get();
    }

    @Test
    public void theCameraStreamReachesTheIngestAndEndsWhenTheIngestCloses() throws Exception {
        RtmpActivity camera = cameraStream();
        camera.startStopButton.performClick();
        try (Socket client = ingest.accept()) {
            waitFor(() -> app.getString(R.string.connection_is_successfull).equals(toast()));
            // Streaming stays true while connected; leaving the block closes the test's end, and
            // the app then reports the disconnect and finishes.
            assertTrue(camera.camera.isStreaming());
        }
        waitFor(camera::isFinishing);
        assertEquals(app.getString(R.string.connection_is_disconnected), toast());
        assertFalse(camera.camera.isStreaming());
    }

    @Test
    public void theCameraSettingsPanelSwitchesVideoAndAudio() throws Exception {
        RtmpActivity camera = cameraStream();
        camera.settingButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings panel is added to relative_container by a transaction, so idle runs before
        // it is looked up.
        FragmentRtmpSetting settings = (FragmentRtmpSetting) camera.getSupportFragmentManager().findFragmentById(R.id.relative_container);
        assertNotNull(settings);
        settings.cameraSwitch.setChecked(false);
        // Turning the camera switch off disables video and clears the camera preference.
        assertFalse(camera.camera.isVideoEnabled());
        assertFalse(PreferenceHelper.getInstance().isRtmpIsCamera());
        settings.audioSwitch.setChecked(false);
        // The audio switch mutes and unmutes the stream's audio in both directions.
        assertTrue(camera.camera.isAudioMuted());
        settings.audioSwitch.setChecked(true);
        assertFalse(camera.camera.isAudioMuted());
    }

    @Test
    public void theCameraSwitchesOnlyWhenThereIsAnother() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // With only a back camera registered, the switch button shows a toast and keeps the
        // camera.
        ShadowCamera.addCameraInfo(0, back);
        RtmpActivity camera = cameraStream();
        camera.findViewById(R.id.img_switch_camera).performClick();
        assertEquals("This device has no other camera", ShadowToast.getTextOfLatestToast());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Reset so a null latest toast proves the switch with a front camera present showed none.
        ShadowToast.reset();
        camera.findViewById(R.id.img_switch_camera).performClick();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aChatMessageIsSentUpToGooglesToken() throws Exception {
        RtmpActivity camera = cameraStream();
        camera.chatButton.performClick();
        assertEquals(View.VISIBLE, camera.chatSlider.getVisibility());
        camera.chatInput.setText("Hello chat");
        camera.sendButton.performClick();
        // Sending fails at the token step; the toast reads " comments failed : ", spaces included,
        // and the input is cleared anyway.
        waitFor(() -> " comments failed : ".equals(toast()));
        assertEquals("", camera.chatInput.getText().toString());

        // Once live (YoutubeAPI reports it), the chat is polled; a new start or Back ends the poller
        // while it waits between polls.
        camera.onConnectionStarted();
        // TIMED_WAITING means the poller is sleeping between polls.
        Thread first = camera.chatThread;
        waitFor(() -> first.getState() == Thread.State.TIMED_WAITING);
        camera.onConnectionStarted();
        // A second onConnectionStarted ends the first poller; join is bounded at 3 s so a poller
        // that never stops fails the test instead of hanging it.
        first.join(3000);
        assertFalse(first.isAlive());
        Thread second = camera.chatThread;
        waitFor(() -> second.getState() == Thread.State.TIMED_WAITING);
        camera.onBackPressed();
        second.join(3000);
        assertFalse(second.isAlive());

        // Without a chat model, a message has nowhere to go.
        RtmpActivity noChat = Robolectric.buildActivity(RtmpActivity.class).setup().get();
        // Built without extras, so there is no chat model; the message is not sent and stays in
        // the input.
        noChat.chatInput.setText("Hello");
        noChat.sendButton.performClick();
        assertEquals("Hello", noChat.chatInput.getText().toString());
    }
}
