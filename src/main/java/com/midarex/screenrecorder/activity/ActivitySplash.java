/*
 * Shows a splash screen that plays an animated launcher image through Glide, hides the navigation
 * bar, and fades in the label and icon. It also stores the shared-app data on ActivityMain. After
 * 4000 ms it opens either the help screen or the draw-over-apps permission screen, depending on
 * the guidance preference, and closes itself. onDestroy clears the handler, so a splash closed
 * early never starts the next screen.
 */
package com.midarex.screenrecorder.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.SharedDataForOtherApp;

public class ActivitySplash extends AppCompatActivity {
	public ImageView gifView = null;
	public Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.activity_splash );
		gifView = findViewById ( R.id.img_gif );

		// The drawable also serves as its own placeholder, so the image view is not blank while
		// Glide loads it.
		RequestBuilder<Drawable> builder = Glide.with ( this ).load ( Integer.valueOf ( R.drawable.ic_launcher_gif ) );
		builder.apply ( new RequestOptions (
		).placeholder ( R.drawable.ic_launcher_gif ) );
		builder.into ( new DrawableImageViewTarget ( gifView ) );

		// Sets static data on ActivityMain with this app's package id, its name and an empty third
		// value, before any later screen reads it.
		ActivityMain.sharedData = new SharedDataForOtherApp

				( "com.gujjuscreenrecorder", getString ( R.string.app_name ), "" );
		getWindow ().setFlags
				(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow ().getDecorView ().setSystemUiVisibility ( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
		final ImageView ivLabel = findViewById ( R.id.lbl );
		ivLabel.setAlpha ( 0.0f );
		// getHeight() is still 0 before the first layout pass, so in practice the label only fades
		// in: it waits 1000 ms, then animates for 1200 ms.
		ivLabel.animate ().translationY ( ivLabel.getHeight () ).alpha ( 1.0f ).setStartDelay ( 1000 ).setDuration ( 1200 );

		final ImageView ivIcon = findViewById ( R.id.img_app_icon );
		ivIcon.setAlpha ( 0.0f );
		// The icon starts right away and fades in over 800 ms, which is before the label begins.
		ivIcon.animate ().translationY ( ivLabel.getHeight () ).alpha ( 1.0f ).setDuration ( 800 );
		handler = new Handler ();
		handler.postDelayed ( new Runnable () {
			@Override
			@SuppressLint("WrongConstant")
			public void run() {
				// The guidance flag alone decides the next screen. Both branches finish the splash
				// so that back does not return to it.
				if (PreferenceHelper.getInstance().isNeedToShowGuidence() ) {

					Intent intent = new Intent ( ActivitySplash.this, ActivityHelp.class );
					startActivity ( intent );
					finish ();
				} else {

					Intent intent = new Intent ( ActivitySplash.this, ActivityDrawOverAppsPermission.class );
					startActivity ( intent );
					finish ();
				}
			}
		}, 4000 );
	}

	@Override
	public void onDestroy() {
		super.onDestroy ();
		// A splash closed before the 4000 ms opens nothing.
		handler.removeCallbacksAndMessages ( null );
	}
}
