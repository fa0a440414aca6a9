/*
 * Application subclass that publishes itself and a FirebaseAnalytics instance through static
 * fields, and tracks whether the process is visible. onCreate fills analytics, mInstance and
 * context before it registers this object with ProcessLifecycleOwner. After that, process ON_START
 * and ON_STOP events toggle inForeground, so the flag stays false until the first start event.
 * Code that reads getInstance, context or analytics before onCreate has run gets null.
 */
package com.midarex.screenrecorder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyApplication extends MultiDexApplication implements LifecycleObserver {

    public static Context context;
    public static MyApplication mInstance;
    public static boolean inForeground = false;
    public static FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        mInstance = this;
        context = this;
        // Track whether the app process is in the foreground
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        inForeground = false;
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        inForeground = true;
    }


    /**
     * getActiveNetworkInfo returns null when no network is active, and that case yields false.
     * Otherwise the result is whether the active network is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
}
