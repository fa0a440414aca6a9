package com.midarex.screenrecorder.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.midarex.screenrecorder.fragment.FragmentAudioList;
import com.midarex.screenrecorder.fragment.FragmentMasterEdit;
import com.midarex.screenrecorder.fragment.FragmentScreenshot;
import com.midarex.screenrecorder.fragment.FragmentVideoList;

/**
 * Four fixed pages. FragmentStatePagerAdapter can destroy and rebuild page fragments, and getItem
 * replaces the stored field every time it builds one.
 */
public class PagerAdapterSetting extends FragmentStatePagerAdapter {

    /**
     * Each field holds the last fragment built for its position and stays null until then. The
     * refresh methods below need that page built first.
     */
    public FragmentVideoList videoListFragment;
    public FragmentAudioList audioListFragment;
    public FragmentScreenshot screenshotFragment;

    public PagerAdapterSetting(FragmentManager fm) {
        super(fm);

    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                videoListFragment = new FragmentVideoList();
                return videoListFragment;
            case 1:
                screenshotFragment = new FragmentScreenshot();
                return screenshotFragment;
            case 2:
                audioListFragment = new FragmentAudioList();
                return audioListFragment;
            case 3:
                return new FragmentMasterEdit();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Must match cases 0 to 3 in getItem. Any other position returns null.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Tabs carry no title text.
        return "";
    }

    public void refreshScreenshots() {
        screenshotFragment.reloadScreenshots();
    }

    public void refreshVideos(){
        videoListFragment.refreshVideos();
    }

    public void refreshAudioList(){
        audioListFragment.onRefresh();
    }
}
