package com.midarex.screenrecorder.activity.live_twitch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityBaseToolbar;
import com.midarex.screenrecorder.alertdialog.SelectLiveStreamResolutionDialogFragment;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchUserOutputModel;

import de.hdodenhof.circleimageview.CircleImageView;

/** Twitch settings: the profile, the live-stream resolution, sharing the channel, and logging out. */
public class LiveTwitchSettingsActivity extends ActivityBaseToolbar implements View.OnClickListener, DialogInterface.OnDismissListener {
    /** The Twitch target of the resolution settings (see PreferenceHelper). */
    public static final int TWITCH = 1074;
    public CircleImageView profileImage;
    public TextView nameText, resolutionText;
    public LiveTwitchUserOutputModel user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_twitch_settings);
        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        profileImage = findViewById(R.id.id_live_twitch_settings_profile_image);
        nameText = findViewById(R.id.id_live_twitch_settings_profile_name);
        resolutionText = findViewById(R.id.txt_live_twitch_resolution);
        findViewById(R.id.id_live_twitch_resolution_settings).setOnClickListener(this);
        findViewById(R.id.id_live_twitch_share_stream).setOnClickListener(this);
        findViewById(R.id.id_live_twitch_logout).setOnClickListener(this);
        user = PreferenceHelper.getInstance().getUserInfoTwitch();
        if (user != null) {
            nameText.setText(user.getName());
            Glide.with(this).load(user.getLogo()).apply(new RequestOptions().placeholder(R.drawable.ic_twitch).error(R.drawable.ic_twitch).centerCrop()).into(profileImage);
        }
        resolutionText.setText(PreferenceHelper.getInstance().getExampleListResolution(TWITCH));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_live_twitch_resolution_settings) {
            SelectLiveStreamResolutionDialogFragment.newInstance(TWITCH).show(getSupportFragmentManager(), "resolution");
        } else if (v.getId() == R.id.id_live_twitch_share_stream && user != null) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    .putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.id_live_stream_share_text), "https://www.twitch.tv/" + user.getName()));
            startActivity(Intent.createChooser(send, getString(R.string.share)));
        } else if (v.getId() == R.id.id_live_twitch_logout) {
            PreferenceHelper.getInstance().removeUserInfoTwitch();
            PreferenceHelper.getInstance().setAccessTokenTwitch("");
            // Forgets Twitch's sign-in page session, so the next login asks again.
            CookieManager.getInstance().removeAllCookies(null);
            finishAffinity();
        }
    }

    /** The resolution dialog has closed: show what is saved now. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        resolutionText.setText(PreferenceHelper.getInstance().getExampleListResolution(TWITCH));
    }
}
