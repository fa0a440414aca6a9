/*
 * Holds the picker settings as public fields. The setters return this so calls can be chained, and
 * the class is Serializable so a configuration can travel in a Bundle or an Intent.
 */
package com.quabevex.turtlebody.mediapicker.core;

import android.content.pm.ActivityInfo;

import java.io.Serializable;

/**
 * How the picker behaves. Only the multiple selection reaches the system picker that it opens; it
 * has no confirmation dialog or orientation of its own, and a file path is what is handed on, so
 * the other settings are only kept.
 */
public class MediaPickerConfig implements Serializable {
    /**
     * Defaults: persistable access, a single item, a confirmation dialog and portrait orientation.
     */
    public boolean uriPermanentAccess = true;
    /**
     * The only field the picker reads; it becomes the EXTRA_ALLOW_MULTIPLE flag of the chooser
     * intent.
     */
    public boolean allowMultiSelection = false;
    public boolean showConfirmationDialog = true;
    public int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public MediaPickerConfig setUriPermanentAccess(boolean uriPermanentAccess) {
        this.uriPermanentAccess = uriPermanentAccess;
        return this;
    }

    public MediaPickerConfig setAllowMultiSelection(boolean allowMultiSelection) {
        this.allowMultiSelection = allowMultiSelection;
        return this;
    }

    public MediaPickerConfig setShowConfirmationDialog(boolean showConfirmationDialog) {
        this.showConfirmationDialog = showConfirmationDialog;
        return this;
    }

    public MediaPickerConfig setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }
}
