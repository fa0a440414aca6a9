/*
 * Builds an overlay window that holds a TextureView, adds it at once, and opens the front camera
 * into it through EZCam; the preview starts when the texture's surface becomes available. A touch
 * listener moves the window by changing its layout params, which the constructor and the drag code
 * share. stopCamera only closes the camera, while release also removes the window, so release is
 * the call that undoes the constructor.
 */
package com.midarex.screenrecorder.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.WindowManager;

import com.midarex.screenrecorder.view.ezcam.EZCam;

/**
 * The face-cam of an interactive recording: a small floating window with the front camera's
 * preview, added to the given WindowManager as soon as it is built and dragged with a finger.
 */
public class CameraPreviewRecorder {

    public Context context;
    public WindowManager windowManager;
    public TextureView textureView;
    public WindowManager.LayoutParams params;
    public EZCam ezCam;

    @SuppressLint("ClickableViewAccessibility")
    public CameraPreviewRecorder(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
        float density = context.getResources().getDisplayMetrics().density;
        // 120 by 160 dp, converted to pixels with the screen density (for example 360 by 480 px at
        // density 3); from Android O, app overlays must use TYPE_APPLICATION_OVERLAY, and
        // FLAG_NOT_FOCUSABLE leaves key input with the app behind.
        params = new WindowManager.LayoutParams((int) (120 * density), (int) (160 * density),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes params.x and params.y offsets from the top-left corner, which is
        // what the drag code adds to.
        params.gravity = Gravity.TOP | Gravity.START;

        ezCam = new EZCam(context);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface exists only once the new window has been laid out, which happens
                // after the constructor returns, so the preview is started here.
                ezCam.startPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        textureView.setOnTouchListener(new android.view.View.OnTouchListener() {
            float startX, startY;
            int startParamX, startParamY;

            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates are used because coordinates relative to the view
                    // would shift as the window moves under the finger.
                    startX = event.getRawX();
                    startY = event.getRawY();
                    startParamX = params.x;
                    startParamY = params.y;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The window moves by the finger's total travel since the press; for example,
                    // a start x of 40 and a 25 px drag to the right give x 65.
                    params.x = startParamX + (int) (event.getRawX() - startX);
                    params.y = startParamY + (int) (event.getRawY() - startY);
                    windowManager.updateViewLayout(textureView, params);
                }
                // Consuming every event keeps move events arriving after the press.
                return true;
            }
        });
        windowManager.addView(textureView, params);
        try {
            ezCam.openFrontPreview(textureView);
        } catch (Exception e) {
            LogHelper.logError("CameraPreviewRecorder", " camera not opened : " + e);
        }
    }

    public void stopCamera() {
        ezCam.close();
    }

    /** Closes the camera and removes the preview window. */
    public void release() {
        ezCam.close();
        // Checked so that a second release does not ask the WindowManager to remove a view it no
        // longer holds.
        if (textureView.isAttachedToWindow()) {
            windowManager.removeView(textureView);
        }
    }
}
