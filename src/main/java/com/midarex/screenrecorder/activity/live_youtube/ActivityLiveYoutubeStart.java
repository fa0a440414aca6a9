/*
 * Lets a signed-in Google account create a YouTube live broadcast from a title, description and
 * privacy choice, then hands the resulting RTMP ingest URL to a streaming screen. The start button
 * runs checkPermissionsAndStart, which secures audio permission (request 104) before
 * startLiveBroadcast calls YoutubeAPI asynchronously. On success the broadcast model is stored in
 * YoutubeAPI and preferences, and in the rtmpUrl and liveModel fields. Those fields are shared
 * with permissionCallback, so that when camera permission (request 106) is granted later, the RTMP
 * screen can still be opened with them. The options menu either signs out, or signs out and
 * reopens the login screen.
 */
package com.midarex.screenrecorder.activity.live_youtube;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityBaseToolbar;
import com.midarex.screenrecorder.activity.live_rtmp.RtmpActivity;
import com.midarex.screenrecorder.api.YoutubeAPI;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PermissionUtils;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveYoutubeModel.LiveYoutubeFinalModel;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

import de.hdodenhof.circleimageview.CircleImageView;
import io.reactivex.observers.DisposableSingleObserver;

public class ActivityLiveYoutubeStart extends ActivityBaseToolbar implements View.OnClickListener {

