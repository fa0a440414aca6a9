/*
 * Stops FloatService whenever this broadcast arrives; an exception from stopService is only
 * printed, not reported to Crashlytics as the other receivers do.
 */
package com.midarex.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.midarex.screenrecorder.FloatService;

public class BroadcastReceiverStopBubble extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            context.stopService(new Intent(context, FloatService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
