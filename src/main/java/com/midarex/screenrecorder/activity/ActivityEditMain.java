/*
 * Reads an edit mode from the launching intent, opens a single-item media picker for images or
 * videos, and hands the picked file's path to the matching editor activity. Video editors also get
 * the file's duration, and some get its name. onCreate chooses the picker kind from editType. The
 * picker's result callback then reads both its own fileType and the shared editType field to pick
 * the target, so editType must be set before openMediaPicker runs. Any mode the switch does not
 * list shows an error toast and closes the screen.
 */
package com.midarex.screenrecorder.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.quabevex.turtlebody.mediapicker.MediaPicker;
import com.quabevex.turtlebody.mediapicker.core.MediaPickerConfig;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecord.activity.ActivityVideoToGif;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.imgedit.ActivityImageEdit;
import com.midarex.screenrecorder.view.SweetToast;

public class ActivityEditMain extends AppCompatActivity {

    public Toolbar toolbar;
    /**
     * -1 means no mode was given. It stays when the extra is missing and then falls to the error
     * branch in onCreate.
     */
    public int editType = -1;

    /**
     * fileType decides between the image editor (501) and the video editors (502).
     * isMultiSelection is not read, and the picker is always set to single selection.
     */
    @SuppressLint("CheckResult")
    public final void openMediaPicker(int fileType, boolean isMultiSelection){
        // The picker runs in portrait, with no confirmation dialog and no permanent URI access.
        // Its result arrives through an RxJava stream whose Disposable is not stored, which is why
        // the CheckResult lint warning is suppressed.
        MediaPicker.Companion.with(this,fileType)
                .setConfig(new MediaPickerConfig().setUriPermanentAccess(false)
                        .setAllowMultiSelection(false)
                        .setShowConfirmationDialog(false)
                        .setScreenOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        ))
                .setFileMissingListener(new MediaPicker.MediaPickerImpl.OnMediaListener() {
                    // Missing-file warnings are ignored, and a cancel is only logged, so this
                    // activity stays open.
                    public void onMissingFileWarning() {
                    }

                    public void onCanceled() {
                        LogHelper.logError(" on canceled  ", " canceled by user ");
                    }
                })
                .onResult()
                .subscribe(it -> {
                    // Each emission is one picked media item. Its file path becomes the "image"
                    // extra or the "TrimVideoPath" extra.
                    LogHelper.logError("dfd ", " geted uri : " + it);
                    // fileType is checked before editType, so 501 always goes to the image
                    // editor whatever editType holds.
                    if (fileType == MediaPicker.IMAGE) {
                        Intent intent = new Intent(ActivityEditMain.this, ActivityImageEdit.class);
                        intent.putExtra("image", it.getFilePath());
                        // FORWARD_RESULT passes any result the editor sets back to the activity
                        // that started this one, not to this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                    }else if (editType == 100){
                        Intent intent = new Intent(this, ActivityTrimVideo.class);
                        intent.putExtra("TrimVideoPath",it.getFilePath());
                        intent.putExtra("VideoDuration",it.getDuration());
                        intent.setFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        // Finishing after the launch means back navigation from the editor does
                        // not return to this picker host.
                        ActivityCompat.finishAfterTransition(this);
                    }else if (editType == 107) {
                        Intent intent = new Intent(this, ActivityCompressVideo.class);
                        intent.putExtra("TrimVideoPath", it.getFilePath());
                        intent.putExtra("VideoDuration", it.getDuration());
                        intent.putExtra("videname", it.getName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        ActivityCompat.finishAfterTransition(this);
                    }else if (editType == 102) {
                        Intent intent = new Intent(this, ActivityVideoToGif.class);
                        intent.putExtra("TrimVideoPath", it.getFilePath());
                        intent.putExtra("VideoDuration", it.getDuration());
                        intent.putExtra("videname", it.getName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        // A video pick with any other editType launches nothing, and this activity
                        // stays open.
                        ActivityCompat.finishAfterTransition(this);
                    }
                }, it -> {
                    // Picker errors are only logged, and no editor is started.
                    LogHelper.logError(" throw  ", " throwing  ");
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must be read here, because the switch below opens the picker straight away
        // during onCreate.
        if (getIntent() != null && getIntent().hasExtra("edit_type")) {
            editType = getIntent().getIntExtra("edit_type", -1);
        }

        setContentView(R.layout.activity_main_edit);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 100, 107 and 102 all open the video picker. Which editor follows is decided later, from
        // editType, in the result callback.
        switch (editType) {
            case 100:
            case 107:
            case 102:
                openMediaPicker(MediaPicker.VIDEO,false);
                break;

            case 101:
                openMediaPicker(MediaPicker.IMAGE,false);
                break;

            // Any other value, including the -1 default when no extra was passed, shows an error
            // toast and closes the screen.
            default:
                if (!isFinishing()) {
                    SweetToast.show(this, getString(R.string.some_error_occured));
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate just finishes this screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
