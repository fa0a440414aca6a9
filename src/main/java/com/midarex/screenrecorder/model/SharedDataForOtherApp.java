/*
 * Public fields set once by the constructor and read directly. Nothing checks them, so a null
 * passes through unchanged.
 */
package com.midarex.screenrecorder.model;

/**
 * What the app hands to its floating service when it starts it: the package and name of the app
 * that asked, and a third value that the callers leave empty.
 */
public class SharedDataForOtherApp {
    public String packageName;
    public String appName;
    public String extra;

    public SharedDataForOtherApp(String packageName, String appName, String extra) {
        this.packageName = packageName;
        this.appName = appName;
        this.extra = extra;
    }
}
