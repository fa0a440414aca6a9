/*
 * Drives the video settings tab through Robolectric the way a user would. Each test starts from
 * fresh preferences, opens the main screen, taps its settings menu, builds the settings activity
 * from the intent that tap started, and finds the video settings fragment inside it. Tests tap
 * rows, pick entries from list dialogs, answer permission requests and hand back folder-picker
 * results. They then check both the text the page shows and the value stored in PreferenceHelper.
 * Clicks that open or close dialogs post work to the main looper, so each is followed by idle(),
 * and work done off the main thread is awaited with waitFor().
 */
package com.midarex.screenrecorder.fragment;

import static com.midarex.screenrecorder.TestDevice.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.activity.ActivityMain;
import com.midarex.screenrecorder.activity.ActivitySetting;
import com.midarex.screenrecorder.alertdialog.CustomDialogAppList;
import com.midarex.screenrecorder.alertdialog.CustomDialogCreateNewFolder;
import com.midarex.screenrecorder.alertdialog.CustomDialogSettingsList;
import com.midarex.screenrecorder.folderpicker.ActivityFolderPicker;
import com.midarex.screenrecorder.helper.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The video settings page, reached from the main screen's settings menu. Display: 720x1280. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference singleton the page writes to; tests read it back after each choice to check
     * that what is stored matches what the page shows.
     */
    private final PreferenceHelper prefs = PreferenceHelper.getInstance();

    /**
     * These permission groups go both to the shadow application, so later permission checks report
     * them granted, and to answer(), as the permissions of the request being answered.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};

    /**
     * Built in openVideoSettings() before every test; all tests act on this activity and the video
     * fragment inside it.
     */
    private ActivitySetting settings;
    private FragmentVideoSetting page;

    @Before
    public void openVideoSettings() {
        // Runs before any activity is built, so the page starts from default values: 1280x720, 60
        // FPS, 12 Mbps, Auto and Microphone, as the first tests expect.
        TestDevice.freshPreferences();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Under Robolectric the menu tap only records the started intent; the next statement
        // builds ActivitySetting from that intent.
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        settings = Robolectric.buildActivity(ActivitySetting.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the posted fragment transactions run so the tab's fragment is attached before it is
        // searched for; get() throws if no FragmentVideoSetting is present.
        idle();
        page = (FragmentVideoSetting) settings.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentVideoSetting).findFirst().get();
    }

    private static void idle() {
        // Runs every task due on the paused main looper, including dialog shows and dismissals
        // posted by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds in all, and runs the main
     * looper after each sleep so results posted from worker threads are delivered; the final
     * assert fails the test if the condition never held.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns null when no toast has been shown yet; otherwise it returns the text of the
     * toastTitle view inside the custom toast layout, so callers can compare against string
     * resources.
     */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.toastTitle)).getText().toString();
    }


    private String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Clicks a settings row and returns the list dialog it shows, looked up in the fragment's
     * child fragment manager under the tag "asd"; the result is null if none is shown, and the
     * cast fails if another kind of dialog was opened.
     */
    private CustomDialogSettingsList openList(int rowId) {
        page.rootView.findViewById(rowId).performClick();
        idle();
        return (CustomDialogSettingsList) page.getChildFragmentManager().findFragmentByTag("asd");
    }

    /** Taps the row with this title in the list dialog of the given settings row. */
    private void choose(int rowId, String title) {
        CustomDialogSettingsList dialog = openList(rowId);
        ListView list = dialog.listView;
        ListAdapter adapter = list.getAdapter();
        // Items are matched with equals, so the title must be exactly the string the dialog lists;
        // the row view comes from getView and is clicked directly, so no layout pass is needed to
        // reach it.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(title)) {
                adapter.getView(i, null, list).performClick();
                idle();
                // A choice is expected to dismiss the dialog at once, without an OK press.
                assertFalse(dialog.isAdded());
                return;
            }
        }
        // Reached only when no item equals the title, for example a resolution the display cannot
        // hold.
        fail(title + " is not listed");
    }

    @Test
    public void settingsOpenFromTheSettingsExtraAndCloseWithBack() {
        // Granted before ActivityMain is built with the Settings extra; the test then expects it
        // to start ActivitySetting straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, ActivityMain.class).putExtra("Settings", true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        assertEquals(ActivitySetting.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // These checks use the settings activity opened in openVideoSettings(), not the one
        // started just above, which is never built.
        assertEquals(app.getString(R.string.settings), text(settings.textViewTitle));
        assertEquals(3, settings.tabLayout.getTabCount());
        settings.imgBack.performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void resolutionListsOnlySizesThatFitAndCancelKeepsTheSetting() {
        // On the 720x1280 display the default shown is 1280x720; the list offers that size but not
        // 1600x900, which is larger than the display in both dimensions.
        assertEquals("1280x720", text(page.resolutionText));
        CustomDialogSettingsList dialog = openList(R.id.linear_resolution_setting);
        List<String> shown = Arrays.asList(dialog.items);
        assertTrue(shown.contains("1280x720"));
        assertFalse(shown.contains("1600x900"));
        // Cancel closes the list without saving, so hasExampleListResolution(1071) stays false.
        dialog.getView().findViewById(R.id.txt_cancel).performClick();
        idle();
        assertFalse(prefs.hasExampleListResolution(1071));

        // Picking 854x480 stores the same string the list shows and updates the row's text.
        choose(R.id.linear_resolution_setting, "854x480");
        assertEquals("854x480", prefs.getExampleListResolution(1071));
        assertEquals("854x480", text(page.resolutionText));

        // A display narrower than every size lists none, and OK keeps the setting.
        shadowOf(settings.getWindowManager().getDefaultDisplay()).setRealWidth(200);
        // The width was changed on the activity's default display, and the list built on the next
        // open reflects it; the dialog is fetched again because the earlier one was dismissed.
        dialog = openList(R.id.linear_resolution_setting);
        assertEquals(0, dialog.items.length);
        dialog.getView().findViewById(R.id.txt_ok).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertEquals("854x480", prefs.getExampleListResolution(1071));
    }

    @Test
    public void frameRateBitRateOrientationAndAudioSourceAreSavedAndShown() {
        assertEquals("60 FPS", text(page.frameRateText));
        assertEquals("12 Mbps", text(page.bitRateText));
        assertEquals("Auto", text(page.orientationText));
        assertEquals("Microphone", text(page.audioSourceResultText));

        choose(R.id.linear_frame_rate, "30 FPS");
        choose(R.id.linear_bit_rate, "8 Mbps");
        choose(R.id.linear_orientation_setting, "Landscape");
        choose(R.id.linear_audiosource, "Internal audio (Android 10+)");

        // Stored values are not always the labels: the frame rate is kept as "30" and the bit rate
        // in bits per second, so 8 Mbps becomes "8000000", while orientation and audio source keep
        // their titles.
        assertEquals("30", prefs.getExampleListFrameRate());
        assertEquals("8000000", prefs.getExampleListBitRate());
        assertEquals("Landscape", prefs.getExampleListOrientation());
        assertEquals("Internal audio (Android 10+)", prefs.getAudioSource());
        assertEquals("30 FPS", text(page.frameRateText));
        assertEquals("8 Mbps", text(page.bitRateText));
        assertEquals("Landscape", text(page.orientationText));
        assertEquals("Internal audio (Android 10+)", text(page.audioSourceResultText));
    }

    @Test
    public void recordAudioAsksForTheMicrophoneAndStaysOffWhenRefused() {
        // Tapping the switch without the microphone permission leaves it off and asks for
        // RECORD_AUDIO under request code 104 instead.
        assertFalse(page.audioSwitch.isChecked());
        page.audioSwitch.performClick();
        assertFalse(page.audioSwitch.isChecked());
        assertEquals(104, shadowOf(settings).getLastRequestedPermission().requestCode);

        // A refused answer shows the denial toast and leaves the audio preference off.
        answer(settings, 104, AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.audio_permission_denied), toast());
        assertFalse(prefs.isNotificationsAudio());

        // Granting on the shadow application first makes later permission checks agree with the
        // granted answer; after that answer the switch turns on and the preference is stored.
        shadowOf(app).grantPermissions(AUDIO);
        answer(settings, 104, AUDIO, PackageManager.PERMISSION_GRANTED);
        assertTrue(page.audioSwitch.isChecked());
        assertTrue(prefs.isNotificationsAudio());
    }

    @Test
    public void watermarkAndTargetAppChosenFromTheLaunchableApps() throws Exception {
        // The watermark switch writes its preference directly, with no permission step.
        page.watermarkSwitch.performClick();
        assertTrue(prefs.isShowWatermark());

        // The app picker row stays disabled until the target-app switch is on.
        assertFalse(page.chooseAppLayout.isEnabled());
        page.targetAppSwitch.performClick();
        assertTrue(prefs.isEnableTargetApp());
        assertTrue(page.chooseAppLayout.isEnabled());

        // Two activities are registered, but only the game gets a MAIN/LAUNCHER filter, so the
        // dialog is expected to list it alone and leave out the hidden activity that lacks the
        // filter.
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.service", "com.example.service.Hidden"));

        page.chooseAppLayout.performClick();
        idle();
        // The app list dialog is shown on the activity's fragment manager, not the fragment's,
        // under the tag CustomDialogActionMore.
        CustomDialogAppList dialog = (CustomDialogAppList) settings.getSupportFragmentManager()
                .findFragmentByTag("CustomDialogActionMore");
        // The apps are loaded off the main thread and the adapter is set once loading is done, so
        // the list is read only after that.
        waitFor(() -> dialog.appsRecyclerView.getAdapter() != null);
        assertEquals(1, dialog.apps.size());
        assertEquals("com.example.game", dialog.apps.get(0).getPackageName());

        // A RecyclerView binds no view holders until it is measured and laid out; 720 wide matches
        // the test display, and position 0 then has a holder to click.
        dialog.appsRecyclerView.measure(0, 0);
        dialog.appsRecyclerView.layout(0, 0, 720, 1000);
        dialog.appsRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Tapping the entry stores its package name as the target app and closes the dialog.
        assertEquals("com.example.game", prefs.getTargetApp());
        assertFalse(dialog.isAdded());

        // One the system brings back after the process died is built without newInstance.
        CustomDialogAppList.appContext = null;
        // The static appContext is cleared first so nothing set for the earlier dialog carries
        // over; the dialog created with the plain constructor must still list the single
        // launchable app.
        CustomDialogAppList restored = new CustomDialogAppList();
        restored.show(settings.getSupportFragmentManager(), "restored");
        idle();
        waitFor(() -> restored.appsRecyclerView.getAdapter() != null);
        assertEquals(1, restored.apps.size());
    }

    @Test
    public void storageFolderIsChosenThroughTheFolderPicker() {
        // Without storage permission the row asks for it under request code 102, and a refusal
        // shows the toast saying the permission is needed.
        page.rootView.findViewById(R.id.linear_storage_location).performClick();
        assertEquals(102, shadowOf(settings).getLastRequestedPermission().requestCode);
        answer(settings, 102, STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.read_write_permission_necessary), toast());

        // Once permission is granted, the same tap launches the folder picker for a result; its
        // intent is kept so later pickers are built from it and results are routed back with it.
        shadowOf(app).grantPermissions(STORAGE);
        page.rootView.findViewById(R.id.linear_storage_location).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The picker is expected to start at the app's external files directory, and Movies is
        // created there so there is a folder to enter; mkdirs() returns false if the folder
        // already exists, which would fail the assert.
        File root = app.getExternalFilesDir(null);
        File movies = new File(root, "Movies");
        assertTrue(movies.mkdirs());
        // Mounted state must be set before the picker is built, since an unmounted picker finishes
        // during setup, as the last case shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityFolderPicker picker = Robolectric.buildActivity(ActivityFolderPicker.class, pick).setup().get();
        assertEquals(root.getPath(), picker.currentPath);

        // Browse into a folder and up again.
        ListView list = picker.findViewById(R.id.fp_listView);
        // Movies is the only entry at position 0, so a click without a view enters it.
        list.performItemClick(null, 0, 0);
        assertEquals(movies.getPath(), picker.currentPath);
        picker.upArrow.performClick();
        assertEquals(root.getPath(), picker.currentPath);

        // A new folder: an empty name is refused, cancel makes none, then one is made.
        picker.newFolderButton.performClick();
        idle();
        CustomDialogCreateNewFolder dialog = (CustomDialogCreateNewFolder)
                picker.getSupportFragmentManager().findFragmentByTag("video_rename_confirmation");
        // The name field is still empty, so create is refused with the valid_name toast and the
        // dialog stays open.
        dialog.createButton.performClick();
        assertEquals(app.getString(R.string.valid_name), toast());
        assertTrue(dialog.isAdded());
        dialog.nameField.setText("Unwanted");
        // Cancel dismisses the dialog without creating the typed folder.
        dialog.cancelButton.performClick();
        idle();
        assertFalse(new File(root, "Unwanted").exists());

        picker.newFolderButton.performClick();
        idle();
        // A new dialog instance is looked up because the cancelled one was removed.
        dialog = (CustomDialogCreateNewFolder)
                picker.getSupportFragmentManager().findFragmentByTag("video_rename_confirmation");
        dialog.nameField.setText("Clips");
        dialog.createButton.performClick();
        idle();
        File clips = new File(root, "Clips");
        // After Clips is made the list holds Clips and Movies, with Clips at position 0, so the
        // next click enters it.
        assertTrue(clips.isDirectory());
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(clips.getPath(), picker.currentPath);

        // Confirming finishes the picker with RESULT_OK; the result intent is handed to the
        // settings activity by hand because Robolectric does not deliver it, and the page then
        // shows and stores the Clips path.
        picker.yesButton.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(clips.getPath(), text(page.storageChoiceText));
        assertEquals(clips.getPath(), prefs.getStorageLocation(app));

        // Leaving the picker with its back arrow changes nothing.
        ActivityFolderPicker again = Robolectric.buildActivity(ActivityFolderPicker.class, pick).setup().get();
        // A cancelled result with no data leaves the stored path at Clips.
        again.backButton.performClick();
        assertTrue(again.isFinishing());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(clips.getPath(), prefs.getStorageLocation(app));

        // Without mounted storage the picker says so and closes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // setup() completes even though the picker finishes, so isFinishing is checked on the
        // built instance.
        ActivityFolderPicker unmounted = Robolectric.buildActivity(ActivityFolderPicker.class, pick).setup().get();
        assertTrue(unmounted.isFinishing());
        assertEquals(app.getString(R.string.storage_permission_not_given), toast());
    }
}
