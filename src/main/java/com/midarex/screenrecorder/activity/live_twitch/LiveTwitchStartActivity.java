/*
 * Collects a stream title and a game category, then asks LiveTwitchHelper to start a Twitch
 * broadcast and hands the returned stream key to ActivityDisplayRtmp as an RTMP URL. On creation
 * the toolbar and views are wired up and the user's profile picture is shown, first from the
 * profile cached in PreferenceHelper and then refreshed from the network. The game is picked in
 * LiveTwitchGameListActivity, opened for result with request code 7801. On return the choice is
 * read from the helper's shared selected-game state, so the selectedGame field here and the
 * helper's copy have to be kept in step. The start button proceeds only when the network is up,
 * the trimmed title is non-empty and a game is chosen.
 */
package com.midarex.screenrecorder.activity.live_twitch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.activity.ActivityBaseToolbar;
import com.midarex.screenrecorder.activity.live_youtube.ActivityDisplayRtmp;
import com.midarex.screenrecorder.helper.LiveTwitchHelper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveTwitchModels.Game;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchFinalModel;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchUserOutputModel;
import com.midarex.screenrecorder.view.SweetToast;
import de.hdodenhof.circleimageview.CircleImageView;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

public class LiveTwitchStartActivity extends ActivityBaseToolbar implements View.OnClickListener {

