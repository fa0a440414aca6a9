/*
 * Forwards a stop command for live recording: each received broadcast is re-sent as
 * "RunningServiceCheck" with a short "recording_operation" value instead of the full action names
 * the other receivers use; failures are printed and reported to Crashlytics.
 */
package com.midarex.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class BroadcastReceiverStopLiveRecording extends BroadcastReceiver {
    public BroadcastReceiverStopLiveRecording() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent broadcastIntent = new Intent("RunningServiceCheck");
            broadcastIntent.putExtra("recording_operation", "stop_youtube_from_notification");
            context.sendBroadcast(broadcastIntent);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
