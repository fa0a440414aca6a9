/*
 * Walks the app as a first-time user would under Robolectric and saves a PNG of each screen it
 * reaches. Before the walk it seeds two copies of a bundled clip into the app's videos folder, so
 * the main screen has entries to list. Each pass builds the activity named by the pending intent,
 * lets the main looper run, saves the screen, has answer() act on it, and then takes the next
 * intent this app started from nextAppScreen(). The walk ends when no such intent is left or after
 * ten screens.
 */
package com.midarex.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityDrawOverAppsPermission;
import com.midarex.screenrecorder.activity.ActivityHelp;
import com.midarex.screenrecorder.activity.ActivityMain;
import com.midarex.screenrecorder.fragment.FragmentVideoList;
import com.midarex.screenrecorder.helper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app under Robolectric from the manifest's launcher activity and follows the screens
 * it opens, answering each as a first-time user would, and writes a PNG of each screen to
 * target/screens/. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Robolectric's application for this test run, shared by the seeding, the launcher lookup, the
     * permission grants and nextAppScreen().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // Two earlier recordings, so that the main screen has something to list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder name is joined to the path as plain string concatenation, with no separator
        // added here.
        File videos = new File(app.getExternalFilesDir(null) + Helper.videosDirName);
        videos.mkdirs();
        for (String name : new String[]{"Meeting.mp4", "Tutorial.mp4"}) {
            try (InputStream in = getClass().getResourceAsStream("/media/clip.mp4")) {
                // Files.copy with no options fails if the target file already exists.
                Files.copy(in, new File(videos, name).toPath());
            }
        }
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int step = 0;
        // The cap of ten screens stops the walk if screens keep starting each other in a loop.
        while (next != null && step < 10) {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            idle(1500);
            if (activity instanceof ActivityMain) {
                FragmentVideoList list = ((ActivityMain) activity).pagerAdapter.videoListFragment;
                // Waits up to 300 rounds, about 3 seconds of looper time plus 3 seconds of real
                // sleep, until the list has an adapter and its refresh spinner has stopped.
                for (int i = 0; i < 300 && (list.adapter == null || list.swipeRefreshLayout.isRefreshing()); i++) {
                    idle(10);
                    // The real sleep gives any work off the main thread time to finish; idle(10)
                    // then runs whatever it posted back.
                    Thread.sleep(10);
                }
            }
            step++;
            File png = new File(dir, step + "-" + type.getSimpleName() + ".png");
            screenshot(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + step + ": " + type.getName() + " -> " + png);
            if (activity instanceof ActivityMain) {
                // The user allows drawing over apps: the bubble comes up and opens its menu.
                ShadowSettings.setCanDrawOverlays(true);
                // Flags 0 and start id 1 drive onStartCommand once, after overlays were allowed on
                // the line above.
                FloatService bubble = Robolectric.buildService(FloatService.class).create().startCommand(0, 1).get();
                idle(1500);
                screenshot(bubble.blurOverlay, new File(dir, step + "-FloatService-menu.png"));
            }
            answer(activity);
            // Four seconds of looper time let delayed posts from the answered screen run, so any
            // activity they start is already queued for nextAppScreen().
            idle(4000);
            next = nextAppScreen();
        }
    }

    /** The next screen of this app that was started; system screens are passed over. */
    private Intent nextAppScreen() {
        Intent intent;
        // Drains the queue of started activities: intents with no component, or with another
        // package's component, are dropped. The first intent for this app is returned and later
        // ones stay queued. A null return ends the walk in start().
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /** What a first-time user does on each screen that waits for them. */
    private void answer(Activity activity) {
        // Screens that match none of the branches get no action, so the next screen can only be
        // one they started by themselves during setup or the idle.
        if (activity instanceof ActivityHelp) {
            activity.findViewById(R.id.btn_help_done).performClick();
        } else if (activity instanceof ActivityDrawOverAppsPermission
                && activity.findViewById(R.id.id_draw_over_apps_negative_button) != null) {
            activity.findViewById(R.id.id_draw_over_apps_negative_button).performClick();
            // The negative button is clicked first, then results for request codes 102 and 104 are
            // delivered as granted, in that order.
            grant(activity, 102, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            grant(activity, 104, Manifest.permission.RECORD_AUDIO);
        } else if (activity instanceof ActivityMain) {
            shadowOf(activity).clickMenuItem(R.id.menu_setting);
        }
    }

    /** The user allows the permissions on the system's dialog. */
    private void grant(Activity activity, int requestCode, String... permissions) {
        // Grants at the application level first, so permission checks made after the callback
        // agree with the delivered result.
        shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The who string is the prefix the platform's Activity uses to route a result to the
        // permission callback, so the activity sees an answer from the system dialog; every
        // permission gets PERMISSION_GRANTED.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by the given time and runs every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void screenshot(View root, File png) throws Exception {
        // A view that was never laid out reports zero size, so 480 by 800 is used as the fallback.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // Only a view that has not been laid out is measured and laid out at the fallback size,
        // with EXACTLY specs, so it draws at 480 by 800.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
