/*
 * Drives the app's start-up chain under Robolectric: splash, guide (ActivityHelp), the
 * draw-over-apps permission screen, then ActivityMain. Robolectric launches nothing by itself, so
 * each test builds one activity, reads the Intent it started from its shadow, and builds the next
 * one from that. Permission replies go through TestDevice.answer with the request code the screen
 * used, after the grant or denial is set on the application shadow, so the screen's own checks
 * agree with the reply. The guide and permission-screen flags in PreferenceHelper persist between
 * activities within a test and decide which screens a later start skips.
 */
package com.midarex.screenrecorder.activity;

import static com.midarex.screenrecorder.TestDevice.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.helper.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The application's shadow records activities started from it and holds the granted
     * permissions that the screens check.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test grants and answers with the same array, so the screen's granted-state check and
     * the callback it receives agree.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};

    /**
     * Runs before every test, so the guide and permission-screen flags start set; the chain test
     * depends on both being set at its first launch.
     */
    @Before
    public void freshPreferences() {
        TestDevice.freshPreferences();
    }

    /** Starts the launcher activity as the home screen does and lets the splash's 4 s pass. */
    private Intent launchSplash() {
        // Uses the package manager's launcher intent, so the splash gets the same action and
        // category that a home-screen launch carries.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        // setup() runs onCreate through onResume, so sharedData must already be filled before any
        // time passes.
        assertNotNull(ActivityMain.sharedData);
        // The main looper is paused, so the splash's delayed hand-off runs only once the clock is
        // moved 4000 ms forward; it then finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Each call takes one entry off the shadow's queue of started intents, so a second call
     * returns the next intent, or null when none is left.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Built without an intent; onCreate itself decides from the overlay setting, the preference
     * flag and SDK_INT whether to show the layout, request storage or start ActivityMain.
     */
    private ActivityDrawOverAppsPermission permissionScreen() {
        return Robolectric.buildActivity(ActivityDrawOverAppsPermission.class).setup().get();
    }


    /** Presses a button of the dialog on screen and tells whether a new permission request followed. */
    private static boolean press(Activity activity, int which) {
        // Compared by identity: a repeated request creates a new record even when it has the same
        // code, so != shows whether any request followed the click.
        Object before = shadowOf(activity).getLastRequestedPermission();
        // The latest dialog is the one raised by the last refusal; the cast assumes the screen
        // uses the androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // Runs the work the click handler posts, so any new request or started activity is in
        // place before the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getLastRequestedPermission() != before;
    }

    @Test
    public void launchChainWalksSplashGuidePermissionsToMainAndSkipsWhatIsDone() {
        // With fresh preferences the guide is still due, so the splash hands on to ActivityHelp.
        Intent next = launchSplash();
        assertEquals(ActivityHelp.class.getName(), next.getComponent().getClassName());

        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, next).setup().get();
        help.findViewById(R.id.btn_help_done).performClick();
        assertFalse(PreferenceHelper.getInstance().isNeedToShowGuidence());
        assertEquals(ActivityDrawOverAppsPermission.class.getName(), started(help));

        ShadowSettings.setCanDrawOverlays(false);
        ActivityDrawOverAppsPermission permissions = permissionScreen();
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.linear_draw_over_app_layout).getVisibility());
        // The negative button skips the overlay: it clears the permission-screen flag and goes
        // straight to the storage request, code 102.
        permissions.findViewById(R.id.id_draw_over_apps_negative_button).performClick();
        assertFalse(PreferenceHelper.getInstance().isNeedToShowPermissionScreen());
        assertEquals(102, shadowOf(permissions).getLastRequestedPermission().requestCode);
        // Granting before answering lets the screen's re-check pass; it then asks for audio with
        // code 104, and after that reply it starts ActivityMain and finishes.
        shadowOf(app).grantPermissions(STORAGE);
        answer(permissions, 102, STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(104, shadowOf(permissions).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(AUDIO);
        answer(permissions, 104, AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals(ActivityMain.class.getName(), started(permissions));
        assertTrue(permissions.isFinishing());

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertNotNull(main.getSupportActionBar());
        assertNotNull(main.findViewById(R.id.viewpager));

        // A later start: no guide, and the permission screen hands straight on to the main screen.
        assertEquals(ActivityDrawOverAppsPermission.class.getName(), launchSplash().getComponent().getClassName());
        // With the flag now cleared, onCreate starts ActivityMain at once and the overlay layout
        // is not in the view tree, so findViewById returns null.
        ActivityDrawOverAppsPermission again = permissionScreen();
        assertEquals(ActivityMain.class.getName(), started(again));
        assertNull(again.findViewById(R.id.linear_draw_over_app_layout));
    }

    @Test
    public void belowMarshmallowThePermissionScreenGoesStraightToMain() {
        // Overlay, storage and audio come with the install there.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // Without runtime permissions, onCreate starts ActivityMain without requesting anything.
        try {
            assertEquals(ActivityMain.class.getName(), started(permissionScreen()));
        } finally {
            // Written in finally so a failed assertion still puts SDK_INT back; it writes 35
            // rather than the value read before.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void guideFromSettingsJustCloses() {
        // The "comefrom" extra set to "setting" makes Back only finish; nothing is started, yet
        // the guide flag still ends up cleared.
        Intent intent = new Intent(app, ActivityHelp.class).putExtra("comefrom", "setting");
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, intent).setup().get();
        help.onBackPressed();
        assertNull(started(help));
        assertTrue(help.isFinishing());
        assertFalse(PreferenceHelper.getInstance().isNeedToShowGuidence());
    }

    @Test
    public void overlayGrantThenStorageAndAudioRefusals() {
        ShadowSettings.setCanDrawOverlays(false);
        // The button ignores taps in the first 3 s of the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Built only after the clock has passed 3 s, so the positive tap below is not ignored.
        ActivityDrawOverAppsPermission screen = permissionScreen();
        screen.findViewById(R.id.id_draw_over_apps_positive_button).performClick();
        // The positive button opens the system overlay settings for a result, with a package: URI
        // naming this app.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Back from the settings without the permission: a toast, and the screen stays.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The toast uses a custom view, so its text is read from toastTitle rather than from the
        // toast's own text.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle);
        assertEquals(app.getString(R.string.screen_capturing_permission_denied), toast.getText().toString());
        // Null shows that no runtime permission was requested while the overlay stayed refused.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Once overlays are allowed and the settings screen returns, the storage request, code
        // 102, follows.
        assertEquals(102, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Storage refused, then given on "turn it on"; audio refused twice, then "cancel".
        answer(screen, 102, STORAGE, PackageManager.PERMISSION_DENIED);
        // A refusal raises a dialog; its positive button repeats the same request code, and press
        // returns true because a new record appeared.
        assertTrue(press(screen, DialogInterface.BUTTON_POSITIVE));
        assertEquals(102, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        answer(screen, 102, STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals(104, shadowOf(screen).getLastRequestedPermission().requestCode);
        answer(screen, 104, AUDIO, PackageManager.PERMISSION_DENIED);
        assertTrue(press(screen, DialogInterface.BUTTON_POSITIVE));
        assertEquals(104, shadowOf(screen).getLastRequestedPermission().requestCode);
        answer(screen, 104, AUDIO, PackageManager.PERMISSION_DENIED);
        // The negative button makes no new request, yet the screen still starts ActivityMain and
        // finishes: a refused audio permission does not block the main screen.
        assertFalse(press(screen, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(ActivityMain.class.getName(), started(screen));
        assertTrue(screen.isFinishing());

        // A fresh install with the overlay already allowed: storage is asked at once; "cancel".
        PreferenceHelper.getInstance().setNeedToShowPermissionScreen(true);
        // Storage was granted earlier in this test, so it is denied again to make the fresh screen
        // ask.
        shadowOf(app).denyPermissions(STORAGE);
        ActivityDrawOverAppsPermission fresh = permissionScreen();
        // The overlay is still allowed, so its layout is hidden and onCreate requests storage at
        // once.
        assertEquals(View.GONE, fresh.findViewById(R.id.linear_draw_over_app_layout).getVisibility());
        assertEquals(102, shadowOf(fresh).getLastRequestedPermission().requestCode);
        answer(fresh, 102, STORAGE, PackageManager.PERMISSION_DENIED);
        assertFalse(press(fresh, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(ActivityMain.class.getName(), started(fresh));
    }
}
