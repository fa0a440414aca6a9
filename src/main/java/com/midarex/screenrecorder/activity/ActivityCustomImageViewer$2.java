package com.midarex.screenrecorder.activity;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.DialogFragment;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/**
 * Runs after the file delete. The MediaStore row for the path is removed only if the file was
 * deleted.
 */
public class ActivityCustomImageViewer$2 implements SingleObserver<Boolean> {
    public final ActivityCustomImageViewer viewer;
    public final String deletedPath;
    public final DialogFragment dialog;

    public ActivityCustomImageViewer$2(ActivityCustomImageViewer viewer, String path, DialogFragment dialog) {
        this.viewer = viewer;
        this.deletedPath = path;
        this.dialog = dialog;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onSuccess(Boolean success) {
        if (success) {
            viewer.getContentResolver()
                    .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?",
                            new String[]{deletedPath});
        }
        // The dialog closes and ActivityMain opens even when the delete returned false.
        dialog.dismiss();
        viewer.startActivity(new Intent(viewer, ActivityMain.class));
        viewer.finish();
    }

    @Override
    public void onError(Throwable e) {
        // On error the dialog stays open.
        e.printStackTrace();
    }
}
