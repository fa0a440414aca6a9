package com.midarex.screenrecorder.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.midarex.screenrecorder.fragment.FragmentAudioList;
import com.midarex.screenrecorder.fragment.FragmentMasterEdit;
import com.midarex.screenrecorder.fragment.FragmentScreenshot;
import com.midarex.screenrecorder.fragment.FragmentVideoList;

/**
 * Four fixed pages. FragmentStatePagerAdapter can destroy and rebuild page fragments, and
 * instantiateItem replaces the stored field every time it builds or restores one.
 */
public class PagerAdapterSetting extends FragmentStatePagerAdapter {

    /**
     * Each field holds the last fragment built or restored for its position and stays null until
     * then. The refresh methods below need that page built first.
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
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages restored from saved state come back here without getItem, so the fields are set
        // from what the pager shows.
        Object page = super.instantiateItem(container, position);
        if (page instanceof FragmentVideoList) {
            videoListFragment = (FragmentVideoList) page;
        } else if (page instanceof FragmentScreenshot) {
            screenshotFragment = (FragmentScreenshot) page;
        } else if (page instanceof FragmentAudioList) {
            audioListFragment = (FragmentAudioList) page;
        }
        return page;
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
