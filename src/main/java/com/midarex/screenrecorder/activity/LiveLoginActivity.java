/*
 * Shows a chooser for going live to YouTube, to a plain RTMP server or to Twitch, plus a close
 * button. onCreate wires all four views to the one onClick handler. Each live choice first asks
 * MyApplication whether the network is connected. If it is, the matching login screen opens and
 * this one finishes; if not, a toast is shown and the chooser stays open.
 */
package com.midarex.screenrecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.activity.live_twitch.LiveTwitchLoginActivity;
import com.midarex.screenrecorder.activity.live_youtube.ActivityYoutubeLogin;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

public class LiveLoginActivity extends AppCompatActivity implements View.OnClickListener {
    public LinearLayout youtubeButton, rtmpButton,twitchButton;
    public WP10ProgressBar progressBar;
    public ContentLoadingProgressBar loadingProgressBar;
    public CardView buttonContainer;
    public AppCompatImageButton closeButton;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }



    @Override
    public void onClick(View v) {
        // Drops clicks that arrive after finish() has been called, such as a second tap before the
        // screen closes, so at most one login screen is started.
        if (isFinishing()) return;
        switch (v.getId()) {
            case R.id.id_live_login_youtube:
                if (MyApplication.getInstance().isNetworkConnected()) {
                    // YouTube and RTMP share one login activity; the "live_type" extra, "youtube"
                    // here and "rtmp" below, is what tells them apart.
                    startActivity(new Intent(getApplicationContext(), ActivityYoutubeLogin.class).putExtra("live_type","youtube"));
                    // Finishing here means Back from the login screen does not return to this
                    // chooser.
                    finish();
                } else {
                    SweetToast.show(LiveLoginActivity.this, getString(R.string.no_internet_connection));
                }
                break;
            case R.id.id_live_login_twitch:
                if (MyApplication.getInstance().isNetworkConnected()) {
                    // Twitch has its own login activity and gets no live_type extra.
                    startActivity(new Intent(getApplicationContext(), LiveTwitchLoginActivity.class));
                    finish();
                } else {
                    SweetToast.show(LiveLoginActivity.this, getString(R.string.no_internet_connection));
                }
                break;
            case R.id.id_live_login_rtmp:
                if (MyApplication.getInstance().isNetworkConnected()){
                    startActivity(new Intent(getApplicationContext(), ActivityYoutubeLogin.class).putExtra("live_type","rtmp"));
                finish();
            } else {
                SweetToast.show(LiveLoginActivity.this, getString(R.string.no_internet_connection));
            }
                break;
            case R.id.id_live_dialog_close_button:
                finish();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_login);
        progressBar = findViewById(R.id.wp10progressBar);
        // The progress bar starts hidden, and nothing in this class shows it again.
        progressBar.hideProgressBar();
        youtubeButton = findViewById(R.id.id_live_login_youtube);
        rtmpButton = findViewById(R.id.id_live_login_rtmp);
        twitchButton = findViewById(R.id.id_live_login_twitch);
        buttonContainer = findViewById(R.id.id_live_login_button_container);
        loadingProgressBar = findViewById(R.id.id_content_loading_progress_bar);
        closeButton = findViewById(R.id.id_live_dialog_close_button);
        youtubeButton.setOnClickListener(this);
        rtmpButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        twitchButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        // Up finishes the activity, but the return value still comes from the superclass, so other
        // items get default handling.
        return super.onOptionsItemSelected(item);
    }
}