    public AppCompatButton startButton;
    public ProgressBar progressBar;
    public ImageView backButton, clearTitleButton;
    public AppCompatEditText titleEditText, descriptionEditText;
    public AppCompatSpinner privacySpinner;
    /**
     * Read from the "live_type" extra; it stays empty when the extra is missing. Only the value
     * "rtmp", compared ignoring case, selects the camera RtmpActivity route; any other value,
     * empty included, goes to ActivityDisplayRtmp.
     */
    public String liveType = "";
    public GoogleSignInAccount account;
    public WP10ProgressBar wp10ProgressBar;
    public CircleImageView profileImage;
    /**
     * Empty until a broadcast succeeds; it must be set before request 106 can be answered, because
     * permissionCallback reads it then.
     */
    public String rtmpUrl = "";
    public LiveYoutubeFinalModel liveModel = null;
    /**
     * Called by PermissionUtils.handlePermissionResult from onRequestPermissionsResult. A denied
     * audio request (104) shows a dialog that can retry or close the screen. A granted camera
     * request (106) opens RtmpActivity with the values saved by startLiveBroadcast; a denied 106
     * does nothing and leaves this screen open.
     */
    public PermissionUtils.GrantedResultDelgate permissionCallback = (isGranted, requestCode) -> {
        if (requestCode == 104) {
            if (isGranted) startLiveBroadcast();
            else showAudioPermissionDialog();
        } else if (requestCode == 106 && isGranted) {
            // Same extras as the direct RtmpActivity launch in startLiveBroadcast, so both routes
            // give the streaming screen identical input.
            startActivity(new Intent(ActivityLiveYoutubeStart.this, RtmpActivity.class)
                    .putExtra("url", rtmpUrl)
                    .putExtra("chat_model", liveModel)
                    .putExtra("main_floating_action_type", "start_stream"));
            finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_live_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignores menu actions while closing, so a sign-out is never begun on an activity that is
        // already going away.
        if (isFinishing())
            return super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if (id == android.R.id.home) finish();
        else if (id == R.id.action_logout) {
            // The progress overlay stays up until the sign-out Single reports success or error;
            // both callbacks hide it.
            wp10ProgressBar.showProgressBar();
            YoutubeAPI.getInstance().signOut(ActivityLiveYoutubeStart.this)
                    .subscribe(new DisposableSingleObserver<Boolean>() {
                        @Override
                        public void onSuccess(Boolean signedOut) {
                            wp10ProgressBar.hideProgressBar();
                            // When signOut reports false, only the overlay is hidden and the user
                            // stays here. On true, the shared live model is cleared before
                            // finishAffinity closes this activity and those beneath it in the
                            // task.
                            if (signedOut) {
                                YoutubeAPI.getInstance().setLiveModel(null);
                                ActivityCompat.finishAffinity(ActivityLiveYoutubeStart.this);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            wp10ProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    });
        } else if (id == R.id.action_changeaccount) {
            wp10ProgressBar.showProgressBar();
            YoutubeAPI.getInstance().signOut(ActivityLiveYoutubeStart.this)
                    .subscribe(new DisposableSingleObserver<Boolean>() {
                        @Override
                        public void onSuccess(Boolean signedOut) {
                            wp10ProgressBar.hideProgressBar();
                            if (signedOut) {
                                YoutubeAPI.getInstance().setLiveModel(null);
                                ActivityCompat.finishAffinity(ActivityLiveYoutubeStart.this);
                                // Reopens the sign-in flow after the old account is cleared, so a
                                // different account can be chosen.
                                startActivity(new Intent(ActivityLiveYoutubeStart.this, ActivityYoutubeLogin.class));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            wp10ProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    });
        }

        // Always reached, including after home, logout or change account have been handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results on to PermissionUtils, which reports the outcome through
        // permissionCallback.
        PermissionUtils.handlePermissionResult(requestCode, permissions, grantResults, ActivityLiveYoutubeStart.this, permissionCallback);
    }

    /**
     * Disables the start button while a broadcast request is running, so repeated taps cannot send
     * a second create call. INVISIBLE keeps the spinner's layout space, so the form does not
     * shift.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            startButton.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start) {
            checkPermissionsAndStart();
        } else if (v.getId() == R.id.img_tooblar_back) {
            onBackPressed();
        } else if (v.getId() == R.id.img_clear_title) {
            titleEditText.setText("");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_youtube_start);
        if (getIntent() != null && getIntent().hasExtra("live_type")) {
            liveType = getIntent().getStringExtra("live_type");
        }
        initViews();
        initToolbar();
        initAccount();
    }

    public final void initViews() {
        progressBar = findViewById(R.id.progressbar);
        titleEditText = findViewById(R.id.edittext_title);
        descriptionEditText = findViewById(R.id.edittext_description);
        startButton = findViewById(R.id.btn_start);
        privacySpinner = findViewById(R.id.spinner_privacy);
        backButton = findViewById(R.id.img_tooblar_back);
        clearTitleButton = findViewById(R.id.img_clear_title);
        wp10ProgressBar = findViewById(R.id.wp10progressBar);
        wp10ProgressBar.hideProgressBar();

        startButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearTitleButton.setOnClickListener(this);
    }

    public final void initAccount() {
        profileImage = findViewById(R.id.id_live_youtube_profile_image);
        account = YoutubeAPI.getInstance().getSignedInAccount(this);
        // A null account means nobody is signed in: no image is loaded and the stored profile URL
        // is left as it was.
        if (account != null) {
            String photoUrl = null;
            try {
                // getPhotoUrl returns null for accounts without a photo; toString then throws, and
                // the catch below clears both the local value and the stored profile URL.
                photoUrl = this.account.getPhotoUrl().toString();
                PreferenceHelper.getInstance().setProfileUrl(photoUrl);
            } catch (Exception e) {
                e.printStackTrace();
                photoUrl = null;
                PreferenceHelper.getInstance().setProfileUrl(null);
            }
            if (!TextUtils.isEmpty(photoUrl)) {
                // Glide uses the application context, so the load is not bound to this activity's
                // lifecycle. The profile drawable serves as both placeholder and error image, and
                // the image is center-cropped.
                RequestBuilder<Drawable> requestBuilder = Glide.with(getApplicationContext()).load(photoUrl);
                requestBuilder.apply(new RequestOptions().placeholder(R.drawable.ic_profile).error(R.drawable.ic_profile).centerCrop());
                requestBuilder.into(profileImage);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isFinishing())
            return;
        // On RESULT_OK, request 2022 replays the start button, which runs the whole path again,
        // permission check included; any other result only shows a message.
        if (requestCode == 2022) {
            if (resultCode == RESULT_OK) {
                startButton.performClick();
            } else {
                SweetToast.show(this, getString(R.string.manage_account_permission_required_message));
            }
        }
    }

    /**
     * With audio permission already granted, the broadcast starts at once. Otherwise request 104
     * is made and the answer arrives through permissionCallback.
     */
    public void checkPermissionsAndStart() {
        if (PermissionUtils.hasPermissions(this, PermissionUtils.getAudioPermissions())) {
            startLiveBroadcast();
        } else {
            PermissionUtils.requestPermissions(this, PermissionUtils.getAudioPermissions(), 104);
        }
    }

    public final void showAudioPermissionDialog() {
        // "Turn it on" asks for the permission again through checkPermissionsAndStart; cancel
        // closes this screen.
        new AlertDialog.Builder(this)
                .setMessage(R.string.audio_permission_missing_message)
                .setPositiveButton(R.string.turn_it_on, (dialog, which) -> {
                    dialog.dismiss();
                    checkPermissionsAndStart();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .show();
    }

    public final void startLiveBroadcast() {
        // Checks run in order, each with its own message: network first, then a title that is not
        // blank once trimmed.
        if (Helper.isNetworkAvailable(ActivityLiveYoutubeStart.this)) {
            if (!TextUtils.isEmpty(titleEditText.getText().toString().trim())) {
                // The spinner position indexes the privacy string array, and the chosen entry is
                // sent as the privacy status, so the array must list the same entries in the same
                // order as the spinner. For example, position 1 sends the array's second entry.
                String privacyStatus = getResources().getStringArray(R.array.id_youtube_live_privacy_types)[privacySpinner.getSelectedItemPosition()];
                String description = descriptionEditText.getText().toString();

                setLoading(true);

                // The title is sent untrimmed; trimming is only used for the blank check above.
                YoutubeAPI.getInstance()
                        .createLiveBroadcast(ActivityLiveYoutubeStart.this, titleEditText.getText().toString(), privacyStatus, description)
                        .subscribe(new DisposableSingleObserver<LiveYoutubeFinalModel>() {
                            @Override
                            public void onSuccess(LiveYoutubeFinalModel liveModel) {
                                // The model goes into the YoutubeAPI singleton for later screens,
                                // and the watch URL built from the broadcast ID is saved together
                                // with the title.
                                YoutubeAPI.getInstance().setLiveModel(liveModel);
                                PreferenceHelper.getInstance().setYoutubeStreamUrl("https://www.youtube.com/watch?v=" + liveModel.getBroadcastID());
                                PreferenceHelper.getInstance().setStreamTitle(titleEditText.getText().toString());
                                setLoading(false);
                                // The ingest URL is the fixed YouTube RTMP prefix followed by the
                                // stream CDN title; for example, a CDN title "abcd-1234" ends the
                                // URL with "abcd-1234".
                                rtmpUrl = "rtmp://a.rtmp.youtube.com/live2/" + liveModel.getStreamCDNTitle();
                                ActivityLiveYoutubeStart.this.liveModel = liveModel;

                                if (!TextUtils.isEmpty(liveType)) {
                                    if (liveType.equalsIgnoreCase("rtmp")) {
                                        if (!PermissionUtils.hasPermissions(ActivityLiveYoutubeStart.this, PermissionUtils.getCameraPermissions())) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                PermissionUtils.requestPermissions(ActivityLiveYoutubeStart.this, PermissionUtils.getCameraPermissions(), 106);
                                            }
                                            // Returns before finish() so the activity survives to
                                            // receive the 106 result; permissionCallback then
                                            // opens RtmpActivity and finishes.
                                            return;
                                        } else {
                                            startActivity(new Intent(ActivityLiveYoutubeStart.this, RtmpActivity.class)
                                                    .putExtra("url", rtmpUrl)
                                                    .putExtra("chat_model", ActivityLiveYoutubeStart.this.liveModel)
                                                    .putExtra("main_floating_action_type", "start_stream"));
                                        }
                                    } else {
                                        startActivity(new Intent(ActivityLiveYoutubeStart.this, ActivityDisplayRtmp.class)
                                                .putExtra("url", rtmpUrl)
                                                .putExtra("main_floating_action_type", "start_stream"));
                                    }
                                } else {
                                    startActivity(new Intent(ActivityLiveYoutubeStart.this, ActivityDisplayRtmp.class)
                                            .putExtra("url", rtmpUrl)
                                            .putExtra("main_floating_action_type", "start_stream"));
                                }
                                // Reached by every branch that started a streaming screen, so this
                                // screen leaves the back stack.
                                finish();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Re-enables the form and clears the shared live model, so later
                                // screens never see a stale broadcast.
                                setLoading(false);
                                YoutubeAPI.getInstance().setLiveModel(null);
                                boolean isKnownError = false;
                                // Matching is by class-name substring. getCanonicalName is null
                                // for anonymous classes, which TextUtils.isEmpty covers. For a
                                // UserRecoverableAuthIOException nothing is shown here at all.
                                if (TextUtils.isEmpty(e.getClass().getCanonicalName())
                                        || !e.getClass().getCanonicalName().contains("auth.UserRecoverableAuthIOException")) {
                                    // Known errors are found by substring matches on the message,
                                    // checked in order, and the first match wins. When the
                                    // activity is finishing or the message is empty, isKnownError
                                    // stays false and the generic toast is shown.
                                    if (!isFinishing() && !TextUtils.isEmpty(e.getMessage())) {
                                        isKnownError = true;

                                        if (e.getMessage().contains("youtube.liveBroadcast") && e.getMessage().contains("liveStreamingNotEnabled")) {
                                            // OK opens the screen explaining how to enable live
                                            // streaming. Taps outside do not dismiss the dialog,
                                            // but the back key still can.
                                            Dialog dialog = new AlertDialog.Builder(ActivityLiveYoutubeStart.this).setMessage("Live Streaming not enable for this Youtube account. Please, go to Youtube Channel and enable Live Streaming.").setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                                                if (!isFinishing()) {
                                                    startActivity(new Intent(getApplicationContext(), ActivityLiveYoutubeEnableStreaming.class));
                                                }
                                            }).create();
                                            dialog.setCanceledOnTouchOutside(false);
                                            dialog.show();
                                        } else if (e.getMessage().contains("youtube.liveBroadcast") && e.getMessage().contains("userRequestsExceedRateLimit")) {
                                            SweetToast.show(ActivityLiveYoutubeStart.this, "User requests exceed the rate limit.Please try with another account.");
                                        } else if (e.getMessage().contains("youtube.liveBroadcast") && e.getMessage().contains("User has too many live or scheduled broadcasts.")) {
                                            SweetToast.show(ActivityLiveYoutubeStart.this, "User has too many live or scheduled broadcasts.");
                                        } else if (e.getMessage().contains("youtube.liveStream") && e.getMessage().contains("Format is required")) {
                                            SweetToast.show(ActivityLiveYoutubeStart.this, "Can't create stream");
                                        } else if (e.getMessage().contains("errors") && e.getMessage().contains("usageLimits")) {
                                            SweetToast.show(ActivityLiveYoutubeStart.this, "Daily Limit Exceeded.");
                                        } else {
                                            // Not a known case: the generic error below is shown.
                                            isKnownError = false;
                                        }
                                    }
                                    if (!isKnownError) {
                                        SweetToast.show(ActivityLiveYoutubeStart.this, getString(R.string.some_error_occured));
                                    }
                                }
                            }
                        });
            } else {
                SweetToast.show(ActivityLiveYoutubeStart.this, getString(R.string.live_error_steam_title_msg));
            }
        } else {
            SweetToast.show(ActivityLiveYoutubeStart.this, getString(R.string.no_internet_connection));
        }
    }
}
