/*
 * Both static senders broadcast the same action, limited by setPackage to this app's package; one
 * carries EXTRA_URI and the other EXTRA_ERROR, and onReceive tells them apart by which extra is
 * present. A receiver instance delivers only after register and setListener, and must be
 * unregistered with the same context when the editor closes.
 */
package com.midarex.screenrecorder.imgedit.cropiwa.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Carries the result of an editing tool back to the image editor: each tool broadcasts the file
 * it produced (or its error) inside the app, and the editor listens while it is open.
 */
public class CropIwaResultReceiver extends BroadcastReceiver {
    private static final String ACTION_CROP_COMPLETED = "com.gujjuscreenrecorder.action.crop_completed";
    private static final String EXTRA_URI = "extra_uri";
    private static final String EXTRA_ERROR = "extra_error";

    private Listener listener;

    /** The tool produced this file. */
    public static void onCropCompleted(Context context, Uri result) {
        context.sendBroadcast(new Intent(ACTION_CROP_COMPLETED)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_URI, result));
    }

    /** The tool could not produce its file. */
    public static void onCropFailed(Context context, Throwable error) {
        // The Throwable goes in as a Serializable extra, and onReceive casts it back.
        context.sendBroadcast(new Intent(ACTION_CROP_COMPLETED)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ERROR, error));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast arriving before setListener is dropped, not queued.
        if (listener == null) {
            return;
        }
        if (intent.hasExtra(EXTRA_ERROR)) {
            listener.onCropError((Throwable) intent.getSerializableExtra(EXTRA_ERROR));
        } else {
            // A success broadcast always has EXTRA_URI, because only onCropCompleted omits the
            // error extra.
            listener.onCropSuccess(intent.getParcelableExtra(EXTRA_URI));
        }
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ACTION_CROP_COMPLETED));
    }

    public void unregister(Context context) {
        // The platform throws IllegalArgumentException if this receiver was never registered on
        // that context.
        context.unregisterReceiver(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onCropSuccess(Uri croppedUri);

        void onCropError(Throwable e);
    }
}
