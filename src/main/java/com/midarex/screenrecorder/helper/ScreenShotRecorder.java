/*
 * Takes one screenshot of the default display through a MediaProjection, writes it as a
 * JPEG-compressed file and reports the outcome to a callback. The constructor reads the real
 * screen size and starts capture; after a 700 ms delay, setupVirtualDisplay runs on the main
 * thread and mirrors the display into an ImageReader. The first frame acquired is copied into a
 * Bitmap and written out, and saveImage sets isStopped. The next frame then closes the reader,
 * releases the display and reports onCaptureStopped, so one instance saves at most one image.
 */
package com.midarex.screenrecorder.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ScreenShotRecorder {

    /**
     * With maxImages 1 the reader holds a single image, so each acquired image must be closed
     * before another can be acquired; the finally block in saveImage does this.
     */
    public static int maxImages = 1;

    public ImageReader imageReader;
    public Context context;
    public Image latestImage;
    public boolean isStopped;
    public boolean isTemporary;
    public MediaProjection mediaProjection;
    public int densityDpi;
    public VirtualDisplay virtualDisplay;
    public DisplayMetrics displayMetrics;
    public static String virtualDisplayName = "screen_capture";
    public ScreenshotCallbackListener callbackListener;
    /**
     * These sizes are replaced by updateScreenSize in the constructor before any capture is set
     * up.
     */
    public int screenWidth = 480;
    public int screenHeight = 640;

    public final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss'.jpg'", Locale.US);
    public String currentFilePath;
    public String lastSavedPath;
    public WindowManager windowManager;

    /**
     * The order matters: windowManager must be set before updateScreenSize, and the size must be
     * known before startCapture schedules the reader and display that use it.
     */
    public ScreenShotRecorder(Context context, boolean temporary, MediaProjection mediaProjection, ScreenshotCallbackListener callbackListener) {
        this.context = context;
        this.isTemporary = temporary;
        this.mediaProjection = mediaProjection;
        this.callbackListener = callbackListener;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        updateScreenSize();
        startCapture();
    }

    /**
     * getRealSize includes the system bars, so a 1080x2400 display gives 1080 and 2400 even while
     * a navigation bar shows. The second call overwrites size with the same values.
     */
    public final void updateScreenSize() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getRealSize(size);

        windowManager.getDefaultDisplay().getRealSize(size);

        screenWidth = size.x;
        screenHeight = size.y;
    }

    public final void startCapture() {
        try {
            // observeOn runs the flatMap on the main thread, so the Handler made in
            // setupVirtualDisplay binds to the main looper and frames arrive there. If setup
            // throws, the mapper returns null, which flatMap turns into a NullPointerException
            // sent to onError, where it is only printed.
            Observable.timer(700L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Function<Long, ObservableSource<Boolean>>() {
                        @Override
                        public ObservableSource<Boolean> apply(Long along) throws Exception {
                            try {
                                return setupVirtualDisplay(along);
                            } catch (Exception e) {
                                return null;
                            }
                        }
                    })
                    .subscribe(
                            new DisposableObserver<Boolean>() {

                                @Override
                                public void onNext(Boolean aBoolean) {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onComplete() {

                                }
                            }
                    );
        } catch (Exception e) {
        }
    }

    /**
     * RGBA_8888 gives four bytes per pixel in one plane. The listener is attached only after the
     * display exists, and the single true emitted serves only to carry the stream on.
     */
    public ObservableSource<Boolean> setupVirtualDisplay(Long along) throws Exception {
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, maxImages);
        displayMetrics = context.getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
        // AUTO_MIRROR makes the virtual display show the default display's content. Its size is in
        // real pixels, with the current density.
        // Android 14 captures only for a projection with a callback registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        virtualDisplay = mediaProjection.createVirtualDisplay(virtualDisplayName, screenWidth, screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                handleImageAvailable(reader);
            }
        }, new Handler());

        return Observable.just(true);
    }

    /**
     * While capture runs, each frame takes the newest image and saves it. Once saveImage has set
     * isStopped, the next frame tears down the reader and display instead; that frame is never
     * acquired.
     */
    public void handleImageAvailable(ImageReader reader) {
        if (isStopped) {
            imageReader.close();
            virtualDisplay.release();
            callbackListener.onCaptureStopped(isTemporary);
        } else {
            latestImage = reader.acquireLatestImage();
            saveImage(latestImage);
        }
    }

    public final void saveImage(Image image) {
        if (image == null) {
            return;
        }

        Image.Plane[] planes = image.getPlanes();
        ByteBuffer byteBuffer = planes[0].getBuffer();
        byteBuffer.rewind();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // For example, width 1080 and pixel stride 4 give 4320 bytes per row. With a row stride of
        // 4352, each pass copies 4320 bytes, then jumps to the next multiple of 4352. The packed
        // buffer is pixelStride × width × height bytes, the exact size copyPixelsFromBuffer needs
        // for the ARGB_8888 bitmap.
        byte[] rowBuffer = new byte[pixelStride * screenWidth];
        ByteBuffer latestImageByteBuffer = ByteBuffer.allocate(pixelStride * screenWidth * screenHeight);
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        FileOutputStream fileOutputStream;

        try {
            // Set before the copy, so even when writing fails, the next frame stops capture rather
            // than saving again.
            isStopped = true;
            // copy row by row, skipping the padding at the end of each row
            for (int i = 0; i < screenHeight; ++i) {
                byteBuffer.get(rowBuffer, 0, screenWidth * pixelStride);
                byteBuffer.position((i + 1) * rowStride);
                latestImageByteBuffer.put(rowBuffer);
            }
            latestImageByteBuffer.rewind();
            bitmap.copyPixelsFromBuffer(latestImageByteBuffer);
            // buildOutputPath also stores the path in the temp_image preference. lastSavedPath
            // changes only for captures that are not temporary.
            currentFilePath = buildOutputPath();

            if (!isTemporary) {
                lastSavedPath = currentFilePath;
            }

            fileOutputStream = new FileOutputStream(currentFilePath);
            try {
                // Quality 100 is the highest JPEG setting. The success callback runs before the
                // stream is closed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                callbackListener.onScreenshotSaved(isTemporary, currentFilePath);

                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (isTemporary) {
                }
                callbackListener.onScreenshotError(e);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (isTemporary) {
                imageReader.close();
            }
            callbackListener.onScreenshotError(e);
        } finally {
            // The frame is given back however the save ends.
            image.close();
        }
    }

    /**
     * The name comes from Helper.buildScreenshotFileName with .png appended, placed under the
     * external files directory and Helper.screenshotsDirName. The path is recorded in
     * PreferenceHelper before it is returned in absolute form.
     */
    public final String buildOutputPath() {
        String temp = context.getExternalFilesDir(null) + Helper.screenshotsDirName + File.separator + Helper.buildScreenshotFileName() + ".png";
        PreferenceHelper.getInstance().setTempImage(temp);
        return new File(temp).getAbsolutePath();
    }

    /**
     * Callbacks run on the thread of the image listener's Handler, which is the main thread as
     * startCapture sets it up.
     */
    public interface ScreenshotCallbackListener {

        void onScreenshotSaved(boolean temporary, String filePath);

        void onScreenshotError(Exception ex);

        void onCaptureStopped(boolean temporary);
    }
}
