package com.midarex.screenrecorder.activity.live_twitch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.server.TwitchAPI;
import com.midarex.screenrecorder.view.SweetToast;

/**
 * Twitch sign-in in a WebView. Twitch sends the page back to the redirect address with the access
 * token in its fragment; the token is stored and the stream screen opens. A stored token skips the
 * sign-in.
 */
public class LiveTwitchLoginActivity extends AppCompatActivity {
    public static final String REDIRECT_URI = "http://localhost";
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(PreferenceHelper.getInstance().getAccessTokenTwitch())) {
            startActivity(new Intent(this, LiveTwitchStartActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_live_twitch_login);
        webView = findViewById(R.id.id_live_twitch_login_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        // The system property "twitch.authUrl" points it at a stand-in server for runs on this
        // machine.
        webView.loadUrl(System.getProperty("twitch.authUrl", "https://id.twitch.tv/oauth2/authorize")
                + "?client_id=" + TwitchAPI.CLIENT_ID + "&redirect_uri=" + Uri.encode(REDIRECT_URI)
                + "&response_type=token&scope=user_read+channel_read+channel_editor");
    }

    public boolean handleRedirect(String url) {
        if (!url.startsWith(REDIRECT_URI)) return false;
        Uri redirect = Uri.parse(url);
        String token = Uri.parse("?" + redirect.getFragment()).getQueryParameter("access_token");
        if (!TextUtils.isEmpty(token)) {
            PreferenceHelper.getInstance().setAccessTokenTwitch(token);
            startActivity(new Intent(this, LiveTwitchStartActivity.class));
        } else {
            SweetToast.show(this, getString(R.string.login_failed) + " " + redirect.getQueryParameter("error_description"));
        }
        finish();
        return true;
    }
}
