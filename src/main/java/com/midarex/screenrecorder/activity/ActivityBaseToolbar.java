package com.midarex.screenrecorder.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gujjuscreenrecorder.R;

/** A screen whose layout has a toolbar, which becomes its action bar so its options menu shows. */
public class ActivityBaseToolbar extends AppCompatActivity {

    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }
}
