/*
 * Handles taps on notification actions by first asking the system to close the notification shade
 * and dialogs, then reading the integer extra "action_from_notification". The codes 1341, 1340 and
 * 1346 each start ActivityRecording with that same code as "main_floating_action_type". Any other
 * code, or a missing extra, starts nothing.
 */
package com.midarex.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.midarex.screenrecorder.activity.ActivityRecording;

public class NotificationActionBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used as an extra key; onReceive sets it to "is_from_noti_option" before any launch, so
     * launchActivityForAction copies a boolean extra under that key whenever the incoming intent
     * carries it.
     */
    public String notificationOptionExtra = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        notificationOptionExtra = "is_from_noti_option";
        try {
            // A failure here is only printed, so the requested action below is still handled.
            context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            if (intent != null && intent.hasExtra("action_from_notification")) {
                int action = intent.getIntExtra("action_from_notification", 0);
                // Codes are turned into branch numbers, e.g. 1340 becomes 2, which
                // launchActivityForAction turns back into type 1340; zero and unknown codes fall
                // through.
                if (action != 0){

                    if(action == 1341)
                        launchActivityForAction(context, 1, intent);
                    else if(action == 1340)
                        launchActivityForAction(context, 2, intent);
                    else if(action == 1346)
                        launchActivityForAction(context, 3, intent);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void launchActivityForAction(Context context, int action, Intent intent){
        if (action == 1) {
            Intent videoRecordIntent = new Intent(context, ActivityRecording.class);
            videoRecordIntent.putExtra("main_floating_action_type", 1341);
            if (intent.hasExtra(notificationOptionExtra)) {
                videoRecordIntent.putExtra(notificationOptionExtra, intent.getBooleanExtra(notificationOptionExtra, false));
            }
            // NEW_TASK is needed because the activity is started from a receiver's context rather
            // than from an activity.
            videoRecordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(videoRecordIntent);
        } else if (action == 2) {
            Intent screenshotIntent = new Intent(context, ActivityRecording.class);
            screenshotIntent.putExtra("main_floating_action_type", 1340);
            if (intent.hasExtra(notificationOptionExtra)) {
                screenshotIntent.putExtra(notificationOptionExtra, intent.getBooleanExtra(notificationOptionExtra, false));
            }
            screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(screenshotIntent);

        } else if (action == 3) {
            Intent moreOptionsIntent = new Intent(context, ActivityRecording.class);
            moreOptionsIntent.putExtra("main_floating_action_type", 1346);
            if (intent.hasExtra(notificationOptionExtra)) {
                moreOptionsIntent.putExtra(notificationOptionExtra, intent.getBooleanExtra(notificationOptionExtra, false));
            }
            moreOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(moreOptionsIntent);

        }
    }
}
