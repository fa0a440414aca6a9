/*
 * Starts the upload service with a copy of this activity's own data Uri and all of its extras,
 * then loads a fixed page into the layout's WebView. The upload runs in YoutubeUploadService
 * whatever happens to this screen afterwards.
 */
package com.midarex.screenrecorder.youtubeupload;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;

/**
 * Hands the video of its data on to YoutubeUploadService with the account, title, description
 * and duration extras, and shows the channel's uploads page while it goes.
 */
public class MyWebViewActivity extends AppCompatActivity {
    public static final String UPLOADS_PAGE = "https://studio.youtube.com/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_web_view);
        // putExtras(Intent) copies every extra of the incoming intent, so whatever keys the
        // service reads must already be set by whoever started this activity.
        Intent upload = new Intent(this, YoutubeUploadService.class)
                .setData(getIntent().getData())
                .putExtras(getIntent());
        startService(upload);
        WebView webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(UPLOADS_PAGE);
    }
}
