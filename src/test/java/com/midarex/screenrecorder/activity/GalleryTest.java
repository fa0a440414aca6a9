/*
 * Robolectric tests that drive the main activity's gallery the way a user does. setUp gives each
 * test mounted, permitted storage, fresh preferences and empty video, screenshot and audio
 * folders. The file helpers then write real files with chosen sizes, ages and media details before
 * ActivityMain is built. Each test waits for a tab's background load through waitFor, lays out
 * rows with row, clicks their buttons and dialogs, and checks files on disk, list order, toasts,
 * and the intents or services started. Media details live on Robolectric shadows keyed by data
 * source, so files must be made before the screen that reads them loads.
 */
package com.midarex.screenrecorder.activity;

import static com.midarex.screenrecorder.TestDevice.answer;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.activity.live_youtube.CheckYouTubeActivity;
import com.midarex.screenrecorder.fragment.FragmentAudioList;
import com.midarex.screenrecorder.fragment.FragmentMasterEdit;
import com.midarex.screenrecorder.fragment.FragmentScreenshot;
import com.midarex.screenrecorder.fragment.FragmentVideoList;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.imgedit.ActivityImageEdit;
import com.midarex.screenrecorder.model.VideoListModel;
import com.midarex.screenrecorder.videoplayer.PlayerActivity;
import com.midarex.screenrecorder.youtubeupload.MyWebViewActivity;
import com.midarex.screenrecorder.youtubeupload.YoutubeUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's gallery: the video, screenshot and audio tabs and their rows, as a user works them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Both storage permissions: granted in device(), refused and granted again by the permission
     * test, and passed as the permissions of the answered requests.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One hour in milliseconds, which turns hoursAgo into lastModified times; 2 hours ago is now
     * minus 7 200 000 ms.
     */
    static final long HOUR = 3600_000L;
    /**
     * The application that every helper resolves folders, URIs and permissions against.
     */
    private static final Application app = RuntimeEnvironment.getApplication();
    /**
     * These folders are made afresh for each test in setUp, and the file helpers write into them
     * before the activity is built.
     */
    private File videos;
    private File shots;
    private File audios;

    @Before
    public void setUp() {
        // device() runs first so the folders are created on the mounted, permitted storage it sets
        // up.
        device();
        videos = folder(Helper.videosDirName);
        shots = folder(Helper.screenshotsDirName);
        audios = folder(Helper.audiosDirName);
    }

    /** A device with storage mounted and allowed, and its media store. */
    static void device() {
        TestDevice.freshPreferences();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // The media store authority is served by EditMainTest.MediaStoreRows, so the activity's
        // media-store queries and deletes have a provider to reach.
        Robolectric.setupContentProvider(EditMainTest.MediaStoreRows.class, MediaStore.AUTHORITY);
        // FileProvider keeps the folders of the first test that shares; each test has folders of its own.
        try {
            // sCache is a private static map in FileProvider, so it is cleared by reflection; a
            // missing field becomes an AssertionError and the test stops at once.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The name is appended to the external files path by plain string concatenation, with no
     * separator added here; mkdirs does nothing harmful when the folder already exists.
     */
    static File folder(String name) {
        File dir = new File(app.getExternalFilesDir(null) + name);
        dir.mkdirs();
        return dir;
    }

    /** A copy of the test clip padded to the size asked, with the details the device reads from it. */
    static File video(File dir, String name, int kb, int ms, int width, int height, long hoursAgo) throws Exception {
        File file = new File(dir, name);
        try (InputStream in = GalleryTest.class.getResourceAsStream("/media/clip.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Zero bytes are appended after the clip, so the file size is the clip plus kb × 1024
        // bytes; with kb 1536 the row shows 1.5M.
        Files.write(file.toPath(), new byte[kb * 1024], StandardOpenOption.APPEND);
        // The metadata is registered against the file's URI data source, and the duration and
        // resolution the rows show come from these entries.
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        // The age is set last, after every write, because a write would move the modified time
        // back to now.
        file.setLastModified(System.currentTimeMillis() - hoursAgo * HOUR);
        return file;
    }

    /** A PNG screenshot of the given size and colour. */
    static File png(File dir, String name, int width, int height, int color, long hoursAgo) throws Exception {
        File file = new File(dir, name);
        // The class runs in native graphics mode, so the bitmap holds real pixels; the PNG written
        // here decodes and can give the row a thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The age is set after the stream closes, so the write cannot reset it.
        file.setLastModified(System.currentTimeMillis() - hoursAgo * HOUR);
        return file;
    }

    private File audio(String name, int bytes, int ms, long hoursAgo) throws Exception {
        File file = new File(audios, name);
        // The audio bytes are all zeros; the size comes from this count and the length from the
        // registered metadata.
        Files.write(file.toPath(), new byte[bytes]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                METADATA_KEY_DURATION, String.valueOf(ms));
        // The player has its own entry, keyed by the plain path, with the track length and a 10 ms
        // preparation delay. This lets play, seek and the shown maximum time work without
        // decoding.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 10));
        file.setLastModified(System.currentTimeMillis() - hoursAgo * HOUR);
        return file;
    }

    /**
     * Polls up to 500 times. Each round advances the main looper by 10 ms and also sleeps 10 ms of
     * real time, so loads running on other threads can finish. The final assert fails the test if
     * the condition still doesn't hold after roughly 5 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        // Runs every task due now on the main looper, including work posted by clicks and pending
        // fragment commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityMain main() {
        // Creates, starts and resumes ActivityMain, so its tabs begin loading the folders as they
        // stand at this moment.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    static FragmentVideoList videoTab(ActivityMain main, int rows) throws InterruptedException {
        FragmentVideoList tab = main.pagerAdapter.videoListFragment;
        // The wait needs the adapter to exist, exactly rows items and the refresh spinner off, so
        // a caller never reads a list mid-load; a count that never matches fails inside waitFor.
        waitFor(() -> tab.adapter != null && tab.adapter.getItemCount() == rows && !tab.swipeRefreshLayout.isRefreshing());
        return tab;
    }

    static FragmentScreenshot screenshotTab(ActivityMain main, int rows) throws InterruptedException {
        // Switching without smooth scrolling moves to page 1 at once, so its fragment exists and
        // starts loading before the wait.
        main.viewPager.setCurrentItem(1, false);
        FragmentScreenshot tab = main.pagerAdapter.screenshotFragment;
        waitFor(() -> tab.adapter != null && tab.adapter.getItemCount() == rows && !tab.swipeRefreshLayout.isRefreshing());
        return tab;
    }

    /** The row the user sees at this position, laid out. */
    static View row(RecyclerView list, int position) {
        // An exact 480 × 4000 measure and layout make the RecyclerView bind its rows; without this
        // pass findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void click(View view, int id) {
        // idle() after the click lets dialogs, posted work and fragment commits complete before
        // the caller looks at them.
        view.findViewById(id).performClick();
        idle();
    }

    static DialogFragment dialog(androidx.fragment.app.FragmentActivity activity, String tag) {
        // Idles first so a dialog shown by a pending transaction is already in the fragment
        // manager; the tag doubles as the failure message.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** Types the name into the rename dialog and saves. */
    static void rename(androidx.fragment.app.FragmentActivity activity, String name) {
        // Video and screenshot rows both use this tag. The typed name has no extension and the
        // file keeps its own, so holiday becomes holiday.mp4.
        View dialog = dialog(activity, "video_rename_confirmation").getView();
        ((EditText) dialog.findViewById(R.id.edtitext_rename)).setText(name);
        click(dialog, R.id.txt_save);
    }

    static String toast() {
        // Reads the title view inside the latest toast's custom layout; toasts with plain text are
        // read with getTextOfLatestToast instead.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle)).getText().toString();
    }

    private static List<String> names(List<VideoListModel> items) {
        List<String> names = new ArrayList<>();
        for (VideoListModel item : items) {
            names.add(item.getFileName());
        }
        return names;
    }

    /** Sort menu, then the field and order in the dialog, then OK. */
    private static void sort(ActivityMain main, int field, boolean ascending) {
        // The sort applies to whichever tab is showing. The second click picks the order, and the
        // final idle lets the list re-sort before it is read.
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        View dialog = dialog(main, "sort").getView();
        click(dialog, field);
        click(dialog, ascending ? R.id.dialog_sort_videos_radio_order_asc : R.id.dialog_sort_videos_radio_order_desc);
        click(dialog, R.id.btn_ok);
        idle();
    }

    /**
     * The order matters, because the expected arrays in the first test are indexed the same way.
     */
    private static final int[] FIELDS = {R.id.dialog_sort_videos_radio_name, R.id.dialog_sort_videos_radio_duration,
            R.id.dialog_sort_videos_radio_created, R.id.dialog_sort_videos_radio_resolution, R.id.dialog_sort_videos_radio_size};

    @Test
    public void tabsListTheirFilesWithDetailsSortAndRefresh() throws Exception {
        // The values give each field its own order. By name: a, b, c. By length: b 1 s, a 3 s, c
        // 125 s. By age: b 3 h, a 2 h, c 1 h. By resolution: b 480×640, a 720×1280, c 1080×1920.
        // By size: c 512 KB, a 1536 KB, b 2560 KB.
        video(videos, "a.mp4", 1536, 3000, 720, 1280, 2);
        video(videos, "b.mp4", 2560, 1000, 480, 640, 3);
        video(videos, "c.mp4", 512, 125000, 1080, 1920, 1);
        png(shots, "s1.png", 40, 60, Color.RED, 5);
        png(shots, "s2.png", 80, 90, Color.BLUE, 4);
        audio("x.m4a", 3000, 61000, 2);
        audio("y.m4a", 1000, 5000, 1);
        ActivityMain main = main();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentMasterEdit));

        FragmentVideoList videoTab = videoTab(main, 3);
        View first = row(videoTab.videoRecyclerView, 0);
        assertEquals("a.mp4", text(first, R.id.txt_file_name));
        // 1536 KB of padding plus the short clip shows as 1.5M; the resolution text puts the
        // height first, 1280x720, for a clip registered as 720 wide.
        assertEquals("1.5M", text(first, R.id.txt_filesize));
        assertEquals("00:03", text(first, R.id.txt_duration));
        assertEquals("1280x720", text(first, R.id.txt_resolution));
        assertEquals("2 hours ago", text(first, R.id.txt_created));
        // 125 000 ms is 125 s, which shows as 02:05.
        assertEquals("02:05", text(row(videoTab.videoRecyclerView, 2), R.id.txt_duration));

        // Row i is the ascending order for FIELDS[i]; created ascending puts the oldest first,
        // which is b at 3 hours ago.
        String[][] expected = {{"a.mp4", "b.mp4", "c.mp4"}, {"b.mp4", "a.mp4", "c.mp4"}, {"b.mp4", "a.mp4", "c.mp4"},
                {"b.mp4", "a.mp4", "c.mp4"}, {"c.mp4", "a.mp4", "b.mp4"}};
        for (int i = 0; i < FIELDS.length; i++) {
            List<String> ascending = Arrays.asList(expected[i]);
            sort(main, FIELDS[i], true);
            assertEquals(ascending, names(videoTab.videoList));
            // The drawn first row is checked as well as the model, so the adapter must have been
            // told about the new order.
            assertEquals(expected[i][0], text(row(videoTab.videoRecyclerView, 0), R.id.txt_file_name));
            sort(main, FIELDS[i], false);
            // Descending is expected to be the exact reverse, which holds because no two files tie
            // on any field.
            List<String> descending = new ArrayList<>(ascending);
            java.util.Collections.reverse(descending);
            assertEquals(descending, names(videoTab.videoList));
        }
        // The last choice is kept: a new load comes sorted by it. Pull to refresh finds a new file.
        video(videos, "d.mp4", 4096, 9000, 720, 1280, 0);
        // The last choice left was size descending, so d at 4096 KB comes first: d, b, a, c.
        videoTab.onRefresh();
        videoTab = videoTab(main, 4);
        assertEquals(Arrays.asList("d.mp4", "b.mp4", "a.mp4", "c.mp4"), names(videoTab.videoList));

        // Screenshots: no duration or resolution; the video tab's duration choice still sorts them.
        sort(main, R.id.dialog_sort_videos_radio_duration, true);
        FragmentScreenshot shotTab = screenshotTab(main, 2);
        View shot = row(shotTab.recyclerView, 0);
        assertEquals(View.GONE, shot.findViewById(R.id.txt_duration).getVisibility());
        // The dialog opened on the screenshot tab hides the duration choice, and pressing OK with
        // no change keeps both rows.
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        View dialog = dialog(main, "sort").getView();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_sort_videos_radio_duration).getVisibility());
        click(dialog, R.id.btn_ok);
        assertEquals(2, shotTab.screenshotList.size());
        // Created descending puts s2 (4 hours ago) before s1 (5 hours ago); name ascending then
        // swaps them.
        sort(main, R.id.dialog_sort_videos_radio_created, false);
        assertEquals(Arrays.asList("s2.png", "s1.png"), names(shotTab.screenshotList));
        sort(main, R.id.dialog_sort_videos_radio_name, true);
        assertEquals(Arrays.asList("s1.png", "s2.png"), names(shotTab.screenshotList));
        // s0 sorts first by name, which shows that the refreshed load keeps the name order chosen
        // before it.
        png(shots, "s0.png", 10, 10, Color.GREEN, 0);
        shotTab.onRefresh();
        shotTab = screenshotTab(main, 3);
        assertEquals("s0.png", shotTab.screenshotList.get(0).getFileName());

        // Audio: name, size and length in each row; sorted by each of its fields.
        main.viewPager.setCurrentItem(2, false);
        FragmentAudioList audioTab = main.pagerAdapter.audioListFragment;
        // Only the row count is awaited for this tab.
        waitFor(() -> audioTab.audioAdapter.getItemCount() == 2);
        View audioRow = row(audioTab.recyclerView, 0);
        assertEquals("x.m4a", text(audioRow, R.id.item_audio_name));
        // The size text ends with the length, and 61 000 ms shows as 1:01; the text itself is the
        // failure message.
        assertTrue(text(audioRow, R.id.item_audio_size), text(audioRow, R.id.item_audio_size).endsWith("1:01"));
        int[] audioFields = {R.id.dialog_sort_videos_radio_duration, R.id.dialog_sort_videos_radio_size,
                R.id.dialog_sort_videos_radio_created};
        // x is 3000 bytes, 61 s and 2 hours old; y is 1000 bytes, 5 s and 1 hour old. So y is
        // smallest by length and by size, and x is smallest by age. With two rows, descending
        // moves that file to index 1.
        String[] smallestFirst = {"y.m4a", "y.m4a", "x.m4a"};
        for (int i = 0; i < audioFields.length; i++) {
            sort(main, audioFields[i], true);
            assertEquals(smallestFirst[i], audioTab.getAudioList().get(0).getFileName());
            sort(main, audioFields[i], false);
            assertEquals(smallestFirst[i], audioTab.getAudioList().get(1).getFileName());
        }
        // A third file shows up only after the refresh; w's 9-hour age plays no part in the count.
        audio("w.m4a", 10, 1000, 9);
        audioTab.onRefresh();
        waitFor(() -> audioTab.audioAdapter.getItemCount() == 3);
    }

    @Test
    public void emptyFoldersShowTheirMessageUntilFilesCome() throws Exception {
        // No files were written, so every tab finishes its load empty.
        ActivityMain main = main();
        FragmentVideoList videoTab = videoTab(main, 0);
        assertEquals(View.VISIBLE, videoTab.messageTextView.getVisibility());
        FragmentScreenshot shotTab = screenshotTab(main, 0);
        waitFor(() -> shotTab.messageText.getVisibility() == View.VISIBLE);
        FragmentAudioList audioTab = main.pagerAdapter.audioListFragment;
        waitFor(() -> audioTab.emptyText.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_audio_available_message), audioTab.emptyText.getText().toString());

        video(videos, "a.mp4", 1, 1000, 720, 1280, 0);
        png(shots, "s.png", 10, 10, Color.RED, 0);
        videoTab.onRefresh();
        shotTab.onRefresh();
        // Once a refresh finds a file, each list becomes visible in place of the message.
        waitFor(() -> videoTab.videoRecyclerView.getVisibility() == View.VISIBLE && shotTab.recyclerView.getVisibility() == View.VISIBLE);

        // Tabs taken down and put back show their kept views; a tab that is removed drops its load.
        androidx.fragment.app.FragmentManager fragments = main.getSupportFragmentManager();
        // Each tab is detached and attached again, each in its own committed transaction, and its
        // view must come back inside a parent.
        for (androidx.fragment.app.Fragment tab : new androidx.fragment.app.Fragment[]{videoTab, audioTab}) {
            fragments.beginTransaction().detach(tab).commitNow();
            fragments.beginTransaction().attach(tab).commitNow();
            assertNotNull(tab.getView().getParent());
        }
        fragments.beginTransaction().remove(audioTab).commitNow();
        // Removing the audio tab must leave its load subscription disposed.
        assertTrue(audioTab.subscriber.isDisposed());

        // A turned screen gets its pages back from the saved state, and a refresh still reaches them.
        ActivityMain turned = Robolectric.buildActivity(ActivityMain.class).setup().recreate().get();
        idle();
        turned.refreshLists();
        videoTab(turned, 1);
    }

    @Test
    public void storageIsAskedFromTheListAndTheListLoadsOnceGranted() throws Exception {
        video(videos, "a.mp4", 1, 3000, 720, 1280, 1);
        // Storage is refused before the screen is built, so its first start finds no permission.
        shadowOf(app).denyPermissions(STORAGE);
        ActivityMain refused = main();
        idle();
        // The screen asks for storage as soon as it starts, before any list loads.
        assertEquals(102, shadowOf(refused).getLastRequestedPermission().requestCode);
        answer(refused, 102, STORAGE, PackageManager.PERMISSION_DENIED);
        // After a refusal the list stays empty and the empty-folder message is not shown.
        assertEquals(0, refused.pagerAdapter.videoListFragment.videoList.size());
        assertEquals(View.GONE, refused.pagerAdapter.videoListFragment.messageTextView.getVisibility());

        ActivityMain main = main();
        idle();
        // The grant is set on the application before the request is answered, so any check made
        // while handling the answer sees storage allowed, and the row then loads.
        shadowOf(app).grantPermissions(STORAGE);
        answer(main, 102, STORAGE, PackageManager.PERMISSION_GRANTED);
        videoTab(main, 1);
    }


    /** The screen started for a result; it also leaves the list of started screens. */
    static ShadowActivity.IntentForResult forResult(Activity activity) {
        // A start for result is recorded in both queues. The plain queue is popped first so a
        // later shared() or getNextStartedActivity doesn't return this intent.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The share sheet's intent: what is shared, of which type. */
    static Intent shared(Activity activity) {
        // Shares go through a chooser, and the send intent itself sits in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void assertSharedFile(Intent share, String type, File file) {
        assertEquals(type, share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the app's FileProvider authority, end in the
        // file's name, and carry read access for the receiving app.
        assertEquals("com.gujjuscreenrecorder.provider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/" + file.getName()));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void videoRowPlaysTrimsRenamesSharesAndDeletes() throws Exception {
        File a = video(videos, "a.mp4", 1, 3000, 720, 1280, 2);
        File b = video(videos, "b.mp4", 1, 1000, 720, 1280, 1);
        ActivityMain main = main();
        FragmentVideoList tab = videoTab(main, 2);
        RecyclerView list = tab.videoRecyclerView;

        click(row(list, 0), R.id.videoCard);
        ShadowActivity.IntentForResult play = forResult(main);
        assertEquals(PlayerActivity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(200, play.requestCode);
        assertEquals(a.getPath(), play.intent.getStringExtra("VideoPath"));
        // The player receives the duration in milliseconds as a long extra, 3000 here.
        assertEquals(3000, play.intent.getLongExtra("duration", 0));

        // A name that is taken: nothing is renamed. A free one: the row and its later actions use the new file.
        click(row(list, 0), R.id.img_edit);
        // b.mp4 already exists, so renaming a to b is refused with a toast and a stays on disk.
        rename(main, "b");
        assertEquals(app.getString(R.string.video_exists), toast());
        assertTrue(a.exists());
        click(row(list, 0), R.id.img_edit);
        rename(main, "holiday");
        File renamed = new File(videos, "holiday.mp4");
        assertTrue(renamed.exists() && !a.exists());
        assertEquals("holiday.mp4", text(row(list, 0), R.id.txt_file_name));

        click(row(list, 0), R.id.img_editortrim);
        ShadowActivity.IntentForResult trim = forResult(main);
        assertEquals(ActivityTrimVideo.class.getName(), trim.intent.getComponent().getClassName());
        assertEquals(1004, trim.requestCode);
        assertEquals(renamed.getPath(), trim.intent.getStringExtra("TrimVideoPath"));
        // The trimmer takes the duration as a string, unlike the player's long extra.
        assertEquals("3000", trim.intent.getStringExtra("VideoDuration"));

        click(row(list, 0), R.id.img_share);
        assertSharedFile(shared(main), "video/*", renamed);

        // Delete asks first: "later" keeps the file, "yes" deletes it and its row.
        click(row(list, 0), R.id.img_delete);
        click(dialog(main, "video_delete_confirmation").getView(), R.id.txt_later);
        assertTrue(renamed.exists());
        click(row(list, 0), R.id.img_delete);
        click(dialog(main, "video_delete_confirmation").getView(), R.id.txt_yes);
        assertFalse(renamed.exists());
        List<Uri> gone = shadowOf(main.getContentResolver()).getDeletedUris();
        // The media store entry is removed by a delete on the video collection URI; only the most
        // recent deleted URI is checked.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, gone.get(gone.size() - 1));
        assertEquals(Arrays.asList("b.mp4"), names(tab.videoList));
        // The row that moved up renames its own file.
        click(row(list, 0), R.id.img_edit);
        rename(main, "take two");
        assertEquals("take two.mp4", text(row(list, 0), R.id.txt_file_name));

        // Coming back from the trimmer reloads the list from the folder.
        video(videos, "e.mp4", 1, 1000, 720, 1280, 0);
        // e.mp4 is written before the trimmer's OK result arrives, so the reload shows two rows:
        // take two.mp4 and e.mp4.
        shadowOf(main).receiveResult(trim.intent, Activity.RESULT_OK, null);
        tab = videoTab(main, 2);
    }

    @Test
    public void multiSelectSelectsAllSharesAndDeletes() throws Exception {
        File[] files = {video(videos, "a.mp4", 1, 1000, 720, 1280, 3), video(videos, "b.mp4", 1, 1000, 720, 1280, 2),
                video(videos, "c.mp4", 1, 1000, 720, 1280, 1)};
        ActivityMain main = main();
        FragmentVideoList tab = videoTab(main, 3);
        RecyclerView list = tab.videoRecyclerView;

        // A long press starts selection mode with one item, and the mode's title is the number
        // selected.
        row(list, 0).findViewById(R.id.videoCard).performLongClick();
        androidx.appcompat.view.ActionMode mode = tab.adapter.actionMode;
        assertEquals("1", mode.getTitle().toString());
        // The menu items are driven by calling the callback directly with items from the mode's
        // own menu.
        tab.adapter.actionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.select_all));
        assertEquals("3", mode.getTitle().toString());
        tab.adapter.actionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.share));
        Intent share = shared(main);
        // The three files go out as one ACTION_SEND_MULTIPLE with three stream URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Two rows picked by long press and tap, then deleted after the confirmation.
        row(list, 0).findViewById(R.id.videoCard).performLongClick();
        click(row(list, 2), R.id.videoCard);
        // The mode is read again after this selection instead of reusing the earlier reference.
        mode = tab.adapter.actionMode;
        assertEquals("2", mode.getTitle().toString());
        tab.adapter.actionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete));
        click(dialog(main, "video_delete_confirmation").getView(), R.id.txt_yes);
        // Only rows 0 and 2, a and c, are deleted; b stays on disk and in the list.
        assertFalse(files[0].exists() || files[2].exists());
        assertTrue(files[1].exists());
        assertEquals(Arrays.asList("b.mp4"), names(tab.videoList));
    }

    @Test
    public void videoUploadAsksForAccountsSignsInAndStartsTheUpload() throws Exception {
        // The clip is 65 400 ms long, and the upload later carries that length in whole seconds.
        File a = video(videos, "a.mp4", 1, 65400, 720, 1280, 1);
        ActivityMain main = main();
        FragmentVideoList tab = videoTab(main, 1);

        // Refused first: the dialog offers to turn it on, or cancel.
        click(row(tab.videoRecyclerView, 0), R.id.img_upload);
        int accounts = shadowOf(main).getLastRequestedPermission().requestCode;
        // Only the low 16 bits are compared, so any bits added above them when the request is
        // routed do not matter.
        assertEquals(107, accounts & 0xffff);
        String[] getAccounts = {Manifest.permission.GET_ACCOUNTS};
        answer(main, accounts, getAccounts, PackageManager.PERMISSION_DENIED);
        // After a refusal the latest dialog offers to turn the permission on; its negative button
        // cancels with a failure toast.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.id_get_account_permission_failed_toast_message), toast());

        click(row(tab.videoRecyclerView, 0), R.id.img_upload);
        shadowOf(app).grantPermissions(getAccounts);
        // The grant is set first, then the request code that was actually issued is answered.
        answer(main, shadowOf(main).getLastRequestedPermission().requestCode, getAccounts, PackageManager.PERMISSION_GRANTED);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout title = details.findViewById(R.id.txt_title);
        // The title starts as the app name, a hyphen and the file name.
        assertEquals(app.getString(R.string.app_name) + "-a.mp4", title.getEditText().getText().toString());
        title.getEditText().setText("My clip");
        ((TextInputLayout) details.findViewById(R.id.txt_description)).getEditText().setText("About it");
        // The positive button leads on to sign-in, which is started for a result.
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Google's sign-in screen answers with the account, as it does on a device.
        ShadowActivity.IntentForResult signIn = forResult(main);
        assertEquals(9001, signIn.requestCode & 0xffff);
        // The account is built from a JSON description and returned in the result extras, together
        // with a success status.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"ann@example.com\","
                + "\"displayName\":\"Ann\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"1\",\"grantedScopes\":[]}");
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // The signed-in email is saved in preferences under youtube_account_email and passed to
        // the service as accountEmail.
        assertEquals("ann@example.com", PreferenceHelper.getInstance().defaultPreferences.getString("youtube_account_email", null));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(YoutubeUploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(Uri.fromFile(a), upload.getData());
        assertEquals("ann@example.com", upload.getStringExtra("accountEmail"));
        assertEquals("My clip", upload.getStringExtra("title"));
        // The typed description is followed by a blank line and the app's fixed upload text.
        assertEquals("About it\n\n" + app.getString(R.string.you_tube_desc1), upload.getStringExtra("description"));
        // 65 400 ms divided by 1000 is 65 once the fraction is dropped.
        assertEquals(65, upload.getLongExtra("duration", 0));
        assertEquals(app.getString(R.string.upload_started_my), ShadowToast.getTextOfLatestToast());

        // The service goes as far as the account's token, which only Google's services on a device hand out.
        YoutubeUploadService service = Robolectric.buildService(YoutubeUploadService.class, upload).create().get();
        shadowOf(android.accounts.AccountManager.get(service)).addAccount(new Account("ann@example.com", "com.google"));
        service.onStartCommand(upload, 0, 1);
        // Getting the token fails here; the service then stops itself, and the first log entry
        // under YoutubeUpload carries a GoogleAuthIOException.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowLog.getLogsForTag("YoutubeUpload").get(0).throwable
                instanceof com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException);

        // Where Google asks for consent, the service hands its screen on as it does here; once
        // allowed, the upload starts again with the same video and extras.
        Intent consent = new Intent().setClassName("com.google.android.gms", "com.google.android.gms.auth.Consent");
        // The check screen receives the upload's data and extras plus the consent intent under
        // openFile, and starts that intent for a result.
        CheckYouTubeActivity check = Robolectric.buildActivity(CheckYouTubeActivity.class, new Intent(app,
                CheckYouTubeActivity.class).setData(upload.getData()).putExtras(upload).putExtra("openFile", consent)).setup().get();
        ShadowActivity.IntentForResult asked = forResult(check);
        assertEquals(45, asked.requestCode);
        assertEquals(consent.getComponent(), asked.intent.getComponent());
        // After OK it starts MyWebViewActivity. Setting that screen up starts the upload service
        // again, which must carry the same URI and every one of the first upload's extras.
        shadowOf(check).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Robolectric.buildActivity(MyWebViewActivity.class, shadowOf(check).getNextStartedActivity()).setup();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(YoutubeUploadService.class.getName(), again.getComponent().getClassName());
        assertEquals(upload.getData(), again.getData());
        for (String key : upload.getExtras().keySet()) {
            assertEquals(upload.getExtras().get(key), again.getExtras().get(key));
        }
        // Without a consent screen to open, it just closes.
        assertTrue(Robolectric.buildActivity(CheckYouTubeActivity.class).setup().get().isFinishing());
    }

    @Test
    public void screenshotRowOpensTheViewerEditsRenamesSharesAndDeletes() throws Exception {
        File s1 = png(shots, "s1.png", 40, 60, Color.RED, 2);
        png(shots, "s2.png", 40, 60, Color.BLUE, 1);
        ActivityMain main = main();
        FragmentScreenshot tab = screenshotTab(main, 2);
        RecyclerView list = tab.recyclerView;
        // Real PNG pixels let the load produce a thumbnail for each screenshot.
        assertNotNull(tab.screenshotList.get(0).getThumbnail());

        click(row(list, 0), R.id.videoCard);
        ShadowActivity.IntentForResult view = forResult(main);
        assertEquals(ActivityCustomImageViewer.class.getName(), view.intent.getComponent().getClassName());
        assertEquals(105, view.requestCode);
        assertEquals(s1.getPath(), view.intent.getStringExtra("ImgPath"));

        click(row(list, 0), R.id.img_edit);
        // s2.png already exists, so the rename is refused with the same toast the videos use.
        rename(main, "s2");
        assertEquals(app.getString(R.string.video_exists), toast());
        click(row(list, 0), R.id.img_edit);
        rename(main, "beach");
        File renamed = new File(shots, "beach.png");
        assertTrue(renamed.exists() && !s1.exists());

        click(row(list, 0), R.id.img_editortrim);
        // For screenshots the trim button opens the image editor with the path under image, and it
        // is not started for a result.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityImageEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(renamed.getPath(), edit.getStringExtra("image"));

        click(row(list, 0), R.id.img_share);
        assertSharedFile(shared(main), "image/*", renamed);
        // Sharing from selection mode also uses a chooser, titled with share_screenshot.
        row(list, 0).findViewById(R.id.videoCard).performLongClick();
        tab.adapter.actionModeCallback.onActionItemClicked(tab.adapter.actionMode, tab.adapter.actionMode.getMenu().findItem(R.id.share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(app.getString(R.string.share_screenshot), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        click(row(list, 0), R.id.img_delete);
        click(dialog(main, "video_delete_confirmation").getView(), R.id.txt_yes);
        assertFalse(renamed.exists());
        assertEquals(Arrays.asList("s2.png"), names(tab.screenshotList));
    }

    @Test
    public void audioPlaysPausesSkipsSeeksAndLosesThePlayingRow() throws Exception {
        // x is 200 000 ms long, so the player shows 3:20 as its maximum.
        File x = audio("x.m4a", 100, 200_000, 2);
        audio("y.m4a", 100, 100_000, 1);
        ActivityMain main = main();
        main.viewPager.setCurrentItem(2, false);
        FragmentAudioList tab = main.pagerAdapter.audioListFragment;
        waitFor(() -> tab.audioAdapter.getItemCount() == 2);
        // The player stays hidden until something plays.
        assertEquals(View.GONE, tab.playerContainer.getVisibility());

        // A tap on the whole row starts playing that row's file.
        row(tab.recyclerView, 0).performClick();
        waitFor(() -> tab.audioPlayer.isPlaying());
        assertEquals(View.VISIBLE, tab.playerContainer.getVisibility());
        assertEquals(x.getPath(), tab.audioPlayer.audioFile.getFilePath());
        // Three seconds of looper time let the player's preparation and screen updates run before
        // the maximum time is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("3:20", tab.maxTimeText.getText().toString());

        click(tab.getView(), R.id.play_pause_button);
        assertFalse(tab.audioPlayer.isPlaying());
        click(tab.getView(), R.id.play_pause_button);
        assertTrue(tab.audioPlayer.isPlaying());

        // Dragging the bar to the middle seeks to the middle of the track.
        SeekBar bar = tab.seekBar;
        // The start and stop tracking calls surround setProgress the way a drag does. Progress 50
        // is expected to seek to half of 200 000 ms, within 1000 ms.
        tab.audioPlayer.onStartTrackingTouch(bar);
        bar.setProgress(50);
        tab.audioPlayer.onStopTrackingTouch(bar);
        idle();
        assertEquals(100_000, tab.audioPlayer.mediaPlayer.getCurrentPosition(), 1000);

        // Next moves to index 1, the second row's file, and playback continues.
        click(tab.getView(), R.id.img_next);
        waitFor(() -> tab.audioPlayer.isPlaying() && tab.audioPlayer.currentIndex == 1);
        assertEquals("y.m4a", tab.audioPlayer.audioFile.getFileName());
        click(tab.getView(), R.id.img_previouse);
        waitFor(() -> tab.audioPlayer.isPlaying() && tab.audioPlayer.currentIndex == 0);

        // Deleting the row being played stops it and hides the player.
        click(row(tab.recyclerView, 0), R.id.img_delete);
        assertFalse(x.exists());
        assertFalse(tab.audioPlayer.isPlaying());
        assertEquals(View.GONE, tab.playerContainer.getVisibility());
        assertEquals(1, tab.audioAdapter.getItemCount());
    }
}
