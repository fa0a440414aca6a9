/*
 * Reads an integer action code from the launching intent, makes sure the permissions that action
 * needs are granted, and then asks the system for screen-capture consent, starts audio recording,
 * or reports a camera grant. Each outcome is sent as a "RunningServiceCheck" broadcast, and the
 * activity then finishes. Control runs from onCreate into one of the check methods. When a
 * permission is missing, it resumes later through onRequestPermissionsResult and
 * permissionCallback. Capture consent comes back in onActivityResult under request code 1005 and
 * ends in handleCaptureResult. launchAction is the shared state that every later step reads, so it
 * must hold the final action before any permission or capture result arrives. Codes 6 and 7 open
 * share sheets instead.
 */
package com.midarex.screenrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.alertdialog.CustomDialogActionMore;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.helper.PermissionUtils;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchFinalModel;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchUserOutputModel;
import com.midarex.screenrecorder.view.SweetToast;

public class ActivityRecording extends AppCompatActivity {
    /**
     * Stays 0 when the intent has no "main_floating_action_type" extra, and in that case onCreate
     * starts none of the flows.
     */
    public int launchAction = 0;
    /**
     * Assigned only in handleCaptureResult for action 1345, from the "extra_pakg_name" extra.
     */
    public String packageName = "";
    public MediaProjectionManager projectionManager;
    /**
     * Kept so that handleCaptureResult can still read the launch extras after the capture consent
     * screen returns.
     */
    public Bundle extras;
    /**
     * Filled only for action 1399. handleCaptureResult adds it to the broadcast only when it is
     * non-null.
     */
    public LiveTwitchFinalModel liveStreamModel;
    // Request codes: 102 storage, 104 audio, 105 storage and camera, 106 camera
    public PermissionUtils.GrantedResultDelgate permissionCallback = (granted, requestCode) -> {
            // Request code 104 serves two flows: audio-only recording (launchAction 1344, from the
            // 1346 dialog) and the 1399 live stream, which still needs screen capture.
            // launchAction decides which one continues.
            if (granted) {
                LogHelper.logError(" granted ", " permission result : ");
                if (requestCode == 104) {
                    if (launchAction == 1344) {
                        startAudioRecording();
                    } else {
                        startScreenCapture();
                    }
                } else if (requestCode == 102) {
                    startScreenCapture();
                } else if (requestCode == 105) {
                    startScreenCapture();
                } else if (requestCode == 106) {
                    notifyCameraPermissionGranted();
                }

            } else {
                // On a denial, each of the four known codes shows its own toast. An unknown code
                // shows no toast, but the activity still finishes.
                LogHelper.logError(" denied ", " permission result : ");
                if (requestCode == 104) {
                    SweetToast.show(this, getString(R.string.audio_permission_denied));

                } else if (requestCode == 102) {
                    SweetToast.show(this, getString(R.string.read_write_permission_necessary));

                }  else if (requestCode == 105) {
                    SweetToast.show(this, getString(R.string.read_write_permission_necessary));

                }  else if (requestCode == 106) {
                    SweetToast.show(this, getString(R.string.camera_permission_required));

                }
                LogHelper.logError(" denied ", " permission result : ");
                finish();
            }
        };

    /**
     * Tells the receiver that the camera permission is available, then closes, because this
     * activity has nothing left to do for action 1347.
     */
    public final void notifyCameraPermissionGranted() {
        Intent runningServiceIntent= new Intent("RunningServiceCheck");
        runningServiceIntent.putExtra("recording_operation", "camera_permission_granted");
        sendBroadcast(runningServiceIntent);
        finish();
    }

