/*
 * Opens one fixed website in a WebView with JavaScript enabled. Every link loads inside the same
 * view, and loading progress drives the window's progress bar. Both the toolbar back button and
 * the hardware back key step back through the page history first, and close the screen only when
 * there is no history left.
 */
package com.midarex.screenrecorder.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;

public class ActivityWebsite extends AppCompatActivity {
    public WebView webView;
    public ImageView backButton;
    public TextView titleView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_website);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        this.backButton =findViewById(R.id.img_tooblar_back);
        this.titleView =findViewById(R.id.textview_toolbar_title);

        this.titleView.setText(getString(R.string.website));
        // The listener reads webView only when clicked, which is after the assignment below, so
        // the field is set by then.
        this.backButton.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();

            } else {
                finish();
            }
        });

        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // e.g. progress 50 means 50%
                setTitle("Loading...");
                // The window progress scale runs from 0 to 10000, so the WebView's 0–100 is
                // multiplied by 100. For example, 50 becomes 5000.
                setProgress(progress * 100); //Make the bar disappear after URL is loaded
                // Return the app name after finish loading
                if (progress == 100)
                    setTitle(R.string.app_name);
            }
        });

        webView.setWebViewClient(new ActivityWebsite.WebViewClient());

        // this will enable the javascript settings
        webView.getSettings().setJavaScriptEnabled(true);

        // this will load the url of the website
        webView.loadUrl("https://www.app-website.example/");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When there is no history, the key falls through to super, which normally closes the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
