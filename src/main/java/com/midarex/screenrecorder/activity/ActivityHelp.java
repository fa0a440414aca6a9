package com.midarex.screenrecorder.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.PreferenceHelper;

/**
 * The first-run guide. Once it is done it is not shown at start again; from the settings
 * (extra comefrom = setting) it just closes, otherwise it goes on to the permission screen.
 */
public class ActivityHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.btn_help_done).setOnClickListener(v -> leaveGuide());
    }

    @Override
    public void onBackPressed() {
        leaveGuide();
    }

    public void leaveGuide() {
        PreferenceHelper.getInstance().setNeedToShowGuidence(false);
        if (!"setting".equals(getIntent().getStringExtra("comefrom"))) {
            // The bubble's menu shows its "tap to start recording" hint once after the first run.
            getSharedPreferences("MidaRex", MODE_PRIVATE).edit().putBoolean("first_time", false).apply();
            startActivity(new Intent(this, ActivityDrawOverAppsPermission.class));
        }
        finish();
    }
}
