/*
 * Relays a YouTube upload through a consent step. It reads the video URI, account email, duration,
 * title and description from its own intent, then launches the intent found in the "openFile"
 * extra with request 45. On RESULT_OK it passes the same values to MyWebViewActivity and finishes.
 * Other results leave this activity open, and with no usable consent intent it finishes at once.
 */
package com.midarex.screenrecorder.activity.live_youtube;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.youtubeupload.MyWebViewActivity;

public class CheckYouTubeActivity extends AppCompatActivity {

    public Uri videoUri;
    public String accountEmail, title, description;
    public long duration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_you_tube);
        if (getIntent() != null) {
            videoUri = getIntent().getData();
            accountEmail = getIntent().getStringExtra("accountEmail");
            // Defaults to 0 when the caller sent no duration.
            duration = getIntent().getLongExtra("duration", 0);
            title = getIntent().getStringExtra("title");
            description = getIntent().getStringExtra("description");

            Intent intent = getIntent().getParcelableExtra("openFile");
            if (intent != null) {
                // Clears every URI-grant flag on the relayed intent, so launching it grants no URI
                // access on this app's behalf.
                intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                // Refuses to launch the intent when it resolves to a non-exported activity of this
                // same app, closing instead.
                ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
                if (info != null && getPackageName().equals(info.packageName) && !info.exported) {
                    finish();
                    return;
                }
            } else {
                // Nothing to ask for: there is no consent screen to open.
                finish();
                return;
            }

            try {
                // If no activity can handle the intent, the screen just closes.
                startActivityForResult(intent, 45);
            } catch (ActivityNotFoundException e) {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 45 && resultCode == RESULT_OK) {
            Intent uploadIntent = new Intent(CheckYouTubeActivity.this, MyWebViewActivity.class);
            uploadIntent.setData(videoUri);
            uploadIntent.putExtra("accountEmail", accountEmail);
            uploadIntent.putExtra("duration", duration);
            uploadIntent.putExtra("title", title);
            uploadIntent.putExtra("description", description);
            startActivity(uploadIntent);
            finish();
        }
    }
}
