/*
 * Keeps one camera's state in public fields. openFrontPreview stores the TextureView and asks
 * CameraManager to open the front camera, and the open callback stores the device and calls
 * startPreview. startPreview builds a capture session to the view's surface and repeats a preview
 * request, and close() tears down the session, then the device. startPreview does nothing until
 * the device exists and the view's surface is available.
 */
package com.midarex.screenrecorder.view.ezcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;
import android.view.TextureView;

import java.util.Collections;

/**
 * A small camera2 helper: opens the front camera and shows its preview on a TextureView until
 * close().
 */
public class EZCam {

    public CameraManager cameraManager;
    public CameraDevice cameraDevice;
    public CameraCaptureSession session;
    public TextureView textureView;

    public EZCam(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** The front camera's id, or the first camera's when there is no front one; null if none. */
    public String frontCameraId() throws CameraAccessException {
        String[] ids = cameraManager.getCameraIdList();
        for (String id : ids) {
            // LENS_FACING can be null, so the boxed value is checked before comparing.
            Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return id;
            }
        }
        // Example: ids ["0","1"] with "1" front-facing gives "1"; with no front camera it gives
        // "0"; with no cameras it gives null.
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * Opens the front camera; the preview starts once both the camera and the view's surface are
     * ready.
     */
    @SuppressLint("MissingPermission")
    public void openFrontPreview(TextureView view) throws CameraAccessException {
        textureView = view;
        String id = frontCameraId();
        if (id == null) {
            return;
        }
        // The caller must hold the camera permission or openCamera throws; a null handler delivers
        // the callbacks on the calling thread's looper.
        cameraManager.openCamera(id, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                startPreview();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // Closing here and nulling the field keeps startPreview and close() off a device
                // that is gone.
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                cameraDevice = null;
            }
        }, null);
    }

    public void startPreview() {
        if (cameraDevice == null || textureView == null || !textureView.isAvailable()) {
            return;
        }
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The buffer size is set to the view's pixel size before the Surface is made from the
        // texture.
        texture.setDefaultBufferSize(textureView.getWidth(), textureView.getHeight());
        Surface surface = new Surface(texture);
        try {
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            // The session and the request use the same single surface.
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    try {
                        // A repeating request keeps frames flowing to the preview until the
                        // session closes; the null listener and handler mean no per-frame
                        // callbacks.
                        session.setRepeatingRequest(request.build(), null, null);
                    } catch (CameraAccessException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // The session is closed first, then the device; both fields are nulled, so a second
        // close() does nothing.
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }
}
