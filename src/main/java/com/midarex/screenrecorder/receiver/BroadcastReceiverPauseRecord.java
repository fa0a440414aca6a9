/*
 * Forwards a pause command: each received broadcast is re-sent as a "RunningServiceCheck"
 * broadcast whose "recording_operation" extra holds the pause-recording action string, and any
 * send failure is printed and reported to Crashlytics.
 */
package com.midarex.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class BroadcastReceiverPauseRecord extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Intent broadcastIntent = new Intent("RunningServiceCheck");
            broadcastIntent.putExtra("recording_operation", "com.orpheusdroid.screenrecorder.services.action.pauserecording");
            context.sendBroadcast(broadcastIntent);
        }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