    public ImageView backButton;
    public AppCompatEditText titleEdit;
    public AppCompatTextView gameTypeText;
    public AppCompatButton startButton;
    public CircleImageView profileImage;
    public ProgressBar progressBar;
    public WP10ProgressBar loadingBar;
    public ImageView clearButton;
    /**
     * Game chosen in the picker; null while none is selected. The start button refuses to proceed
     * while it is null, and tapping the category text sets it back to null.
     */
    public Game selectedGame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_twitch_start2);
        initToolbar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the activity is finishing, items go straight to the superclass without finishing
        // again or opening the settings screen.
        if (isFinishing()) {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), LiveTwitchSettingsActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables the start button and shows the spinner while a start request is pending, so a
     * second tap cannot send another request; false reverses both. INVISIBLE rather than GONE
     * keeps the spinner's space in the layout.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            startButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            startButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the cached logo at once if a profile is stored, then asks LiveTwitchHelper for fresh
     * user data. The fresh profile always replaces the cached one in PreferenceHelper. The picture
     * is reloaded only when nothing was cached or the logo URL differs, so an unchanged logo is
     * not loaded twice.
     */
    public final void loadUserProfile() {
        LiveTwitchUserOutputModel userInfo = PreferenceHelper.getInstance().getUserInfoTwitch();
        if (userInfo != null) {
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_twitch).error(R.drawable.ic_twitch).centerCrop();
            Glide.with(this).load(userInfo.getLogo()).apply(options).into(profileImage);
        }
        LiveTwitchHelper.getInstance().loadUserData(new LiveTwitchHelper.OnTwitchUserDataListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onUserLoaded(LiveTwitchUserOutputModel response) {
                PreferenceHelper.getInstance().setUserInfoTwitch(response);
                // Reload the profile image when nothing was cached or the logo changed
                if (userInfo == null) {
                    // Load errors are caught and logged, so they are not thrown out of the
                    // helper's callback.
                    try {
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.ic_twitch).error(R.drawable.ic_twitch).centerCrop();
                        RequestBuilder<Drawable> builder = Glide.with(LiveTwitchStartActivity.this).load(response.getLogo());
                        builder.apply(options);
                        builder.into(profileImage);
                    } catch (Exception e) {
                        Log.e("ddf", " exception of twitch " + e.toString());
                    }
                } else if (!userInfo.getLogo().equals(response.getLogo())) {
                    try {
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.ic_twitch).error(R.drawable.ic_twitch).centerCrop();
                        RequestBuilder<Drawable> builder = Glide.with(LiveTwitchStartActivity.this).load(response.getLogo());
                        builder.apply(options);
                        builder.into(profileImage);
                    } catch (Exception e) {
                        Log.e("ddf", " exception of twitch " + e.toString());
                    }
                }
            }

            @Override
            public void onUserFailed() {

            }

        });

    }

    public final void initViews() {
        // The WP10 bar is hidden on this screen; progress here is shown only by the plain
        // ProgressBar that setLoading toggles.
        loadingBar = findViewById(R.id.wp10progressBar);
        loadingBar.hideProgressBar();
        backButton = findViewById(R.id.img_tooblar_back);
        clearButton = findViewById(R.id.img_clear_title);
        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        profileImage = findViewById(R.id.id_live_twitch_profile_image);
        progressBar = findViewById(R.id.id_live_twitch_progressbar);
        titleEdit = findViewById(R.id.id_live_twitch_stream_title_edit_text);
        startButton = findViewById(R.id.id_live_twitch_start_button);
        gameTypeText = findViewById(R.id.id_live_twitch_stream_game_type);
        startButton.setOnClickListener(this);
        gameTypeText.setOnClickListener(this);
        // Runs last because the Glide calls in loadUserProfile write into profileImage, which must
        // already be looked up.
        loadUserProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7801 matches the picker request in onClick. The game itself is read
        // from LiveTwitchHelper, so data only has to be non-null.
        if (resultCode != RESULT_OK || requestCode != 7801 || data == null) {
            return;
        }
        selectedGame = LiveTwitchHelper.getInstance().getSelectedGame();
        if (selectedGame != null) {
            // The trailing icon is swapped here, and onClick puts the down arrow back when the
            // choice is cleared.
            gameTypeText.setText(selectedGame.getName());
            gameTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_camera_close, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches for the four views that initViews registers with this listener.
        switch (v.getId()) {
            case R.id.id_live_twitch_start_button:
                if (MyApplication.getInstance().isNetworkConnected()) {
                    // The title is trimmed before the empty check and again when it is sent. A
                    // title of only spaces is rejected with a field error, and surrounding spaces
                    // never reach the helper.
                    if (!TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
                        if (selectedGame != null) {
                            // setLoading(true) in onStart and setLoading(false) in both outcomes
                            // keep the button disabled while the request runs.
                            LiveTwitchHelper.getInstance().startLive(titleEdit.getText().toString().trim(), selectedGame.getName(), new LiveTwitchHelper.OnTwitchLiveStartListener() {

                                @Override
                                public void onStart() {
                                    setLoading(true);
                                }

                                @Override
                                public void onLiveStarted(LiveTwitchFinalModel response) {
                                    setLoading(false);
                                    // The trimmed stream key is appended to a fixed Twitch ingest
                                    // address. The resulting URL, together with the "start_stream"
                                    // action and "Twitch" type extras, is what ActivityDisplayRtmp
                                    // reads in onCreate to begin streaming. This screen then
                                    // finishes, so back does not return to the form.
                                    startActivity(new Intent(LiveTwitchStartActivity.this, ActivityDisplayRtmp.class).putExtra("url", "rtmp://live-sin.twitch.tv/app/" + response.getChannelOutputModel().getStreamKey().trim()).putExtra("main_floating_action_type", "start_stream").putExtra("Stream_type", "Twitch"));
                                    finish();
                                }

                                @Override
                                public void onLiveFailed() {
                                    setLoading(false);
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "Choose category where you would like to stream.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        titleEdit.setError(getString(R.string.enter_stream_title));
                    }
                } else {
                    SweetToast.show(this, getString(R.string.no_internet_connection));
                }
                break;
            case R.id.id_live_twitch_stream_game_type:
                if (MyApplication.getInstance().isNetworkConnected()) {
                    // Tapping a selected game clears it, otherwise open the game picker
                    if (selectedGame != null) {
                        selectedGame = null;
                        // The helper's shared copy is cleared as well, because onActivityResult
                        // reads the choice from there and not from the result intent.
                        LiveTwitchHelper.getInstance().setSelectedGame(null);
                        gameTypeText.setText(R.string.id_tap_to_select_txt);
                        gameTypeText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), LiveTwitchGameListActivity.class);
                        startActivityForResult(intent, 7801);
                    }
                } else {
                    SweetToast.show(this, getString(R.string.no_internet_connection));
                }
                break;
            case R.id.img_clear_title:
                // Clears only the title; the chosen game is left as it is.
                titleEdit.setText("");
                break;
            case R.id.img_tooblar_back:
                finish();
                break;
        }
    }
}
