/*
 * Shows an animated guide to enabling live streaming on YouTube. When the start button is tapped,
 * it opens the YouTube live dashboard in whatever app handles the link and then closes.
 */
package com.midarex.screenrecorder.activity.live_youtube;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityBaseToolbar;

public class ActivityLiveYoutubeEnableStreaming extends ActivityBaseToolbar implements View.OnClickListener {

    public ImageView backButton;
    public TextView titleText;
    public ImageView gifImage;
    public AppCompatButton startButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_youtube_enable_stream);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is blank because the layout's own text view carries the title set in
        // initViews.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        initViews();
    }

    public final void initViews() {
        titleText = findViewById(R.id.textview_toolbar_title);
        titleText.setText(R.string.activate_live_stream_txt);
        backButton = findViewById(R.id.img_tooblar_back);
        backButton.setOnClickListener(v -> finish());
        gifImage = findViewById(R.id.img_gif);
        startButton = findViewById(R.id.id_live_youtube_enable_stream_start_button);
        // The drawable doubles as its own placeholder. The application context ties the Glide load
        // to the app's lifetime rather than to this activity.
        RequestBuilder<Drawable> builder = Glide.with(getApplicationContext()).load(R.drawable.id_live_youtube_enable_stream);
        builder.apply(new RequestOptions().placeholder(R.drawable.id_live_youtube_enable_stream).centerCrop());
        builder.into(gifImage);
        startButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isFinishing()) {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();
        // The home item finishes the screen; every other item is left to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_live_youtube_enable_stream_start_button) {
            // If no app can handle the link, startActivity throws. The exception is caught, finish
            // is skipped and the screen stays open.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/live_dashboard")));
                finish();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
