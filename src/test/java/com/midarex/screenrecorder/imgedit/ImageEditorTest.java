/*
 * Exercises the image editor end to end on Robolectric with native graphics, so real bitmaps are
 * encoded, decoded and drawn. Each test writes a two-colour picture into the cache, opens
 * ActivityImageEdit on its path and waits until the editor has a working copy as the first entry
 * of editHistory. A tool is opened by tapping its button and building the activity from the intent
 * that tap recorded. Pressing the tool's done item must bring a new file from the edited images
 * directory back as the editor's current image, adding one history entry. The waits poll the main
 * looper because copying, decoding and filtering finish on other threads.
 */
package com.midarex.screenrecorder.imgedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.imgedit.cropiwa.ActivityCrop;
import com.midarex.screenrecorder.imgedit.cropiwa.AspectRatio;
import com.midarex.screenrecorder.imgedit.cropiwa.view.AspectRatioPreviewView;
import com.midarex.screenrecorder.imgedit.draw.ActivityDraw;
import com.midarex.screenrecorder.imgedit.filters.ActivityImageFilter;
import com.midarex.screenrecorder.imgedit.flip.ActivityFlip;
import com.midarex.screenrecorder.imgedit.rotate.ActivityRotate;
import com.midarex.screenrecorder.imgedit.sticker.StickerTextView;
import com.midarex.screenrecorder.imgedit.text.ActivityTextAdd;
import com.canhub.cropper.CropImageView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.ToonFilterTransformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshPreferences() {
        TestDevice.freshPreferences();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The GPU's largest texture, which the cropper asks OpenGL for: Robolectric has no OpenGL. */
    @Before
    public void gpuTextureLimit() throws Exception {
        // The field is static and private, so it is set through reflection with a null target;
        // 4096 is ample for the 200x100 test pictures, and as a @Before step it is in place before
        // any crop view loads.
        Field limit = Class.forName("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize");
        limit.setAccessible(true);
        limit.setInt(null, 4096);
    }

    /** A picture made for the run: blue on the left half, yellow on the right. */
    private File picture(String name, Bitmap.CompressFormat format) throws Exception {
        // The picture is 200x100 and splits at x = 100, so any pixel with x < 100 starts blue,
        // such as the quarter-width pixel at x = 50 that the filter test reads.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, Color.YELLOW);
            }
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which stays lossless; JPEG at 100 is still lossy, so
            // colour checks on JPEG-based results allow a small tolerance.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /**
     * Polls up to 500 rounds, each running the main looper and then sleeping 10 ms, about five
     * seconds before the final assert fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Advances the main looper clock by this many milliseconds, running delayed posts that a plain
     * idle() would leave waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns once the working copy is recorded (history size 1) or the editor is closing, so
     * failure cases can use it too.
     */
    private ActivityImageEdit openEditor(String path) throws InterruptedException {
        Intent intent = new Intent(app, ActivityImageEdit.class).putExtra("image", path);
        ActivityImageEdit editor = Robolectric.buildActivity(ActivityImageEdit.class, intent).setup().get();
        waitFor(() -> editor.editHistory.size() == 1 || editor.isFinishing());
        return editor;
    }

    /**
     * Under Robolectric the click only records the intent; the test checks that it targets the
     * expected tool and builds that activity from it, extras included.
     */
    private <T extends Activity> T openTool(ActivityImageEdit editor, int button, Class<T> type) {
        editor.findViewById(button).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** "Done" on the tool: its file comes back to the editor and becomes the current image. */
    private File finishTool(Activity tool, ActivityImageEdit editor) throws InterruptedException {
        // The history size before done lets the wait detect exactly one new entry; idleFor(1000)
        // first runs any delayed work the done action posts.
        int before = editor.editHistory.size();
        shadowOf(tool).clickMenuItem(R.id.action_done);
        idleFor(1000);
        waitFor(() -> editor.editHistory.size() == before + 1);
        assertTrue(tool.isFinishing());
        // Afterwards currentPath() names the tool's output, which must exist and sit directly in
        // the edited images directory.
        File result = new File(editor.currentPath());
        assertTrue(result.exists());
        assertEquals(Helper.getEditedImagesDirectory(app), result.getParentFile());
        return result;
    }

    private static void loaded(CropImageView view) throws InterruptedException {
        // Both an image URI and a non-null cropped bitmap are required, meaning the crop view has
        // finished decoding, before a tool is used.
        waitFor(() -> view.getImageUri() != null && view.getCroppedImage() != null);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event with meta state 0 and identical down and event times; it
        // is recycled after dispatch because obtain() takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void openUndoAndSave() throws Exception {
        File source = picture("shot.png", Bitmap.CompressFormat.PNG);
        ActivityImageEdit editor = openEditor(source.getPath());
        // The working copy is a new file in the edited images directory with the same byte length
        // as the source, and the drawable is awaited before any tool opens.
        File copy = new File(editor.currentPath());
        assertEquals(Helper.getEditedImagesDirectory(app), copy.getParentFile());
        assertEquals(source.length(), copy.length());
        waitFor(() -> editor.imageView.getDrawable() != null);

        ActivityRotate rotate = openTool(editor, R.id.img_imageedit_rotate, ActivityRotate.class);
        loaded(rotate.cropView);
        File rotated = finishTool(rotate, editor);

        // Undo goes back to the first image and no further.
        shadowOf(editor).clickMenuItem(R.id.action_undo);
        // One undo returns to the working copy; the second finds only one entry left, shows
        // no_more_undo_to_process and keeps history at 1.
        assertEquals(copy.getPath(), editor.currentPath());
        shadowOf(editor).clickMenuItem(R.id.action_undo);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle);
        assertEquals(app.getString(R.string.no_more_undo_to_process), toast.getText().toString());
        assertEquals(1, editor.editHistory.size());

        // The length is read before saving because saving is expected to delete the working copy.
        long copyLength = copy.length();
        shadowOf(editor).clickMenuItem(R.id.action_save);
        waitFor(editor::isFinishing);
        // Saving writes exactly one file, with the working copy's length, to the screenshots
        // folder of the external files directory; the copy is removed, while the rotated output
        // (no longer in history) and the source are kept.
        File[] saved = new File(app.getExternalFilesDir(null), Helper.screenshotsDirName).listFiles();
        assertEquals(1, saved.length);
        assertEquals(copyLength, saved[0].length());
        assertFalse(copy.exists());
        assertTrue(rotated.exists());
        assertTrue(source.exists());
    }

    @Test
    public void toolButtonsWaitForTheWorkingCopy() throws Exception {
        // The TestScheduler replaces the IO scheduler, so the copy job queued on it does not run
        // until triggerActions(); until then the crop and text taps start nothing.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            Intent intent = new Intent(app, ActivityImageEdit.class)
                    .putExtra("image", picture("shot.png", Bitmap.CompressFormat.PNG).getPath());
            ActivityImageEdit editor = Robolectric.buildActivity(ActivityImageEdit.class, intent).setup().get();
            editor.findViewById(R.id.img_imageedit_crop).performClick();
            editor.findViewById(R.id.img_imageedit_text).performClick();
            assertNull(shadowOf(editor).getNextStartedActivity());
            io.triggerActions();
            waitFor(() -> editor.editHistory.size() == 1);
            editor.findViewById(R.id.img_imageedit_crop).performClick();
            assertNotNull(shadowOf(editor).getNextStartedActivity());
        } finally {
            // Reset in finally so later tests get the real schedulers even if an assert fails.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void missingOrUnreadableImageShowsErrorAndCloses() throws Exception {
        // Built with create() only and no image extra; the editor is expected to finish inside
        // onCreate with the not-valid toast.
        ActivityImageEdit noPath = Robolectric.buildActivity(ActivityImageEdit.class,
                new Intent(app, ActivityImageEdit.class)).create().get();
        assertTrue(noPath.isFinishing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle);
        assertEquals(app.getString(R.string.selected_image_is_not_valid), toast.getText().toString());

        // The path names a file that was never written: the editor starts, then finishes with the
        // viewing-problem toast and no history entry, which openEditor's finishing check allows
        // for.
        ActivityImageEdit missing = openEditor(new File(app.getCacheDir(), "gone.jpg").getPath());
        waitFor(missing::isFinishing);
        toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle);
        assertEquals(app.getString(R.string.problem_while_viewing_image), toast.getText().toString());
        assertTrue(missing.editHistory.isEmpty());
    }

    @Test
    public void cropToChosenAspectRatio() throws Exception {
        ActivityImageEdit editor = openEditor(picture("photo.jpg", Bitmap.CompressFormat.JPEG).getPath());
        ActivityCrop crop = openTool(editor, R.id.img_imageedit_crop, ActivityCrop.class);
        loaded(crop.cropView);
        // The first child of the fixed ratio list is the square ratio; selecting it marks its
        // preview, and the saved crop is expected to be square.
        android.widget.LinearLayout ratios = crop.findViewById(R.id.fixed_ratio_list);
        View square = ratios.getChildAt(0);
        square.performClick();
        assertTrue(((AspectRatioPreviewView) square.findViewById(R.id.aspect_ratio_preview)).isSelected());
        // Laid out below other views, a preview still draws its label under its outline.
        AspectRatioPreviewView preview = new AspectRatioPreviewView(crop);
        preview.setAspectRatio(new AspectRatio(1, 1));
        preview.layout(0, 200, 100, 300);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(drawn));
        int label = 0;
        // Counts non-transparent pixels from 2 px below the preview outline to the bottom of the
        // bitmap; any such pixel is taken as the label.
        for (int y = (int) preview.previewRect.bottom + 2; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                label += Color.alpha(drawn.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        assertTrue(label > 0);
        // Decoding the saved crop checks the ratio on the real output file.
        Bitmap result = BitmapFactory.decodeFile(finishTool(crop, editor).getPath());
        assertEquals(result.getWidth(), result.getHeight());
    }

    @Test
    public void drawWithPenAndEraser() throws Exception {
        ActivityImageEdit editor = openEditor(picture("photo.jpg", Bitmap.CompressFormat.JPEG).getPath());
        ActivityDraw draw = openTool(editor, R.id.img_imageedit_draw, ActivityDraw.class);
        View pencilPicker = draw.findViewById(R.id.num_picker_pencil);
        draw.findViewById(R.id.btn_pencil).performClick();
        // A tap on the pencil button hides the pencil size picker, and the eraser button shows the
        // eraser's picker.
        assertEquals(View.GONE, pencilPicker.getVisibility());
        draw.findViewById(R.id.btn_eraser).performClick();
        assertEquals(View.VISIBLE, draw.findViewById(R.id.num_picker_eraser).getVisibility());

        // The colour button opens the picker; its "yes" gives the pen the picked colour.
        draw.findViewById(R.id.btn_color).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the picker applies its colour; the pen is then set to red directly so the
        // stroke colour is known.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View canvas = draw.findViewById(R.id.draw_view);
        draw.drawingView.setPenColor(Color.RED);
        draw.drawingView.setPenSize(20);
        // A horizontal stroke at y = 10 from x = 10 to width − 10, 20 px thick, so the pixel at
        // half width and y = 10 lies on it.
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, canvas.getWidth() - 10, 10);
        touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() - 10, 10);
        // The view is drawn into an offscreen bitmap of its own size so its pixels can be read.
        Bitmap layer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new android.graphics.Canvas(layer));
        assertEquals(Color.RED, layer.getPixel(canvas.getWidth() / 2, 10));
        draw.drawingView.useEraser();
        // A vertical eraser stroke down the middle from y = 0 to 20 crosses the red line at the
        // checked pixel.
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, 0);
        touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() / 2f, 20);
        // The bitmap is cleared before redrawing; otherwise the old red pixel would remain
        // whatever the view now draws.
        layer.eraseColor(Color.TRANSPARENT);
        canvas.draw(new android.graphics.Canvas(layer));
        assertEquals(Color.TRANSPARENT, layer.getPixel(canvas.getWidth() / 2, 10));

        finishTool(draw, editor);
    }

    @Test
    public void addMoveAndDeleteTextSticker() throws Exception {
        ActivityImageEdit editor = openEditor(picture("photo.jpg", Bitmap.CompressFormat.JPEG).getPath());
        ActivityTextAdd text = openTool(editor, R.id.img_imageedit_text, ActivityTextAdd.class);
        // The text tool opens its input dialog as soon as it starts.
        AlertDialog dialog = text.dialog;
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_edit_text)).setText("Hello");
        // idleFor lets the text change and the spinner selection reach the preview label;
        // setSelection(3, false) picks the fourth font without animation.
        idleFor(100);
        Spinner fonts = dialog.findViewById(R.id.spinner_fonts);
        fonts.setSelection(3, false);
        idleFor(100);
        String font = text.fontNames.get(3);
        assertEquals(font, ((TextView) dialog.findViewById(R.id.tv_font_name)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();

        // OK places a sticker with the typed text in the default colour colorPrimary.
        StickerTextView sticker = text.stickerTextView;
        assertEquals("Hello", sticker.getText());
        assertEquals(text.getColor(R.color.colorPrimary), sticker.getTextColor());

        View body = sticker.getMainView();
        float startX = sticker.getX();
        // A drag from (5, 5) to (65, 5) inside the sticker body moves 60 px right, and the
        // sticker's x must move by the same amount within 1 px.
        touch(body, MotionEvent.ACTION_DOWN, 5, 5);
        touch(body, MotionEvent.ACTION_MOVE, 65, 5);
        touch(body, MotionEvent.ACTION_UP, 65, 5);
        assertEquals(startX + 60, sticker.getX(), 1f);
        // A tap on the sticker opens the dialog again, prefilled with its text.
        touch(body, MotionEvent.ACTION_DOWN, 5, 5);
        touch(body, MotionEvent.ACTION_UP, 5, 5);
        // The tap builds a new dialog rather than reusing the first, and after idling the chosen
        // typeface is applied to the body.
        assertNotEquals(dialog, text.dialog);
        assertEquals("Hello", ((EditText) text.dialog.findViewById(R.id.et_edit_text)).getText().toString());
        idleFor(100);
        assertEquals(Typeface.create(font, Typeface.NORMAL), ((TextView) body).getTypeface());
        // Cancel closes the dialog without changing the sticker.
        text.dialog.findViewById(R.id.btn_cancel).performClick();

        FrameLayout canvas = text.findViewById(R.id.canvasView);
        // Child 2 of the sticker frame is clicked as the delete control; afterwards the canvas
        // holds no views, the sticker included.
        View deleteHandle = ((FrameLayout) sticker).getChildAt(2);
        deleteHandle.performClick();
        assertEquals(0, canvas.getChildCount());

        // Done still works with no sticker left.
        finishTool(text, editor);
    }

    @Test
    public void rotateAndFlip() throws Exception {
        ActivityImageEdit editor = openEditor(picture("photo.jpg", Bitmap.CompressFormat.JPEG).getPath());
        ActivityRotate rotate = openTool(editor, R.id.img_imageedit_rotate, ActivityRotate.class);
        loaded(rotate.cropView);
        rotate.findViewById(R.id.txt_rotate_right).performClick();
        // The angle is awaited rather than read at once: right gives 90, then two lefts give 90 −
        // 90 − 90 = −90, reported as 270.
        waitFor(() -> rotate.cropView.getRotatedDegrees() == 90);
        rotate.findViewById(R.id.txt_rotate_left).performClick();
        rotate.findViewById(R.id.txt_rotate_left).performClick();
        waitFor(() -> rotate.cropView.getRotatedDegrees() == 270);
        File rotated = finishTool(rotate, editor);

        ActivityFlip flip = openTool(editor, R.id.img_imageedit_flip, ActivityFlip.class);
        // The flip tool receives the rotated output as its URI extra, so each tool works on the
        // latest image.
        assertEquals(rotated.getPath(), flip.getIntent().getStringExtra("URI"));
        loaded(flip.cropView);
        flip.findViewById(R.id.txt_flip_horizontal).performClick();
        flip.findViewById(R.id.txt_flip_vertical).performClick();
        // One tap on each flip button leaves both flags set.
        assertTrue(flip.cropView.isFlippedHorizontally());
        assertTrue(flip.cropView.isFlippedVertically());
        finishTool(flip, editor);
        // The working copy, the rotated image and the flipped image make three history entries.
        assertEquals(3, editor.editHistory.size());
    }

    @Test
    public void applyFilterFromTheList() throws Exception {
        ActivityImageEdit editor = openEditor(picture("photo.jpg", Bitmap.CompressFormat.JPEG).getPath());
        ActivityImageFilter filter = openTool(editor, R.id.img_imageedit_filter, ActivityImageFilter.class);
        androidx.recyclerview.widget.RecyclerView list = filter.findViewById(R.id.rcyl_filters_list);
        // Twenty filters are listed.
        assertEquals(20, list.getAdapter().getItemCount());
        // Greyscale is the list's second entry: it runs on the CPU.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Measured at exactly 2000x200 and laid out so that view holders exist for every position
        // clicked below, up to 8.
        list.layout(0, 0, 2000, 200);
        // Toon's second slider shows and sets its threshold.
        list.findViewHolderForAdapterPosition(8).itemView.performClick();
        // Position 8 is toon, the filter with a second slider; onStopTrackingTouch is called by
        // hand because setProgress does not fire it, and the test expects 57 to give
        // ToonFilterTransformation(5, 10).
        assertEquals(View.VISIBLE, filter.secondSeekBar.getVisibility());
        filter.secondSeekBar.setProgress(57);
        shadowOf(filter.secondSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(filter.secondSeekBar);
        assertEquals(new ToonFilterTransformation(5f, 10f), filter.currentTransformation);
        waitFor(() -> filter.progressBar.getVisibility() == View.GONE);
        // Brightness runs on the GPU through OpenGL, which Robolectric lacks: the load fails and
        // the busy indicator goes away.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The busy indicator shows as soon as a filter is chosen.
        assertEquals(View.VISIBLE, filter.progressBar.getVisibility());
        waitFor(() -> filter.progressBar.getVisibility() == View.GONE);
        // Its slider shows; released at 20 it sets brightness 1.0.
        assertEquals(View.VISIBLE, filter.intensitySeekBar.getVisibility());
        filter.intensitySeekBar.setProgress(20);
        shadowOf(filter.intensitySeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(filter.intensitySeekBar);
        assertEquals(new BrightnessFilterTransformation(1f), filter.currentTransformation);
        waitFor(() -> filter.progressBar.getVisibility() == View.GONE);
        // Position 1 takes no intensity, so its slider hides; the filtered drawable is awaited
        // before done.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(View.GONE, filter.intensitySeekBar.getVisibility());
        assertNotNull(filter.currentTransformation);
        waitFor(() -> filter.drawImage.getDrawable() != null);
        File result = finishTool(filter, editor);
        // The pixel at quarter width and mid height, (50, 50), lies in the blue half; after
        // greyscale its red and blue must match within 8, where plain blue would differ by 255.
        Bitmap saved = BitmapFactory.decodeFile(result.getPath());
        int pixel = saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2);
        assertEquals(Color.red(pixel), Color.blue(pixel), 8);
    }
}
