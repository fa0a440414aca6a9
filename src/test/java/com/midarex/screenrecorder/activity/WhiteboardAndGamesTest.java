/*
 * Exercises three screens. The explainer-video whiteboard is tested by drawing strokes and reading
 * back rendered pixels. The stop-options dialog is tested by toggling its switches and checking
 * stored preferences. The games list is tested with packages registered in the shadow package
 * manager. Native graphics mode is needed because the colour checks read real pixels from bitmaps.
 * setUp clears the preferences before each test, so switch states, limits and colours start from
 * their defaults.
 */
package com.midarex.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.alertdialog.CustomDialogStopOptions;
import com.midarex.screenrecorder.helper.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The whiteboard of an explainer video, the stop options and the games list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteboardAndGamesTest {

    /**
     * Application context, whose package manager receives the fake games.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestDevice.freshPreferences();
    }

    /**
     * Sends a single-pointer event at the current uptime, with the same down and event time and no
     * meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Draws one straight horizontal stroke across the drawing view at row y, from x=10 to 10 px
     * short of the right edge. It then renders the whole board, background included, and returns
     * the pixel in the middle of the stroke, so the result reflects pen, eraser and background
     * together.
     */
    private static int pixelAfterStroke(View board, View drawing, int y) {
        touch(drawing, MotionEvent.ACTION_DOWN, 10, y);
        touch(drawing, MotionEvent.ACTION_MOVE, drawing.getWidth() - 10, y);
        touch(drawing, MotionEvent.ACTION_UP, drawing.getWidth() - 10, y);
        Bitmap shot = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(shot));
        return shot.getPixel(drawing.getWidth() / 2, y);
    }

    @Test
    public void whiteboardBrushEraserSizeBackgroundAndClear() {
        ActivityExplainerVideo board = Robolectric.buildActivity(ActivityExplainerVideo.class).setup().get();
        View frame = board.mainBackground;
        View tools = board.findViewById(R.id.linear_main_tool_container);
        // The board starts white and the pen starts black.
        assertEquals(Color.WHITE, ((ColorDrawable) frame.getBackground()).getColor());
        assertEquals(Color.BLACK, pixelAfterStroke(frame, board.drawingView, 40));

        // Size: the bar sets pen and eraser together.
        board.resizerButton.performClick();
        assertEquals(View.VISIBLE, board.findViewById(R.id.linear_sizebar_panel_changer).getVisibility());
        // Seek bar progress maps one-to-one to pen size: progress 30 gives exactly 30.
        board.sizeSeekBar.setProgress(30);
        assertEquals(30f, board.drawingView.getPenSize(), 0f);
        board.closeSizeBarLayout.performClick();
        assertEquals(View.VISIBLE, tools.getVisibility());

        // Brush: the first tap selects it, the second opens the colours; a touch on the bar colours the pen.
        board.brushButton.performClick();
        board.brushButton.performClick();
        assertEquals(View.VISIBLE, board.findViewById(R.id.linear_color_picker_panel).getVisibility());
        // Idling lets the colour bar lay out; otherwise its width would be zero and the touch
        // would land at x=0.
        shadowOf(Looper.getMainLooper()).idle();
        // A touch at half the bar's width must pick a colour other than black.
        touch(board.colorSeekBar, MotionEvent.ACTION_DOWN, board.colorSeekBar.getWidth() / 2f, 5);
        int pen = board.penColor;
        assertNotEquals(Color.BLACK, pen);
        board.closeColorBarLayout.performClick();
        assertEquals(pen, pixelAfterStroke(frame, board.drawingView, 100));

        // Background: its colour goes to the board, not to the pen.
        board.changeBackgroundButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the background panel is open, the bar's colour goes to the board's background.
        // penColor keeps the value chosen above.
        touch(board.colorSeekBar, MotionEvent.ACTION_DOWN, 20, 5);
        assertEquals(board.backgroundColor, ((ColorDrawable) frame.getBackground()).getColor());
        assertNotEquals(Color.WHITE, board.backgroundColor);
        assertEquals(pen, board.penColor);
        board.closeColorBarLayout.performClick();

        // Eraser wipes the stroke back to the background; clear wipes everything.
        board.eraserButton.performClick();
        assertTrue(board.eraserButton.isSelected());
        board.resizerButton.performClick();
        board.sizeSeekBar.setProgress(40);
        board.closeSizeBarLayout.performClick();
        assertEquals(board.backgroundColor, pixelAfterStroke(frame, board.drawingView, 100));
        // A fresh brush stroke at row 160 is drawn first, so the clear below has more than one
        // stroke to remove.
        board.brushButton.performClick();
        pixelAfterStroke(frame, board.drawingView, 160);
        board.clearButton.performClick();
        Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(shot));
        assertEquals(board.backgroundColor, shot.getPixel(board.drawingView.getWidth() / 2, 40));
        assertEquals(board.backgroundColor, shot.getPixel(board.drawingView.getWidth() / 2, 160));
    }

    @Test
    public void stopOptionsWriteTheirSettings() {
        // The settings activity only hosts the dialog, providing its fragment manager.
        ActivitySetting host = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        CustomDialogStopOptions dialog = new CustomDialogStopOptions();
        dialog.show(host.getSupportFragmentManager(), "stop_option");
        shadowOf(Looper.getMainLooper()).idle();

        // Each switch writes its preference as soon as it changes; there is no save step.
        dialog.lockSwitch.setChecked(true);
        dialog.shakeSwitch.setChecked(true);
        assertTrue(PreferenceHelper.getInstance().isLockToStopRecording());
        assertTrue(PreferenceHelper.getInstance().isShakeToStopRecording());

        // The limit can be typed only while its switch is on.
        dialog.timeLimitLayout.performClick();
        // While the time-limit switch is off, tapping the row opens no input dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        dialog.timeLimitSwitch.setChecked(true);
        assertTrue(PreferenceHelper.getInstance().isTimeLimitFlag());
        dialog.timeLimitLayout.performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = editText(prompt.getWindow().getDecorView());
        input.setText("90");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The typed text is stored as the integer 90, and the row's label shows it with a
        // "Seconds" suffix.
        assertEquals(90, PreferenceHelper.getInstance().getTimeLimit());
        assertEquals("90 Seconds", dialog.timeLimitText.getText().toString());

        dialog.getView().findViewById(R.id.img_close_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null if there is none.
     * The prompt's field has no id to look up.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Registers an installed package with a plain label, plus a launcher activity resolvable from
     * a MAIN/LAUNCHER intent limited to that package. With nonLocalizedLabel, the name needs no
     * resources.
     */
    private void install(String packageName, String label) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /**
     * Polls up to 100 times. Each round sleeps 30 ms of real time for background threads and
     * advances the main looper 100 ms. That gives about 3 s real time and 10 s of looper time in
     * total before the final assert fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void gamesListSearchRefreshAndPick() throws Exception {
        install("com.example.racer", "Racer");
        install("com.example.chess", "Chess");
        ActivityGamesList games = Robolectric.buildActivity(ActivityGamesList.class).setup().get();
        // Chess is expected first, ahead of Racer.
        waitFor(() -> games.adapter != null && games.adapter.getItemCount() == 2);
        assertEquals("Chess", games.adapter.displayedApps.get(0).getAppName());

        // "rac" matches "Racer" despite the capital R; passing false only filters and does not
        // submit the query.
        games.searchView.setQuery("rac", false);
        assertEquals(1, games.adapter.getItemCount());
        assertEquals("Racer", games.adapter.displayedApps.get(0).getAppName());

        install("com.example.golf", "Golf");
        // The refresh reloads the installed apps, so the newly added Golf appears. It also clears
        // the search text.
        games.onRefresh();
        waitFor(() -> games.adapter.getItemCount() == 3);
        assertEquals("", games.searchView.getQuery().toString());

        // An explicit measure and layout makes the recycler create view holders, so position 2 can
        // be found and clicked.
        games.recyclerView.measure(0, 0);
        games.recyclerView.layout(0, 0, 1000, 2000);
        games.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(games::isFinishing);
        Intent started = shadowOf(games).getNextStartedActivity();
        assertEquals(ActivityRecording.class.getName(), started.getComponent().getClassName());
        // After the refresh, the rows are Chess, Golf, Racer, so position 2 is Racer. Its package
        // and this action type go to the recording screen.
        assertEquals(1345, started.getIntExtra("main_floating_action_type", 0));
        assertEquals("com.example.racer", started.getStringExtra("extra_pakg_name"));
    }
}
