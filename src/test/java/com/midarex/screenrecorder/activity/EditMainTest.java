/*
 * Tests how the edit screen picks media: a stub content provider registered under the media store
 * authority maps fixed content URIs to files made in setUp(). pick() answers the picker the screen
 * started, and the tests then check which tool activity was started and which extras it got.
 * setUp() must run first, because the provider reads the static file fields it fills. The last
 * test clicks each entry of the edit hub fragment and checks the edit type and request code it
 * sends.
 */
package com.midarex.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecord.activity.ActivityVideoToGif;
import com.midarex.screenrecorder.fragment.FragmentMasterEdit;
import com.midarex.screenrecorder.imgedit.ActivityImageEdit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The edit hub's picker: the system picker answers with a media-store item, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class EditMainTest {

    /**
     * VIDEO and IMAGE map to the files made in setUp(); GONE falls through to a file that is never
     * written.
     */
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media/7");
    private static final Uri IMAGE = Uri.parse("content://media/external/images/media/8");
    private static final Uri GONE = Uri.parse("content://media/external/video/media/9");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static, because Robolectric creates the provider instance itself and it can only reach these
     * files through the class.
     */
    private static File clip;
    private static File image;

    /** The media store's rows: each item's file. */
    public static class MediaStoreRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Any URI other than VIDEO or IMAGE, GONE for instance, maps to deleted.mp4 next to
            // the clip. That file never exists, which drives the missing-file case.
            File file = uri.equals(VIDEO) ? clip : uri.equals(IMAGE) ? image : new File(clip.getParent(), "deleted.mp4");
            // Exactly one row, holding only the file path column.
            rows.addRow(new Object[]{file.getPath()});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods are inert stubs; the tests only ever query.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestDevice.freshPreferences();
        clip = new File(app.getExternalFilesDir(null), "clip.mp4");
        try (InputStream in = getClass().getResourceAsStream("/media/clip.mp4")) {
            // REPLACE_EXISTING keeps a repeat setUp from failing on a clip that is already there.
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        image = new File(app.getExternalFilesDir(null), "photo.png");
        // Only these few bytes are written; the tests check the path handed to the image editor,
        // not the contents.
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Registers a duration of "3000" for the clip's file URI, the value asserted on the tool's
        // VideoDuration extra.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(clip)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Content URIs under the media store authority now resolve to MediaStoreRows.query.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    private ActivityEditMain open(int editType) {
        Intent intent = new Intent(app, ActivityEditMain.class).putExtra("edit_type", editType);
        // setup() runs the full lifecycle, so the picker intent is already queued when the test
        // reads it.
        return Robolectric.buildActivity(ActivityEditMain.class, intent).setup().get();
    }

    /** The user picks the item in the system picker, or backs out of it (null). */
    private static void pick(ActivityEditMain screen, String type, Uri item) {
        // The picker is queued twice, once as a for-result start and once as a plain start.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Removing the plain copy here means the next getNextStartedActivity() returns the tool,
        // not the picker.
        assertEquals(picker, shadowOf(screen).getNextStartedActivity());
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type, picker.getType());
        // A null item is answered as RESULT_CANCELED with no data intent.
        shadowOf(screen).receiveResult(picker, item == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                item == null ? null : new Intent().setData(item));
        // Runs any work the result handler posted before the test checks what started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedVideoOrImageLandsInItsTool() {
        Class<?>[] tools = {ActivityTrimVideo.class, ActivityCompressVideo.class, ActivityVideoToGif.class};
        // Parallel to tools: edit type types[i] is expected to open tools[i].
        int[] types = {100, 107, 102};
        for (int i = 0; i < types.length; i++) {
            ActivityEditMain screen = open(types[i]);
            pick(screen, "video/*", VIDEO);
            Intent tool = shadowOf(screen).getNextStartedActivity();
            assertEquals(tools[i].getName(), tool.getComponent().getClassName());
            assertEquals(clip.getPath(), tool.getStringExtra("TrimVideoPath"));
            assertEquals("3000", tool.getStringExtra("VideoDuration"));
            // Type 100 is expected to carry no videname extra; the other types carry the picked
            // file's name.
            assertEquals(types[i] == 100 ? null : "clip.mp4", tool.getStringExtra("videname"));
            // The tool gets FLAG_ACTIVITY_FORWARD_RESULT, so its result goes back to whoever
            // started the edit screen, which itself finishes.
            assertTrue((tool.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
            assertTrue(screen.isFinishing());
        }

        ActivityEditMain screen = open(101);
        pick(screen, "image/*", IMAGE);
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityImageEdit.class.getName(), editor.getComponent().getClassName());
        assertEquals(image.getPath(), editor.getStringExtra("image"));
    }

    @Test
    public void cancelMissingFileAndUnknownType() {
        // Backing out of the picker, or picking an item whose file is gone: nothing opens.
        ActivityEditMain screen = open(100);
        pick(screen, "video/*", null);
        // A cancelled pick starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen = open(102);
        // A GONE pick also starts nothing, and unlike a successful pick the screen stays open.
        pick(screen, "video/*", GONE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        // Edit type 55 has no picker: no for-result start is queued, an error toast shows its text
        // in the toastTitle view, and the screen finishes.
        ActivityEditMain unknown = open(55);
        assertNull(shadowOf(unknown).getNextStartedActivityForResult());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle);
        assertEquals(app.getString(R.string.some_error_occured), toast.getText().toString());
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void theEditHubOpensThePickerForEachTool() {
        // The hub is a tab of the main screen; each icon and its row send the same edit type.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentMasterEdit hub = new FragmentMasterEdit();
        // commitNow attaches the hub at once, so its views exist before the clicks.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hub).commitNow();
        // Each row holds a clicked view id, the expected edit_type and the expected request code.
        // For example, imgEditImage and linear_edit_image both expect type 101 with request code
        // 103.
        int[][] targets = {{R.id.imgTrim, 100, 104}, {R.id.linear_edit_video, 100, 104},
                {R.id.imgEditImage, 101, 103}, {R.id.linear_edit_image, 101, 103},
                {R.id.imgCompress, 107, 104}, {R.id.linear_compress_video, 107, 104},
                {R.id.imgGif, 102, 104}, {R.id.linear_video_to_gif, 102, 104}};
        for (int[] target : targets) {
            hub.getView().findViewById(target[0]).performClick();
            // Each click is expected to queue exactly one for-result start; reading it removes it,
            // so the next row sees only its own click.
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(ActivityEditMain.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(target[1], started.intent.getIntExtra("edit_type", -1));
            assertEquals(target[2], started.requestCode);
        }
    }
}
