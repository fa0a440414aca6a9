/*
 * Trims the video at "TrimVideoPath" with a K4LVideoTrimmer2 view. The optional "VideoDuration"
 * extra, given in milliseconds, caps the selectable length. The trimmer reports back through the
 * two listener interfaces. Saving calls onTrimStarted, which shows the progress bar, and then
 * getResult or onError, which hide it. A successful trim opens PlayerActivity on the new file.
 * Cancel destroys the trimmer and closes the screen.
 */
package com.midarex.screenrecorder.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.videoplayer.PlayerActivity;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

import java.io.File;

import life.knowledge4.videotrimmer.K4LVideoTrimmer2;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class ActivityTrimVideo extends AppCompatActivity implements OnTrimVideoListener, OnK4LVideoListener {


    public Toolbar toolbar;
    public TextView toolbarTitle;
    public K4LVideoTrimmer2 videoTrimmer;
    public String videoPath="";
    public String duration;
    public boolean trimFromOtherApp=false;
    public ImageView backButton;
    public WP10ProgressBar progressBar;

    /**
     * A static accessor that lets the anonymous back-button listener reach the trimmer field.
     */
    public static K4LVideoTrimmer2 getVideoTrimmer(ActivityTrimVideo activity) {
        return activity.videoTrimmer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_video);
        backButton =findViewById(R.id.img_tooblar_back);
        toolbarTitle =findViewById(R.id.textview_toolbar_title);
        progressBar= findViewById(R.id.wp10progressBar);
        Intent extraIntent = getIntent();
        if (extraIntent != null) {
            // getStringExtra returns null when the extra is absent. The check before the trimmer
            // setup then skips all trimmer configuration.
            videoPath = extraIntent.getStringExtra("TrimVideoPath");
            duration= extraIntent.getStringExtra("VideoDuration");
            if(extraIntent.hasExtra("TrimFromOtherApp")){
                trimFromOtherApp=extraIntent.getBooleanExtra("TrimFromOtherApp",false);
            }

        }else{
            videoPath="";
        }

        Helper.createTrimmedDirectory(this);
        toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbarTitle.setText(R.string.trim);
        videoTrimmer =  findViewById(R.id.timeLine);
        if (videoTrimmer != null && videoPath!=null) {


            // An empty duration or "0" keeps the trimmer's own limit. Otherwise milliseconds
            // become whole seconds: "95000" gives 95, and "1500" truncates to 1. A non-numeric
            // value makes parseLong throw.
            if(!TextUtils.isEmpty(duration) && !duration.equalsIgnoreCase("0"))
            {
                int maxVideoTime=(int)(Long.parseLong(duration)/1000);

                videoTrimmer.setMaxDuration(maxVideoTime);
            }


            videoTrimmer.setOnTrimVideoListener(this);
            videoTrimmer.setOnK4LVideoListener(this);
            // Each screen opening fixes one output file: the app's external files directory, then
            // trimmedDirName, then a generated name with ".mp4".
            videoTrimmer.setDestinationPath(
                    getExternalFilesDir(null)
                            + Helper.trimmedDirName
                            + File.separator
                            + Helper.buildTrimmedFileName()
                            + ".mp4");
            videoTrimmer.setVideoURI(Uri.parse(videoPath));
            videoTrimmer.setVideoInformationVisibility(true);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same sequence as the home menu item: cancelAction() hides progress and closes, then
                // the trimmer's cancel is called.
                cancelAction();
                getVideoTrimmer(ActivityTrimVideo.this).onCancelClicked();
            }
        });
    }

    /**
     * The uri is the written trim. Its duration is measured from that file, so the player receives
     * the trimmed length rather than the original one.
     */
    @Override public void getResult(final Uri uri) {
        progressBar.hideProgressBar();
        Intent in = new Intent(this, PlayerActivity.class);
        in.putExtra("VideoPath", uri.toString());
        // calculating trimmed video duration and sending it to player activity
        in.putExtra("duration", Helper.getVideoDuration(ActivityTrimVideo.this,uri));
        startActivity(in);
        finish();

    }

    @Override public void cancelAction() {
        progressBar.hideProgressBar();
        // The trimmer is destroyed before the activity finishes, so it does not keep running after
        // this screen closes.
        videoTrimmer.destroy();
        finish();
    }

    @Override public void onError(final String message) {

        progressBar.hideProgressBar();
        // The toast is posted through runOnUiThread, so this callback may arrive on any thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                SweetToast.show(ActivityTrimVideo.this, message);
            }
        });
    }

    @Override
    public void onTrimStarted() {
        progressBar.showProgressBar();
    }


    @Override
    public void onVideoPrepared() {
        // Video prepared
        LogHelper.logError(" ffff "," video prepaed : ");
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_trim_video, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Save hands control to the trimmer, which then calls onTrimStarted and later
                // getResult or onError.
                videoTrimmer.onSaveClicked();
                break;
            case android.R.id.home:
                cancelAction();
                videoTrimmer.onCancelClicked();
                break;
        }
        // Every item is reported as handled, and super is never called.
        return true;
    }
}
