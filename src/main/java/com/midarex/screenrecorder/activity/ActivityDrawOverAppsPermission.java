/*
 * Takes the user through the recorder's permissions in a fixed order: draw over other apps, then
 * storage, then audio, and finally ActivityMain. The overlay step goes through system settings and
 * returns via onActivityResult with code 1003; on MIUI an extra app-settings detour returns with
 * 1006. Runtime requests use code 102 for storage and 104 for audio. Their results reach
 * permissionCallback, which moves to the next step on grant, or on denial shows a dialog offering
 * a retry or the main screen. A preference flag lets later launches skip this screen.
 */
package com.midarex.screenrecorder.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.helper.PermissionUtils;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.view.SweetToast;

import java.lang.reflect.InvocationTargetException;

public class ActivityDrawOverAppsPermission extends AppCompatActivity implements View.OnClickListener {
    public LinearLayout layout;
    public AppCompatButton positiveButton;
    public AppCompatButton negativeButton;

    /**
     * Maps each request code to its next step: a storage grant leads on to the audio request, an
     * audio grant ends at goToMain, and a denial of either opens its explanation dialog.
     */
    public PermissionUtils.GrantedResultDelgate permissionCallback = (isGranted, requestCode) -> {
        if (requestCode == 102) {
            if (isGranted) {
                LogHelper.logError(" granted ", " permission result : ");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestAudioPermission();
                }
            } else {
                LogHelper.logError(" denied ", " permission result : ");
                showStoragePermissionDialog();
            }
        } else if (requestCode == 104) {
            if (isGranted) {
                LogHelper.logError(" granted ", " permission result : ");
                goToMain();
            } else {
                LogHelper.logError(" denied ", " permission result : ");
                showAudioPermissionDialog();
            }
        }
    };

    public boolean dialogShown = false;
    /**
     * Time of the last settings launch on the elapsedRealtime clock; 0 lets the first tap through.
     */
    public long btnClickedAt = 0;
    /**
     * Skips the system prompt when audio access is already held and goes straight to the main
     * screen.
     */
    public void requestAudioPermission() {
        if(!PermissionUtils.hasPermissions(this, PermissionUtils.getAudioPermissions())) {
            PermissionUtils.requestPermissions(this, PermissionUtils.getAudioPermissions(),
                    104);
        } else {
            goToMain();
        }
    }

    /**
     * When storage access is missing on a device below M, nothing is requested and the flow stops
     * here; when it is held, the audio step follows at once.
     */
    public void requestStoragePermission() {
        if (!PermissionUtils.hasPermissions(this, PermissionUtils.getStoragePermissions())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestPermissions(this, PermissionUtils.getStoragePermissions(),
                        102);
            }
        } else {
            requestAudioPermission();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void checkOverlayPermission() {
        // Runs after returning from the overlay settings screen. If the user still has not granted
        // the permission, only a toast is shown and the screen stays put.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                SweetToast.show(this, getString(R.string.draw_over_app_permission_granted));
                // MIUI needs extra popup settings. On API 24 and up the popup dialog is shown; the
                // second branch, inside the M check, matches only API 23 exactly; other devices go
                // on to storage.
                if (isMiuiRom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    showPopupPermissionDialog();
                } else if(isMiuiRom() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    showBackgroundPopupDialog();
                } else {
                    requestStoragePermission();
                }

            } else {

                SweetToast.show(this, getString(R.string.screen_capturing_permission_denied));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1003 returns from the overlay settings; 1006 returns from the MIUI app-details detour,
        // after which the storage step resumes whatever the user changed.
        if (requestCode == 1003) {
            checkOverlayPermission();
        } else if (requestCode == 1006) {
            requestStoragePermission();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_draw_over_apps_negative_button: {
                // Both buttons clear the flag, so onCreate sends later launches straight to
                // ActivityMain.
                PreferenceHelper.getInstance().setNeedToShowPermissionScreen(false);
                requestStoragePermission();
            }
            break;

            case R.id.id_draw_over_apps_positive_button: {
                try {
                    PreferenceHelper.getInstance().setNeedToShowPermissionScreen(false);
                    if (!Helper.canDrawOverlays(this)) {
                        // Debounce: a second tap within 3000 ms of opening settings is ignored.
                        // For example, taps at 10000 and 11500 ms differ by 1500, so the second
                        // does nothing.
                        if (SystemClock.elapsedRealtime() - btnClickedAt < 3000) {
                            return;
                        }

                        btnClickedAt = SystemClock.elapsedRealtime();

                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        // Exceptions from here, such as no activity handling the settings action,
                        // are caught and ignored, leaving the screen unchanged.
                        startActivityForResult(intent, 1003);
                    } else {
                        requestStoragePermission();
                    }
                } catch (Exception e) {
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Once the flag is cleared, the permission screen is never laid out and the user goes
        // straight to the main screen.
        if (!PreferenceHelper.getInstance().isNeedToShowPermissionScreen()) {
            goToMain();
            return;
        }

        setContentView(R.layout.activity_draw_over_apps_permission);

        positiveButton = findViewById(R.id.id_draw_over_apps_positive_button);
        negativeButton = findViewById(R.id.id_draw_over_apps_negative_button);

        layout = findViewById(R.id.linear_draw_over_app_layout);

        // With overlay access already granted, the explanation is hidden and the flow starts at
        // the storage step.
        if (Helper.canDrawOverlays(this)) {
            layout.setVisibility(View.GONE);
            requestStoragePermission();
        } else {
            layout.setVisibility(View.VISIBLE);
        }

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The raw grant arrays and permissionCallback go to PermissionUtils, which decides the
        // granted flag passed back.
        PermissionUtils.handlePermissionResult(requestCode, permissions, grantResults, this, permissionCallback);
    }

    public final void showAudioPermissionDialog() {
        // A retry re-enters the audio request; cancelling goes on to the main screen without audio
        // access.
        new AlertDialog.Builder(this)
                .setMessage(R.string.audio_permission_missing_message)
                .setPositiveButton(R.string.turn_it_on, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    requestAudioPermission();
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    goToMain();
                    finish();
                }).show();
        dialogShown = true;
    }

    public final void showPopupPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.display_pupup_permission_message)
                .setPositiveButton(R.string.turn_it_on, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // Opens this app's system details page, whose return with code 1006 resumes
                    // the flow at the storage step.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 1006);
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    requestStoragePermission();
                }).show();
    }

    public final void showBackgroundPopupDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.display_pupup_start_in__background)
                .setPositiveButton(R.string.turn_it_on, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // Same detour as the popup dialog, but the message covers starting popups
                    // while the app is in the background.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 1006);
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    requestStoragePermission();
                }).show();
    }

    public final void showStoragePermissionDialog() {
        // A retry repeats the storage request; cancelling skips both the storage and audio steps
        // and opens the main screen.
        new AlertDialog.Builder(this)
                .setMessage(R.string.storage_permission_missing_message)
                .setPositiveButton(R.string.turn_it_on, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    requestStoragePermission();
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    goToMain();
                    finish();
                }).show();
        dialogShown = true;
    }

    public void goToMain() {
        // The single exit of the flow; finishing here keeps the user from returning to this screen
        // with Back.
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        startActivity(intent);
        finish();
    }

    // Detects MIUI by reading the ro.miui.ui.version.code system property
    public final boolean isMiuiRom() {
        // Reflection reaches a hidden platform class; a non-empty property value counts as MIUI,
        // and any reflection failure is treated as not MIUI.
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            final String miuiVersion = (String) systemProperties.getMethod("get", String.class).invoke(systemProperties, "ro.miui.ui.version.code");
            return !miuiVersion.isEmpty();
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }
}
