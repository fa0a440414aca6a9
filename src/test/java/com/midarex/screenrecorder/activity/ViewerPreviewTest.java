/*
 * Drives the full-screen image viewer and the preview screens shown after a capture, using
 * Robolectric with native graphics so rendered pixels and image matrices can be read back. Each
 * test writes real PNG or MP4 files into the app's folders through the GalleryTest helpers. It
 * then starts activities from the intents the app itself fires, feeds synthetic touches, menu
 * clicks and dialog answers, and checks files on disk, started intents, toasts and activity
 * results. The MediaScanner shadow is installed for the whole class, so scan callbacks arrive at
 * once. setUp must run first, since every test writes into the folder it creates.
 */
package com.midarex.screenrecorder.activity;

import static com.midarex.screenrecorder.activity.GalleryTest.assertSharedFile;
import static com.midarex.screenrecorder.activity.GalleryTest.click;
import static com.midarex.screenrecorder.activity.GalleryTest.dialog;
import static com.midarex.screenrecorder.activity.GalleryTest.folder;
import static com.midarex.screenrecorder.activity.GalleryTest.forResult;
import static com.midarex.screenrecorder.activity.GalleryTest.png;
import static com.midarex.screenrecorder.activity.GalleryTest.rename;
import static com.midarex.screenrecorder.activity.GalleryTest.row;
import static com.midarex.screenrecorder.activity.GalleryTest.shared;
import static com.midarex.screenrecorder.activity.GalleryTest.text;
import static com.midarex.screenrecorder.activity.GalleryTest.toast;
import static com.midarex.screenrecorder.activity.GalleryTest.video;
import static com.midarex.screenrecorder.activity.GalleryTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.fragment.FragmentScreenshot;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.imgedit.ActivityImageEdit;
import com.midarex.screenrecorder.model.ImageModel;
import com.midarex.screenrecorder.videoplayer.PlayerActivity;
import com.midarex.screenrecorder.view.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The full-screen image viewer, and the preview shown after a screenshot or a recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewerPreviewTest.MediaScanner.class)
public class ViewerPreviewTest {

    /**
     * Application context, used for string resources, the file provider and file-size formatting.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screenshots folder, created again by setUp before each test.
     */
    private File shots;

