/*
 * Gets a Google sign-in for YouTube live streaming and then opens ActivityLiveYoutubeStart,
 * passing the live_type extra on unchanged. onCreate forwards at once when an account is already
 * signed in. Otherwise it launches the Google sign-in intent with request 9001, whose result comes
 * back through onActivityResult to handleSignInResult. Each sign-in outcome, success or failure,
 * ends by finishing this activity, and with no network it closes straight away.
 */
package com.midarex.screenrecorder.activity.live_youtube;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.api.YoutubeAPI;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

public class ActivityYoutubeLogin extends AppCompatActivity {

    public GoogleSignInClient signInClient;
    public WP10ProgressBar progressBar;
    public String liveType = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_login);
        if (getIntent().getExtras() != null && getIntent().hasExtra("live_type")) {
            liveType = getIntent().getStringExtra("live_type");
        }

        progressBar = findViewById(R.id.wp10progressBar);
        // Shown as soon as the screen is created and hidden in onPause and onDestroy, so it covers
        // only the gap before the sign-in UI or the next screen takes over.
        progressBar.showProgressBar();

        if (MyApplication.getInstance().isNetworkConnected()) {
            if (YoutubeAPI.getInstance().getSignedInAccount(this) == null) {
                // Only the email scope is requested; the email is later stored both as the YouTube
                // account email and as the user id.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

                signInClient = GoogleSignIn.getClient(this, gso);
                Intent signInIntent = signInClient.getSignInIntent();
                startActivityForResult(signInIntent, 9001);
            } else {
                startActivity(new Intent(getApplicationContext(), ActivityLiveYoutubeStart.class)
                        .putExtra("live_type", liveType));
                ActivityCompat.finishAfterTransition(this);
                finish();
            }
        } else {
            SweetToast.show(this, getString(R.string.no_internet_connection));
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in fails or is cancelled; the toast then
            // appends the exception text, and the activity closes without forwarding.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String emailId = account.getEmail();
            PreferenceHelper.getInstance().setYoutubeAccountEmail(emailId);
            PreferenceHelper.getInstance().setUserId(emailId);

            startActivity(new Intent(getApplicationContext(), ActivityLiveYoutubeStart.class)
                    .putExtra("live_type", liveType));
            ActivityCompat.finishAfterTransition(this);
            finish();

        } catch (ApiException e) {

            SweetToast.show(this, getString(R.string.login_failed) + e.toString());
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressBar.hideProgressBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressBar.hideProgressBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // MyApplication.inForeground decides whether the whole task is removed or only this
        // activity is finished.
        if (MyApplication.inForeground) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}
