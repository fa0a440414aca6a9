/*
 * Writes error logs through Android's Log while the static enabled flag is true.
 */
package com.midarex.screenrecorder.helper;

import android.util.Log;

public class LogHelper {
    public static boolean enabled =true;

    public static void logError(String tag, String message){

        if(enabled){
            Log.e(tag, message);
        }

    }

}
