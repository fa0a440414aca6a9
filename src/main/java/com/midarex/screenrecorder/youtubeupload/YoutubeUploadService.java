/*
 * Uploads a video to YouTube on a worker thread, one thread per start command. onStartCommand
 * copies the Uri and the text extras out of the intent before the thread begins. upload builds a
 * client with an OAuth2 credential for the given account, then streams the content Uri as a public
 * video. When Google needs the user's consent, CheckYouTubeActivity is opened with the same data
 * and extras. Each thread ends by calling stopSelf with its own start id.
 */
package com.midarex.screenrecorder.youtubeupload;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.live_youtube.CheckYouTubeActivity;

import java.io.InputStream;

/**
 * Uploads the video of the start intent's data to the YouTube channel of the "accountEmail"
 * Google account, with the "title" and "description" extras, then stops.
 */
public class YoutubeUploadService extends Service {
    /**
     * The only scope the credential asks for, so the account token allows uploading and nothing
     * more.
     */
    public static final String[] SCOPES = {YouTubeScopes.YOUTUBE_UPLOAD};
    private static final String TAG = "YoutubeUpload";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on the calling thread so that the lambda captures plain values. A null extra
        // reaches upload as null.
        Uri video = intent.getData();
        String accountEmail = intent.getStringExtra("accountEmail");
        String title = intent.getStringExtra("title");
        String description = intent.getStringExtra("description");
        // The network upload runs off the main thread, because onStartCommand is called on it and
        // a long upload there would block the app.
        new Thread(() -> {
            try {
                upload(video, accountEmail, title, description);
            } catch (UserRecoverableAuthIOException e) {
                // Google asks the user's consent first: CheckYouTubeActivity shows it and starts the upload again.
                startActivity(new Intent(this, CheckYouTubeActivity.class).setData(video).putExtras(intent)
                        .putExtra("openFile", e.getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Log.e(TAG, "upload of " + video + " failed", e);
            }
            // Runs after success and after both failure paths. With the start id, the service
            // stops only when this is the most recent start, so a newer upload still in progress
            // keeps it alive.
            stopSelf(startId);
        }).start();
        // If the process is killed, the service is not restarted, so onStartCommand is never
        // handed a null intent to read.
        return START_NOT_STICKY;
    }

    public void upload(Uri video, String accountEmail, String title, String description) throws Exception {
        // The credential obtains its token for the selected account when the request is executed,
        // so an unknown account or a missing consent surfaces as an exception from execute.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, java.util.Arrays.asList(SCOPES));
        credential.setSelectedAccountName(accountEmail);
        YouTube youTube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName(getString(R.string.app_name))
                .build();

        Video metadata = new Video();
        metadata.setSnippet(new VideoSnippet().setTitle(title).setDescription(description));
        // Every upload is published as public; the caller has no way to choose another privacy
        // setting.
        metadata.setStatus(new VideoStatus().setPrivacyStatus("public"));
        // try-with-resources closes the content stream whether the insert succeeds or throws.
        try (InputStream stream = getContentResolver().openInputStream(video)) {
            Video uploaded = youTube.videos()
                    .insert("snippet,status", metadata, new InputStreamContent("video/*", stream))
                    .execute();
            Log.i(TAG, "uploaded as " + uploaded.getId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
