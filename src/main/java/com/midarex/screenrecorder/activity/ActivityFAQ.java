/*
 * Shows the app's FAQ page in a WebView with JavaScript enabled, keeping every followed link
 * inside the view and showing load progress in the window title. The toolbar back arrow and the
 * hardware back key both step back through the WebView history first. The screen closes only when
 * there is no history left.
 */
package com.midarex.screenrecorder.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;

public class ActivityFAQ extends AppCompatActivity {

    public WebView webView;
    public ImageView backButton;
    public TextView titleView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to come first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_faq);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        backButton = findViewById(R.id.img_tooblar_back);
        titleView = findViewById(R.id.textview_toolbar_title);
        titleView.setText(getString(R.string.faq));

        // webView is assigned a few lines below; the listener reads it only on a click, which
        // happens after onCreate has finished.
        backButton.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        });


        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                setTitle("Loading...");
                // The WebView reports 0 to 100, while the window progress bar runs to 10000, so 50
                // percent becomes 5000.
                setProgress(progress * 100);
                if (progress == 100) {
                    setTitle(R.string.app_name);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl("https://app.example/pages/faq.html");

    }


    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this view and returning true keeps navigation inside the WebView
            // instead of handing the link to another app.
            view.loadUrl(url);
            return true;
        }
    }



    //when click back button, we redirect user to previous page until it can't go back anymore
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
