/*
 * Drives ActivityRecording through Robolectric with a given action type, then checks what reaches
 * the recording service. Each test starts the activity and answers its permission and
 * screen-capture prompts. It then reads the "RunningServiceCheck" broadcasts, which
 * serviceCommands collects in the order they were sent. The notification test sends broadcasts
 * straight to the receivers. It checks that each one becomes one operation for the service, or
 * restarts ActivityRecording with the same action type.
 */
package com.midarex.screenrecorder.activity;

import static com.midarex.screenrecorder.TestDevice.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.alertdialog.CustomDialogActionMore;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchUserOutputModel;
import com.midarex.screenrecorder.receiver.BroadcastReceiverPauseRecord;
import com.midarex.screenrecorder.receiver.BroadcastReceiverResumeRecord;
import com.midarex.screenrecorder.receiver.BroadcastReceiverStopAudioRecord;
import com.midarex.screenrecorder.receiver.BroadcastReceiverStopLiveRecording;
import com.midarex.screenrecorder.receiver.BroadcastReceiverStopRecord;
import com.midarex.screenrecorder.receiver.NotificationActionBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The recording trampoline's codes and the notification's receivers, as the service hears them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The extra key that holds the operation name in every service broadcast; each test compares
     * its value against the expected operation string.
     */
    private static final String OPERATION = "recording_operation";
    /**
     * The permission array passed to TestDevice.answer matches what the activity asked for:
     * STORAGE goes with request code 102, AUDIO with 104 and STORAGE_CAMERA with 105 in the tests
     * below.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};
    private static final String[] STORAGE_CAMERA = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * The Robolectric application whose shadow records the grants, the sent broadcasts and the
     * started activities that the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestDevice.freshPreferences();
        // Reports external storage as mounted for every test;
        // videoGetsConsentAndHandsItToTheService then expects the videos directory to exist under
        // the external files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Puts the action type under "main_floating_action_type" and runs the activity through create,
     * start and resume, so any permission or capture request it makes is already queued when this
     * returns.
     */
    private ActivityRecording start(int type) {
        Intent intent = new Intent(app, ActivityRecording.class).putExtra("main_floating_action_type", type);
        return Robolectric.buildActivity(ActivityRecording.class, intent).setup().get();
    }

    /** The broadcasts the recording service would hear, in order. */
    private List<Intent> serviceCommands() {
        // Idling the main looper first delivers queued work, so posted broadcasts are counted too.
        // The shadow keeps every broadcast sent during the test, so indexes grow across calls:
        // get(1) in screenshotAndExplainerAfterGrantedStorage is the second activity's command.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "RunningServiceCheck".equals(i.getAction()))
                .collect(java.util.stream.Collectors.toList());
    }


    /** The user accepts the screen-capture prompt; the device hands back its consent token. */
    private static Intent consent(ActivityRecording activity) {
        // The capture prompt must be the next activity started for result, with request code 1005;
        // reading it removes it from the shadow's queue. The extra 42 lets the video test find
        // this same Intent inside the service command.
        assertEquals(1005, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Intent token = new Intent().putExtra("token", 42);
        // The result is matched to the started request by its intent, so the projection manager's
        // capture intent must be passed here.
        shadowOf(activity).receiveResult(activity.projectionManager.createScreenCaptureIntent(), Activity.RESULT_OK, token);
        return token;
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // The text is read from R.id.toastTitle in the toast's own view; only the latest toast is
        // kept, so call this right after the toast under test.
        return ((TextView) toast.getView().findViewById(R.id.toastTitle)).getText().toString();
    }

    @Test
    public void videoGetsConsentAndHandsItToTheService() {
        // Storage is granted before launch, so no permission request comes first and the next
        // started-for-result activity is the capture prompt.
        shadowOf(app).grantPermissions(STORAGE);
        ActivityRecording activity = start(1341);
        Intent token = consent(activity);

        // In this test, type 1341 ends in the start-recording operation. The consent Intent is
        // carried under "strImagePath" and the result code under "result". The package is set,
        // which limits delivery to this app's receivers.
        Intent command = serviceCommands().get(0);
        assertEquals("com.orpheusdroid.screenrecorder.services.action.startrecording", command.getStringExtra(OPERATION));
        assertEquals(42, ((Intent) command.getParcelableExtra("strImagePath")).getIntExtra("token", 0));
        assertEquals(Activity.RESULT_OK, command.getIntExtra("result", 0));
        assertEquals(app.getPackageName(), command.getPackage());
        assertTrue(new File(app.getExternalFilesDir(null) + Helper.videosDirName).isDirectory());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedConsentSendsNothing() {
        shadowOf(app).grantPermissions(STORAGE);
        ActivityRecording activity = start(1340);
        // With type 1340 and a cancelled result, nothing is sent to the service and a denial toast
        // appears.
        shadowOf(activity).receiveResult(activity.projectionManager.createScreenCaptureIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(serviceCommands().isEmpty());
        assertEquals(app.getString(R.string.screen_capturing_permission_denied), toastText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedStorageAsksNoConsent() {
        ActivityRecording activity = start(1340);
        // Without granted storage, the activity first asks with request code 102; a denial ends it
        // before any capture prompt, which is why the next started activity is null.
        assertEquals(102, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        answer(activity, 102, STORAGE, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("The storage permission is needed", toastText());
        assertTrue(activity.isFinishing());
        assertTrue(serviceCommands().isEmpty());
    }

    @Test
    public void screenshotAndExplainerAfterGrantedStorage() {
        ActivityRecording activity = start(1340);
        // The grant is recorded on the app as well as passed to the callback, so any later
        // permission check agrees with the answer.
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, 102, STORAGE, PackageManager.PERMISSION_GRANTED);
        consent(activity);
        assertEquals("take_screenshot", serviceCommands().get(0).getStringExtra(OPERATION));

        // A second activity of type 1343, started with storage already granted, goes straight to
        // the capture prompt; its command is the second in the accumulated list.
        consent(start(1343));
        assertEquals("start_expaliner_video", serviceCommands().get(1).getStringExtra(OPERATION));
    }

    private CustomDialogActionMore chooser(ActivityRecording activity) {
        // Type 1346 shows CustomDialogActionMore as a fragment; idling commits the pending
        // transaction before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        CustomDialogActionMore dialog = (CustomDialogActionMore)
                activity.getSupportFragmentManager().findFragmentByTag("CustomDialogActionMore");
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void moreChooserAudioNeedsNoConsent() {
        ActivityRecording activity = start(1346);
        chooser(activity).audioImage.performClick();
        // Audio asks for RECORD_AUDIO with code 104 and, once granted, sends start_audio_recording
        // with no capture prompt, as the null next activity shows.
        assertEquals(104, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(AUDIO);
        answer(activity, 104, AUDIO, PackageManager.PERMISSION_GRANTED);

        assertEquals("start_audio_recording", serviceCommands().get(0).getStringExtra(OPERATION));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreChooserAudioRefused() {
        ActivityRecording activity = start(1346);
        chooser(activity).audioImage.performClick();
        answer(activity, 104, AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.audio_permission_denied), toastText());
        assertTrue(serviceCommands().isEmpty());
    }

    @Test
    public void moreChooserGamesAndInteractive() {
        ActivityRecording games = start(1346);
        chooser(games).gameRecordImage.performClick();
        // The games choice only opens ActivityGamesList and finishes.
        assertEquals(ActivityGamesList.class.getName(), shadowOf(games).getNextStartedActivity().getComponent().getClassName());
        assertTrue(games.isFinishing());

        ActivityRecording interactive = start(1346);
        chooser(interactive).interactiveImage.performClick();
        // Interactive asks for storage and camera together with code 105, read through
        // getLastRequestedPermission, then needs capture consent like video.
        assertEquals(105, shadowOf(interactive).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE_CAMERA);
        answer(interactive, 105, STORAGE_CAMERA, PackageManager.PERMISSION_GRANTED);
        consent(interactive);
        assertEquals("start_interactive_video", serviceCommands().get(0).getStringExtra(OPERATION));
    }

    @Test
    public void cameraPermissionOnlyTellsTheService() {
        ActivityRecording activity = start(1347);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The test answers request 106 for type 1347 without checking that it was made; the
        // granted answer only turns into a camera_permission_granted command.
        answer(activity, 106, new String[]{Manifest.permission.CAMERA}, PackageManager.PERMISSION_GRANTED);
        assertEquals("camera_permission_granted", serviceCommands().get(0).getStringExtra(OPERATION));
    }

    @Test
    public void shareLinksOfTheLiveStreams() {
        PreferenceHelper.getInstance().setYoutubeStreamUrl("https://youtu.be/live1");
        // Type 6 shares the stored stream URL through a chooser; the shared Intent is nested under
        // EXTRA_INTENT.
        ActivityRecording youtube = start(6);
        Intent chooser = shadowOf(youtube).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://youtu.be/live1", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(youtube.isFinishing());

        PreferenceHelper.getInstance().setUserInfoTwitch(
                new Gson().fromJson("{\"name\":\"alice\"}", LiveTwitchUserOutputModel.class));
        ActivityRecording twitch = start(7);
        shared = shadowOf(twitch).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Type 7 builds the channel link from the stored user's name; only containment is checked,
        // so other text around the link is allowed.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.twitch.tv/alice"));
        assertTrue(twitch.isFinishing());
    }

    @Test
    public void notificationButtonsReachTheService() {
        // Each row pairs a receiver class with the operation it must forward. The loop relies on
        // the broadcast list starting empty, so the i-th command belongs to the i-th receiver.
        String[][] receivers = {
                {BroadcastReceiverPauseRecord.class.getName(), "com.orpheusdroid.screenrecorder.services.action.pauserecording"},
                {BroadcastReceiverResumeRecord.class.getName(), "com.orpheusdroid.screenrecorder.services.action.resumerecording"},
                {BroadcastReceiverStopRecord.class.getName(), "com.orpheusdroid.screenrecorder.services.action.stoprecording"},
                {BroadcastReceiverStopAudioRecord.class.getName(), "com.orpheusdroid.screenrecorder.services.action.stopaudiorecord"},
                {BroadcastReceiverStopLiveRecording.class.getName(), "stop_youtube_from_notification"}};
        for (int i = 0; i < receivers.length; i++) {
            // An explicit component reaches the receiver even though the Intent has no action.
            app.sendBroadcast(new Intent().setComponent(new ComponentName(app, receivers[i][0])));
            assertEquals(receivers[i][1], serviceCommands().get(i).getStringExtra(OPERATION));
        }

        // Each pair is the notification action sent and the type ActivityRecording must be started
        // with; all three are expected to pass through unchanged.
        int[][] actions = {{1341, 1341}, {1340, 1340}, {1346, 1346}};
        for (int[] action : actions) {
            app.sendBroadcast(new Intent(app, NotificationActionBroadcastReceiver.class)
                    .putExtra("action_from_notification", action[0]).putExtra("is_from_noti_option", true));
            // Receivers run on the main looper, so it is idled before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivityRecording.class.getName(), started.getComponent().getClassName());
            assertEquals(action[1], started.getIntExtra("main_floating_action_type", 0));
        }
    }
}
