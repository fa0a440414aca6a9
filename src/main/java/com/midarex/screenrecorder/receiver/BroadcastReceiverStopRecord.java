/*
 * Forwards a stop command: each received broadcast is re-sent as a "RunningServiceCheck" broadcast
 * whose "recording_operation" extra holds the stop-recording action string, and any send failure
 * is printed and reported to Crashlytics.
 */
package com.midarex.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class BroadcastReceiverStopRecord extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Intent broadcastIntent = new Intent("RunningServiceCheck");
            broadcastIntent.putExtra("recording_operation", "com.orpheusdroid.screenrecorder.services.action.stoprecording");
            context.sendBroadcast(broadcastIntent);
        }
        catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
