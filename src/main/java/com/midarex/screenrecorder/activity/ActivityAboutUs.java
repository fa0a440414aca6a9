/*
 * About screen that shows the installed version name and opens fixed social and web pages in
 * another app when their icons are tapped. onCreate inflates the layout, looks up the six icons
 * and registers this activity as their click listener, and routes the toolbar back arrow to
 * onBackPressed. onClick maps the tapped view's id to one URL and starts an ACTION_VIEW intent.
 * When no installed app can handle it, the ActivityNotFoundException is caught and the tap does
 * nothing.
 */
package com.midarex.screenrecorder.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;

public class ActivityAboutUs extends AppCompatActivity implements View.OnClickListener {
    public ImageView facebookImage, youtubeImage, twitterImage, linkedinImage, webImage, instagramImage;
    public WebView webView;
    public FrameLayout frameAbout;
    public ImageView toolbarBack;
    public TextView toolbarTitle;
    public TextView versionText;

    /**
     * Runs the default back handling first, then checks the WebView's history. If the WebView has
     * history, it steps back one page and detaches the WebView from frameAbout; if not, it calls
     * finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (webView.canGoBack()) {
            webView.goBack();
            frameAbout.removeView(webView);
        } else
            finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us2);

        // Built in code from this activity's context rather than from the layout; onBackPressed
        // consults its back history.
        webView = new WebView(ActivityAboutUs.this);

        frameAbout = findViewById(R.id.frame_about_main);
        facebookImage = findViewById(R.id.img_facebook);
        youtubeImage = findViewById(R.id.img_youtube);
        twitterImage = findViewById(R.id.img_twitter);
        linkedinImage = findViewById(R.id.img_linkedin);
        webImage = findViewById(R.id.img_web);
        instagramImage = findViewById(R.id.img_instagram);

        facebookImage.setOnClickListener(this);
        youtubeImage.setOnClickListener(this);
        twitterImage.setOnClickListener(this);
        linkedinImage.setOnClickListener(this);
        webImage.setOnClickListener(this);
        instagramImage.setOnClickListener(this);


        toolbarBack = findViewById(R.id.img_tooblar_back);
        toolbarTitle = findViewById(R.id.textview_toolbar_title);
        toolbarTitle.setText(getString(R.string.about_us));
        versionText = findViewById(R.id.txt_versionno);

        // Flag 0 asks for the basic PackageInfo of this app's own package, which already carries
        // versionName. If the lookup throws NameNotFoundException, the trace is printed and pinfo
        // keeps its null value.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText(pinfo.versionName);


        // The toolbar arrow reuses onBackPressed, so it follows the same WebView-or-finish path as
        // the system back key.
        toolbarBack.setOnClickListener(v -> onBackPressed());
    }

    /**
     * Each case creates a fresh ACTION_VIEW intent for one fixed URL and lets the system choose
     * the handling app. Returning from a catch has the same effect as break, because no code
     * follows the switch.
     */
    @Override
    public void onClick(View v) {

        // Ids other than the six registered icons match no case, so the click is ignored.
        switch (v.getId()) {
            case R.id.img_facebook: {
                Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplerecorder/"));
                try {
                    this.startActivity(goToUrl);
                } catch (ActivityNotFoundException e) {
                    return;
                }

                break;
            }
            case R.id.img_twitter: {
                Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplerecorder"));
                try {
                    this.startActivity(goToUrl);
                } catch (ActivityNotFoundException e) {
                    return;
                }
                break;
            }

            case R.id.img_youtube: {
                Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
                try {
                    this.startActivity(goToUrl);
                } catch (ActivityNotFoundException e) {
                    return;
                }
                break;
            }


            case R.id.img_linkedin: {
                Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/company/examplerecorder"));
                try {
                    this.startActivity(goToUrl);
                } catch (ActivityNotFoundException e) {
                    return;
                }
                break;
            }

            case R.id.img_web: {
                Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://recorder.example/"));
                try {
                    this.startActivity(goToUrl);
                } catch (ActivityNotFoundException e) {
                    return;
                }
                break;
            }

            case R.id.img_instagram: {
                Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplerecorder/"));
                try {
                    this.startActivity(goToUrl);
                } catch (ActivityNotFoundException e) {
                    return;
                }
                break;
            }
        }
    }
}
