package com.midarex.screenrecorder.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.fragment.FragmentControlSetting;
import com.midarex.screenrecorder.fragment.FragmentOtherSetting;
import com.midarex.screenrecorder.fragment.FragmentVideoSetting;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The settings screen: the video, other and control pages as tabs under a toolbar with a back
 * arrow.
 */
public class ActivitySetting extends AppCompatActivity {

    /**
     * Setting types handed to CustomDialogSettingsList as "typeOfSetting". The pages send TYPE_*,
     * the dialog compares *_SETTING; the control page sends COUNT_DOWN_SETTING and
     * LONG_CLICK_SETTING. 0 means no list and 101-105 belong to the RTMP settings.
     */
    public static int RESOLUTION_SETTING = 1;
    public static int FRAME_RATE_SETTING = 2;
    public static int BIT_RATE_SETTING = 3;
    public static int COUNT_DOWN_SETTING = 4;
    public static int ORIENTATION_SETTING = 5;
    public static int LONG_CLICK_SETTING = 6;
    public static int STORAGE_LOCATION_SETTING = 7;
    public static int AUDIO_SOURCE_SETTING = 8;
    public static int THEME_SETTING = 9;

    public static int TYPE_RESOLUTION = RESOLUTION_SETTING;
    public static int TYPE_FRAME_RATE = FRAME_RATE_SETTING;
    public static int TYPE_BIT_RATE = BIT_RATE_SETTING;
    public static int TYPE_ORIENTATION = ORIENTATION_SETTING;
    public static int TYPE_STORAGE_LOCATION = STORAGE_LOCATION_SETTING;
    public static int TYPE_AUDIO_SOURCE = AUDIO_SOURCE_SETTING;

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public ImageView imgBack;
    public TextView textViewTitle;
    public Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        unbinder = ButterKnife.bind(this);
        textViewTitle.setText(R.string.settings);
        imgBack.setOnClickListener(v -> finish());
        final int[] titles = {R.string.video, R.string.other, R.string.control};
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new FragmentVideoSetting();
                    case 1:
                        return new FragmentOtherSetting();
                    default:
                        return new FragmentControlSetting();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The video page asks for its permissions on this activity, so the answers go on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentVideoSetting) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }
}
