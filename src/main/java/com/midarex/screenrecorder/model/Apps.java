/*
 * A plain holder of an app's label, package name and icon plus a selection flag that starts false;
 * the fields are public and also have getters, and only the flag has a setter.
 */
package com.midarex.screenrecorder.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app that can be launched: its label, package and icon, and whether it is the
 * chosen one. Sorted by label.
 */
public class Apps implements Comparable<Apps> {
    public String appName;
    public String packageName;
    public Drawable appIcon;
    public boolean selectedApp;

    public Apps(String appName, String packageName, Drawable appIcon) {
        this.appName = appName;
        this.packageName = packageName;
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public boolean isSelectedApp() {
        return selectedApp;
    }

    public void setSelectedApp(boolean selectedApp) {
        this.selectedApp = selectedApp;
    }

    @Override
    public int compareTo(Apps other) {
        // Case-insensitive, so "apple" sorts before "Zoom", and labels differing only in case
        // compare as equal.
        return appName.compareToIgnoreCase(other.appName);
    }
}