    /** The device's media scanner: it scans each file and answers with it. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Replaces the platform scanner for this class. It calls back at once, on the caller's
         * thread, once per path, and always reports the same images content Uri ending in "1". A
         * null callback gets no calls.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // An empty paths array produces no callbacks at all.
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
                }
            }
        }
    }

    @Before
    public void setUp() {
        // Resets the shared device state from GalleryTest before the screenshots folder is made,
        // so files from an earlier test are not listed.
        GalleryTest.device();
        shots = folder(Helper.screenshotsDirName);
    }

    /** One finger or two, at these x,y pairs. */
    private static void touch(View view, long time, int action, float... xy) {
        // Integer division drops a trailing odd value: five floats make two pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // The pointer id equals the index, so the same finger keeps the same id across DOWN,
            // MOVE and UP events, and the scale detector can follow it.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // No meta or button state, precision 1 on both axes, device 0, no edge flags, no event
        // flags, and a touchscreen source, so the event is handled as an ordinary finger touch.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Returns the TouchImageView in the pager row at the current position. It waits for its
     * drawable, because images load asynchronously; waitFor fails the test if the drawable never
     * arrives.
     */
    private static TouchImageView page(ActivityCustomImageViewer viewer) throws InterruptedException {
        TouchImageView image = row(viewer.imagePager, viewer.imagePager.getCurrentPosition()).findViewById(R.id.img_touch_image);
        waitFor(() -> image.getDrawable() != null);
        return image;
    }

    /**
     * Reads the x scale out of the view's image matrix. With no rotation, this is the current zoom
     * factor applied to the bitmap.
     */
    private static float scale(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void viewerSwipesZoomsSharesEditsAndDeletes() throws Exception {
        // Three 300x200 screenshots in distinct colours. The test expects s2 at row 1 of the
        // screenshot list, between the other two.
        png(shots, "s1.png", 300, 200, Color.RED, 3);
        File s2 = png(shots, "s2.png", 300, 200, Color.BLUE, 2);
        png(shots, "s3.png", 300, 200, Color.GREEN, 1);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Waits until the screenshot tab lists all three files.
        FragmentScreenshot tab = GalleryTest.screenshotTab(main, 3);
        click(row(tab.recyclerView, 1), R.id.videoCard);
        // Captures the intent that main started for a result. It is reused at the end to hand main
        // the viewer's result.
        ShadowActivity.IntentForResult open = forResult(main);
        ActivityCustomImageViewer viewer = Robolectric.buildActivity(ActivityCustomImageViewer.class, open.intent).setup().get();
        // The viewer must open on the tapped row, position 1, not on the first image.
        waitFor(() -> viewer.adapter != null && viewer.imagePager.getCurrentPosition() == 1);
        assertEquals("s2.png", viewer.titleView.getText().toString());

        // Nothing is drawn over the loaded picture: no placeholder, no spinner.
        TouchImageView image = page(viewer);
        View frame = (View) image.getParent();
        assertEquals(View.GONE, frame.findViewById(R.id.progress_view).getVisibility());
        // Renders the page frame into a bitmap. A blue centre pixel proves that the picture itself
        // is drawn and that no placeholder or spinner covers it.
        Bitmap drawn = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(drawn));
        assertEquals(Color.BLUE, drawn.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

        // Two fingers spread: the image grows.
        float fitted = scale(image);
        long t = SystemClock.uptimeMillis();
        touch(image, t, MotionEvent.ACTION_DOWN, 60, 100);
        // The pointer index 1, shifted into the action, marks the second finger landing. The
        // fingers start at (60,100) and (260,300), about 283 px apart. Each MOVE pushes them 10 px
        // further apart on both axes, ending at (0,40) and (320,360), about 453 px apart: a ratio
        // of about 1.6, which clears the 1.3 threshold.
        touch(image, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 260, 300);
        for (int d = 10; d <= 60; d += 10) {
            touch(image, t + d, MotionEvent.ACTION_MOVE, 60 - d, 100 - d, 260 + d, 300 + d);
        }
        // Both lifts use the last MOVE positions, so they add no extra movement.
        touch(image, t + 70, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 40, 320, 360);
        touch(image, t + 80, MotionEvent.ACTION_UP, 0, 40);
        assertTrue(scale(image) > fitted * 1.3f);

        // A tap hides the toolbar for full screen; another brings it back.
        for (boolean shown : new boolean[]{false, true}) {
            t = SystemClock.uptimeMillis();
            touch(image, t, MotionEvent.ACTION_DOWN, 150, 150);
            touch(image, t + 50, MotionEvent.ACTION_UP, 150, 150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(shown, viewer.getSupportActionBar().isShowing());
        }

        // A swipe to the left shows the next (older) image.
        t = SystemClock.uptimeMillis();
        // A horizontal drag from x=280 to x=40 in 20 px steps, 10 ms apart. The t += 10 in each
        // MOVE advances event time, so the pager sees a velocity. The 2 s idle lets the snap
        // settle.
        touch(viewer.imagePager, t, MotionEvent.ACTION_DOWN, 280, 200);
        for (int x = 260; x >= 40; x -= 20) {
            touch(viewer.imagePager, t += 10, MotionEvent.ACTION_MOVE, x, 200);
        }
        touch(viewer.imagePager, t + 10, MotionEvent.ACTION_UP, 40, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Position 2 holds s1, the image after s2 in list order.
        assertEquals(2, viewer.imagePager.getCurrentPosition());
        assertEquals("s1.png", viewer.titleView.getText().toString());
        // Returns to s2, so share, edit and delete below act on s2.
        viewer.imagePager.scrollToPosition(1);

        // A page whose file is gone shows the spinner; its holder, reused for a picture, hides it.
        viewer.adapter.items.add(new ImageModel(new File(shots, "gone.png").getPath(), "gone.png", null, 0));
        View shown = row(viewer.imagePager, 1);
        ActivityCustomImageViewer.RecyclerViewPagerAdapter.ImageListViewHolder holder =
                (ActivityCustomImageViewer.RecyclerViewPagerAdapter.ImageListViewHolder) viewer.imagePager.getChildViewHolder(shown);
        // One holder is bound first to the missing file and then to a real picture. This proves
        // that binding resets the spinner's visibility instead of leaving the state from its
        // earlier use.
        viewer.adapter.onBindViewHolder(holder, 3);
        assertEquals(View.VISIBLE, holder.progressView.getVisibility());
        viewer.adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.progressView.getVisibility());

        shadowOf(viewer).clickMenuItem(R.id.action_share);
        Intent share = shared(viewer);
        // The share intent is expected to carry image/jpeg even though the file is a PNG.
        assertSharedFile(share, "image/jpeg", s2);

        shadowOf(viewer).clickMenuItem(R.id.action_img_edit);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ActivityImageEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(s2.getPath(), edit.getStringExtra("image"));
        // With FLAG_ACTIVITY_FORWARD_RESULT, the editor's result goes to whatever started the
        // viewer, here main, not to the viewer.
        assertTrue((edit.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        // Delete, confirmed: the file goes, the main screen opens, and the list it came from drops it.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        // The confirmation is the dialog fragment with this tag; its view holds the description
        // and the yes button.
        View confirm = dialog(viewer, "delete_image_img_preview").getView();
        assertEquals(app.getString(R.string.delete_screenshot), text(confirm, R.id.txt_dialog_desc));
        click(confirm, R.id.txt_yes);
        assertFalse(s2.exists());
        assertEquals(ActivityMain.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
        // Delivers a canceled result with no data to main. The tab still reloads on it and ends
        // with two rows.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> tab.adapter.getItemCount() == 2);
    }

    @Test
    public void viewerOpensAPictureFromAnotherApp() throws Exception {
        // One file sits in the screenshots folder and one outside it, in the app's external
        // Pictures folder. The viewer must show the outside file, not the newest screenshot.
        png(shots, "newest.png", 30, 30, Color.RED, 1);
        File photo = png(app.getExternalFilesDir("Pictures"), "photo.png", 30, 30, Color.GREEN, 2);
        // The same photo is opened once through a file Uri and once through a content Uri from the
        // FileProvider. Both times the shown path must end in .png and hold exactly the photo's
        // bytes, though it may be a different file.
        for (Uri uri : new Uri[]{Uri.fromFile(photo), FileProvider.getUriForFile(app, "com.gujjuscreenrecorder.provider", photo)}) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png");
            ActivityCustomImageViewer viewer = Robolectric.buildActivity(ActivityCustomImageViewer.class, view).setup().get();
            waitFor(() -> viewer.adapter != null);
            String shown = viewer.adapter.getItem(viewer.imagePager.getCurrentPosition()).path;
            assertTrue(shown, shown.endsWith(".png"));
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(shown).toPath()));
        }
    }

    /**
     * Starts main with the given recording_operation extra and checks that main forwards to the
     * preview screen. It then builds the preview from main's intent, so whatever extras main set
     * reach the preview.
     */
    private ActivityShowPreviewScreen preview(String operation) {
        Intent intent = new Intent(app, ActivityMain.class).putExtra("recording_operation", operation);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityShowPreviewScreen.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityShowPreviewScreen.class, shown).setup().get();
    }

    /**
     * Root view of the preview fragment with that tag. This throws if the operation chose the
     * other fragment.
     */
    private static View shown(ActivityShowPreviewScreen preview, String tag) {
        return preview.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void screenshotPreviewRenamesSharesEditsOpensClosesAndDeletes() throws Exception {
        // A second PNG exists, so a rename to "other" collides with it.
        File shot = png(shots, "shot.png", 30, 30, Color.RED, 0);
        png(shots, "other.png", 30, 30, Color.RED, 0);
        // The preview reads which image to show from this stored path.
        PreferenceHelper.getInstance().setTempImage(shot.getPath());
        ActivityShowPreviewScreen preview = preview("take_screenshot");
        View view = shown(preview, "FragmentImagePreview");
        assertEquals("shot.png", text(view, R.id.id_preview_screen_image_name));
        assertEquals(Formatter.formatShortFileSize(app, shot.length()), text(view, R.id.id_preview_screen_image_size));

        // The first rename hits an existing name, so the app shows the video_exists toast and the
        // file stays. The second rename moves shot.png to party.png and keeps the extension.
        click(view, R.id.txt_rename);
        rename(preview, "other");
        assertEquals(app.getString(R.string.video_exists), toast());
        click(view, R.id.txt_rename);
        rename(preview, "party");
        File renamed = new File(shots, "party.png");
        assertTrue(renamed.exists() && !shot.exists());
        assertEquals("party.png", text(view, R.id.id_preview_screen_image_name));
        // A successful rename sets RESULT_OK on the preview.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        click(view, R.id.linear_share);
        Intent share = shared(preview);
        assertSharedFile(share, "image/jpeg", renamed);
        assertEquals(app.getString(R.string.share_image), share.getStringExtra(Intent.EXTRA_SUBJECT));

        click(view, R.id.linear_edit);
        ShadowActivity.IntentForResult edit = forResult(preview);
        assertEquals(ActivityImageEdit.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(renamed.getPath(), edit.intent.getStringExtra("image"));

        // Tapping the picture opens the viewer and finishes the preview.
        click(view, R.id.id_preview_screen_image_preview);
        Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(ActivityCustomImageViewer.class.getName(), open.getComponent().getClassName());
        assertTrue(preview.isFinishing());

        // The stored path must point at the renamed file, since shot.png no longer exists.
        PreferenceHelper.getInstance().setTempImage(renamed.getPath());
        ActivityShowPreviewScreen closing = preview("take_screenshot");
        click(shown(closing, "FragmentImagePreview"), R.id.img_close_previewscreen);
        // Closing only finishes the screen; the file stays on disk.
        assertTrue(closing.isFinishing() && renamed.exists());

        // The stored path still names party.png, which this run deletes after confirmation.
        ActivityShowPreviewScreen deleting = preview("take_screenshot");
        click(shown(deleting, "FragmentImagePreview"), R.id.linear_delete);
        click(dialog(deleting, "video_delete_confirmation").getView(), R.id.txt_yes);
        assertFalse(renamed.exists());
        assertEquals(app.getString(R.string.file_deleted_successfully), toast());
        assertTrue(deleting.isFinishing());
    }

    @Test
    public void videoPreviewPlaysSharesTrimsAndCloses() throws Exception {
        // The 4000 passed here comes back as the VideoDuration extra when trim is opened.
        File clip = video(folder(Helper.videosDirName), "rec.mp4", 1, 4000, 720, 1280, 0);
        PreferenceHelper.getInstance().setTempVideo(clip.getPath());
        // This operation string makes main show the video preview.
        ActivityShowPreviewScreen preview = preview("com.orpheusdroid.screenrecorder.services.action.stoprecording");
        View view = shown(preview, "FragmentVideoPreview");
        assertEquals("rec.mp4", text(view, R.id.id_preview_screen_video_name));
        assertEquals(Formatter.formatShortFileSize(app, clip.length()), text(view, R.id.id_preview_screen_video_size));

        click(view, R.id.id_preview_screen_video_preview);
        Intent play = shadowOf(preview).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.getPath(), play.getStringExtra("VideoPath"));

        click(view, R.id.img_share_video);
        assertSharedFile(shared(preview), "video/*", clip);

        click(view, R.id.img_trim_video);
        Intent trim = shadowOf(preview).getNextStartedActivity();
        assertEquals(ActivityTrimVideo.class.getName(), trim.getComponent().getClassName());
        assertEquals(clip.getPath(), trim.getStringExtra("TrimVideoPath"));
        // The duration travels as a String, not as a number.
        assertEquals("4000", trim.getStringExtra("VideoDuration"));
        assertTrue(preview.isFinishing());

        // A different operation also opens the video preview; the stored video path from above is
        // still set.
        ActivityShowPreviewScreen closing = preview("start_interactive_video");
        click(shown(closing, "FragmentVideoPreview"), R.id.img_close_videopreviewscreen);
        assertTrue(closing.isFinishing());
    }
}
