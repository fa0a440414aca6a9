package com.midarex.screenrecorder;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.gujjuscreenrecorder.R;

/**
 * The floating controls of a live stream: face camera, share the stream's link and stop. Each
 * button is passed to FloatService as a MYBROADCAST command; stop also closes the controls.
 */
public class FloatingCircularMenuService extends Service {
    public WindowManager windowManager;
    public View menuView;
    public boolean youtube;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (menuView != null || intent == null) {
            return START_NOT_STICKY;
        }
        youtube = "start_youtube_recording".equalsIgnoreCase(intent.getStringExtra("operation_code"));
        Rect safeArea = intent.getParcelableExtra("cutout_safe_area");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        menuView = LayoutInflater.from(this).inflate(R.layout.floating_live_menu, null);
        menuView.findViewById(R.id.img_live_camera).setOnClickListener(v -> send(1348));
        menuView.findViewById(R.id.img_live_share).setOnClickListener(v -> send(youtube ? 1355 : 1354));
        menuView.findViewById(R.id.img_live_stop).setOnClickListener(v -> {
            send(youtube ? 1352 : 1353);
            stopSelf();
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.y = safeArea == null ? 0 : safeArea.top;
        windowManager.addView(menuView, params);
        return START_NOT_STICKY;
    }

    public void send(int action) {
        sendBroadcast(new Intent(FloatService.broadcastAction)
                .setPackage(getPackageName())
                .putExtra("action_from_floating_service", action));
    }

    @Override
    public void onDestroy() {
        if (menuView != null) {
            windowManager.removeView(menuView);
            menuView = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
