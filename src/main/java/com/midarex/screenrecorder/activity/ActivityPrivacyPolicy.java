package com.midarex.screenrecorder.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;

/**
 * Shows the privacy policy page in a WebView, like the FAQ and website screens.
 */
public class ActivityPrivacyPolicy extends AppCompatActivity {

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        ((TextView) findViewById(R.id.textview_toolbar_title)).setText(R.string.privacy_policy);
        findViewById(R.id.img_tooblar_back).setOnClickListener(v -> onBackPressed());
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://app.example/pages/privacy_policy.html");
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