    public void moveToBackground() {
        // Passing true moves the whole task to the back even when this activity is not the task's
        // root.
        moveTaskToBack(true);
    }
   /**
    * Used by the 1346 dialog after it sets launchAction to 1344. If the permission is missing, the
    * flow resumes in permissionCallback under code 104.
    */
   public void checkAudioPermission(){
       if (!PermissionUtils.hasPermissions(this, PermissionUtils.getAudioPermissions())) {
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               PermissionUtils.requestPermissions(this, PermissionUtils.getAudioPermissions(), 104);
           }
           return;
       }
       startAudioRecording();
   }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1005: screen capture request
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 1005) {

            // The user declined capture consent. If MyApplication.inForeground is set, the task is
            // also removed from recents; otherwise only this activity closes.
            SweetToast.show(this, getString(R.string.screen_capturing_permission_denied));
            if (MyApplication.inForeground) {
                finishAndRemoveTask();
            } else {
                finish();
            }

        } else {
            // Any result other than RESULT_CANCELED for 1005 reaches here. The output folders are
            // created before the broadcast is sent.
            if (requestCode == 1005) {
                Helper.createVideosDirectory(this);
                Helper.createScreenshotsDirectory(this);

                // The consent intent and result code are passed on unchanged, because the receiver
                // needs both to obtain the projection.
                handleCaptureResult(intent, resultCode);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        // Must be set before any path reaches startScreenCapture, which dereferences it.
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        if (getIntent() != null) {
            extras = getIntent().getExtras();
            if (extras != null) {
                if (getIntent().hasExtra("main_floating_action_type")) {
                    launchAction = extras.getInt("main_floating_action_type");

                    // Codes 1340, 1341, 1343 and 1345 need only the storage group (request code
                    // 102) before capture. 1342 needs storage plus camera (request code 105).
                    if (launchAction == 1341 || launchAction == 1340 ||
                            launchAction == 1343 ||
                            launchAction == 1345) {

                        checkStoragePermission();


                    }else if (launchAction == 1342) {
                        checkRecordPermission();
                    }
                    else if (launchAction == 1399) {
                        // The model is read before the permission check so that it is already in
                        // place when capture finishes, whether capture starts here or from
                        // permissionCallback.
                        liveStreamModel = (LiveTwitchFinalModel) getIntent().getSerializableExtra("live_vid_stream_url");
                        if (!PermissionUtils.hasPermissions(this, PermissionUtils.getAudioPermissions())) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                PermissionUtils.requestPermissions(this, PermissionUtils.getAudioPermissions(), 104);
                            }
                            return;
                        }
                        startScreenCapture();

                    }
                    else if (launchAction == 1346) {
                        // Choice 1 rewrites launchAction to 1344 for audio only. Choice 2 opens
                        // the games list and closes. Choice 3 rewrites it to 1342 for
                        // storage-and-camera capture. The rewrite matters because
                        // permissionCallback and handleCaptureResult read launchAction later.
                        CustomDialogActionMore choiceDlg = CustomDialogActionMore.newInstance(false);
                        choiceDlg.setCancelable(true);
                        choiceDlg.setActionListener(action -> {
                            switch (action) {
                                case 1:
                                    choiceDlg.dismiss();
                                    launchAction =  1344;
                                    checkAudioPermission();
                                    break;
                                case 2:
                                    choiceDlg.dismiss();
                                    startActivity(
                                            new Intent(this, ActivityGamesList.class));
                                    finish();
                                    break;
                                case 3:
                                    choiceDlg.dismiss();

                                    launchAction =  1342;
                                    checkRecordPermission();
                                    break;
                                default:
                                    break;
                            }
                        });
                        choiceDlg.show(getSupportFragmentManager(), "CustomDialogActionMore");
                    }else if (launchAction == 1347){
                        // Code 1347 only checks the camera permission and reports the grant; it
                        // never requests screen capture.
                        checkCameraPermission();
                    }
                    else {
                        // Any other code except 6 and 7 does nothing here.
                        if (launchAction == 6) {

                            shareLiveLink();
                        } else if (launchAction == 7) {

                            shareLiveStream();

                        }
                    }

                }
            }

        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils turns the raw arrays into one granted flag and calls permissionCallback
        // with the same request code.
        PermissionUtils.handlePermissionResult(requestCode, permissions, grantResults, this, permissionCallback);
    }
    /**
     * Checks the camera group under request code 106. When it is already granted, the grant is
     * reported at once.
     */
    public void checkCameraPermission() {
        if (!PermissionUtils.hasPermissions(this, PermissionUtils.getCameraPermissions())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestPermissions(this, PermissionUtils.getCameraPermissions(), 106);
            }
            return;
        }
        notifyCameraPermissionGranted();

    }

    /**
     * Checks the storage group under request code 102. When it is already granted, capture consent
     * is requested at once.
     */
    public void checkStoragePermission() {
        if (!PermissionUtils.hasPermissions(this, PermissionUtils.getStoragePermissions())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestPermissions(this, PermissionUtils.getStoragePermissions(), 102);
            }
            return;
        }
        startScreenCapture();
    }
    /**
     * Checks the combined storage-and-camera group under request code 105. When it is already
     * granted, capture consent is requested at once.
     */
    public void checkRecordPermission() {
        if (!PermissionUtils.hasPermissions(this, PermissionUtils.getStorageAndCameraPermissions())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestPermissions(this, PermissionUtils.getStorageAndCameraPermissions(), 105);
            }
            return;
        }
        startScreenCapture();
    }
    public final void shareLiveStream() {
        // When no Twitch user is stored, nothing is shared and the activity does not finish here.
        LiveTwitchUserOutputModel liveTwitchUserOutputModel = PreferenceHelper.getInstance().getUserInfoTwitch();
        if (liveTwitchUserOutputModel != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, "" + getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "" + getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.id_live_stream_share_text), "https://www.twitch.tv/" + liveTwitchUserOutputModel.getName()));

            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            finish();
        }
    }

    public final void shareLiveLink() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.live_share_subject));
        // The shared text is exactly the stored YouTube stream URL.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, PreferenceHelper.getInstance().getYoutubeStreamUrl());
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent finalIntent = Intent.createChooser(sharingIntent, getString(R.string.live_share_link));
        startActivity(finalIntent);
        finish();
    }

    /**
     * The task goes to the back before the start_audio_recording broadcast is sent.
     */
    public final void startAudioRecording() {
        moveToBackground();
        Intent runningServiceIntent= new Intent("RunningServiceCheck");
        runningServiceIntent.putExtra("recording_operation", "start_audio_recording");
        sendBroadcast(runningServiceIntent);
        finish();
    }

    /**
     * The system consent result comes back in onActivityResult under request code 1005. An
     * exception here is only logged, and the activity stays open.
     */
    public final void startScreenCapture() {
        try {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1005);
        } catch (Exception e) {
            LogHelper.logError("", " exception in screenmirro : " + e.toString());
        }

    }


    /**
     * Maps launchAction to the receiver's operation string: 1341 and 1345 start recording, 1340
     * takes a screenshot, 1342 interactive, 1343 explainer, 1399 Twitch. For 1399 without a model,
     * no operation extra is added.
     */
    public final void handleCaptureResult(Intent data, int resultCode) {

        Intent runningServiceIntent = new Intent("RunningServiceCheck");
        if (launchAction == 1341 || launchAction == 1345) {
            runningServiceIntent.putExtra("recording_operation", "com.orpheusdroid.screenrecorder.services.action.startrecording");
        } else if (launchAction == 1340) {
            runningServiceIntent.putExtra("recording_operation", "take_screenshot");

        } else if (launchAction == 1342) {
            runningServiceIntent.putExtra("recording_operation", "start_interactive_video");

        } else if (launchAction == 1343) {
            runningServiceIntent.putExtra("recording_operation", "start_expaliner_video");
        } else if (launchAction == 1399) {
            if (liveStreamModel != null) {
                runningServiceIntent.putExtra("recording_operation", "start_twitch_recording");
                runningServiceIntent.putExtra("live_vid_stream_url", liveStreamModel);
            }
        }

        runningServiceIntent.putExtra("strImagePath", data);
        runningServiceIntent.putExtra("result", resultCode);
        // setPackage limits delivery of this broadcast to receivers inside this app.
        runningServiceIntent.setPackage(getPackageName());
        sendBroadcast(runningServiceIntent);
        if (extras != null) {
            // Example: launchAction 1345 with a package name that has a launcher entry. Recording
            // is broadcast, then that app is opened on top. A package without a launch intent
            // closes this activity and its affinity stack instead.
            if (launchAction == 1345) {
                packageName = extras.getString("extra_pakg_name");
                // With an empty or missing name, nothing is launched and the activity just
                // finishes.
                if (!TextUtils.isEmpty(packageName)) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent == null) {
                        finish();
                        finishAffinity();
                        return;
                    }
                    startActivity(launchIntent);
                }
            } else {
                moveToBackground();
            }
        } else {
            moveToBackground();
        }

        finish();


    }
}
