/*
 * Shows the image named by the "URI" extra under a DrawingView and offers pencil, eraser and
 * colour tools. On the done action it saves what the drawing layout renders as a JPEG and returns
 * it through CropIwaResultReceiver. The pencil and eraser buttons both switch the DrawingView's
 * mode and toggle their own size picker, keeping at most one picker visible. The colour button
 * switches to the pen and opens a colour dialog whose choice becomes the pen colour. Saving hides
 * both pickers, waits, captures the layout, writes the file, reports it and finishes.
 */
package com.midarex.screenrecorder.imgedit.draw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.colorpickerview.BubbleFlag;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.imgedit.cropiwa.image.CropIwaResultReceiver;
import com.midarex.screenrecorder.imgedit.fabric.DrawingView;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityDraw extends AppCompatActivity {

    /**
     * Image source passed as a string, loaded by Glide and also passed to Helper.newImageEditPath
     * for the output path.
     */
    public String imageUri;
    public ImageView drawImage, backImage;
    public TextView titleView;

    public FrameLayout drawLayout;
    public DrawingView drawingView;

    public NumberPicker pencilPicker;
    public NumberPicker eraserPicker;

    public Button pencilButton;
    public Button colorButton;
    public Button eraserButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_draw);

        if (getIntent() != null) {
            imageUri = getIntent().getStringExtra("URI");
        }

        // Without the extra the screen closes before any view is looked up, so the rest of
        // onCreate can rely on imageUri being set.
        if (imageUri == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");

        backImage = findViewById(R.id.img_tooblar_back);
        backImage.setOnClickListener(view -> onBackPressed());

        titleView = findViewById(R.id.textview_toolbar_title);
        titleView.setText(R.string.draw);

        drawImage = findViewById(R.id.img_draw);
        Glide.with(this)
                .load(imageUri)
                .into(drawImage);

        pencilPicker = findViewById(R.id.num_picker_pencil);
        eraserPicker = findViewById(R.id.num_picker_eraser);

        // Both picker listeners read drawingView when a value changes, not when they are
        // registered, so assigning drawingView a few lines later still works.
        pencilPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    drawingView.setPenSize(newVal);
                }
        );

        eraserPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    drawingView.setEraserSize(newVal);
                }
        );

        drawingView = findViewById(R.id.draw_view);
        drawLayout = findViewById(R.id.lay_draw);

        // Starts in pen mode with the primary colour, matching the pencil button's selected icon
        // and visible picker set below.
        drawingView.usePen();
        drawingView.setPenColor(ContextCompat.getColor(this, R.color.colorPrimary));

        pencilButton = findViewById(R.id.btn_pencil);
        colorButton = findViewById(R.id.btn_color);
        eraserButton = findViewById(R.id.btn_eraser);

        pencilButton.setSelected(true);
        pencilButton.setBackgroundColor(Color.TRANSPARENT);

        Drawable drawableColor = ContextCompat.getDrawable(this, R.drawable.ic_palette);
        Drawable drawableEraser = ContextCompat.getDrawable(this, R.drawable.ic_erasor);
        Drawable drawableDrawing = ContextCompat.getDrawable(this, R.drawable.ic_draw_pencil_selected);

        pencilButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableDrawing, null, null);
        eraserButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableEraser, null, null);
        colorButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableColor, null, null);

        colorButton.setBackgroundColor(Color.TRANSPARENT);
        eraserButton.setBackgroundColor(Color.TRANSPARENT);
        pencilPicker.setVisibility(View.VISIBLE);
        eraserPicker.setVisibility(View.GONE);

        // Always selects the pen. A first tap shows the pencil picker, selects the pencil icon and
        // hides the eraser picker. A tap while the picker is visible only hides it, and the icons
        // stay as they are.
        pencilButton.setOnClickListener(v -> {
            drawingView.usePen();
            if (pencilPicker.getVisibility() == View.GONE) {
                Drawable colorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_palette);
                Drawable eraserDrawable = ContextCompat.getDrawable(this, R.drawable.ic_erasor);
                Drawable drawableDraw = ContextCompat.getDrawable(this, R.drawable.ic_draw_pencil_selected);

                pencilButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableDraw, null, null);
                eraserButton.setCompoundDrawablesWithIntrinsicBounds(null, eraserDrawable, null, null);
                colorButton.setCompoundDrawablesWithIntrinsicBounds(null, colorDrawable, null, null);

                colorButton.setBackgroundColor(Color.TRANSPARENT);
                eraserButton.setBackgroundColor(Color.TRANSPARENT);
                pencilPicker.setVisibility(View.VISIBLE);
                eraserPicker.setVisibility(View.GONE);
            } else {
                pencilButton.setBackgroundColor(Color.TRANSPARENT);
                pencilPicker.setVisibility(View.GONE);
            }
        });

        // Mirrors the pencil button. Eraser mode is set on every tap, and only the picker
        // visibility and icons toggle.
        eraserButton.setOnClickListener(v -> {
            drawingView.useEraser();

            if (eraserPicker.getVisibility() == View.GONE) {
                Drawable colorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_palette);
                Drawable eraserDrawable = ContextCompat.getDrawable(this, R.drawable.ic_erasor_selected);
                Drawable drawableDraw = ContextCompat.getDrawable(this, R.drawable.ic_draw_pencil);

                pencilButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableDraw, null, null);
                eraserButton.setCompoundDrawablesWithIntrinsicBounds(null, eraserDrawable, null, null);
                colorButton.setCompoundDrawablesWithIntrinsicBounds(null, colorDrawable, null, null);

                colorButton.setBackgroundColor(Color.TRANSPARENT);
                pencilButton.setBackgroundColor(Color.TRANSPARENT);
                eraserPicker.setVisibility(View.VISIBLE);
                pencilPicker.setVisibility(View.GONE);
            } else {
                eraserButton.setBackgroundColor(Color.TRANSPARENT);
                eraserPicker.setVisibility(View.GONE);
            }
        });

        // Selects the pen before the dialog opens, so a picked colour affects the next strokes
        // even if the eraser was active. Both pickers are hidden and the palette icon is marked.
        colorButton.setOnClickListener(v -> {
            drawingView.usePen();

            Drawable drawableColorSelected = ContextCompat.getDrawable(this, R.drawable.ic_palette_selected);
            Drawable drawableEraserNormal = ContextCompat.getDrawable(this, R.drawable.ic_erasor);
            Drawable drawableDraw = ContextCompat.getDrawable(this, R.drawable.ic_draw_pencil);

            colorButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableColorSelected, null, null);
            eraserButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableEraserNormal, null, null);
            pencilButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableDraw, null, null);

            eraserButton.setBackgroundColor(Color.TRANSPARENT);
            colorButton.setBackgroundColor(Color.TRANSPARENT);
            pencilButton.setBackgroundColor(Color.TRANSPARENT);
            eraserPicker.setVisibility(View.GONE);
            pencilPicker.setVisibility(View.GONE);

            showColorPicker();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_sub_img_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // action_done is the only item handled here; every item is still passed to super.
            case R.id.action_done:
                saveDrawing();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts an asynchronous save; the file is written and the activity finishes only after the
     * delay.
     */
    public void saveDrawing() {
        pencilPicker.setVisibility(View.GONE);
        eraserPicker.setVisibility(View.GONE);

        // Delay so the hidden pickers are gone from the layout before it is captured
        Handler handler = new Handler();
        // The Handler is made on the UI thread in onOptionsItemSelected, so the capture and the
        // file write run there after 600 ms.
        handler.postDelayed(() -> {
            // The cache is built, copied into a new Bitmap and destroyed within this callback, so
            // each save captures the layout as it looks at that moment.
            drawLayout.buildDrawingCache();
            Bitmap temp = Bitmap.createBitmap(drawLayout.getDrawingCache());
            drawLayout.destroyDrawingCache();

            try {
                String path = Helper.newImageEditPath(imageUri, this);
                FileOutputStream out = new FileOutputStream(path);
                // Saved as JPEG at quality 100.
                temp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // The result is reported before finishing. If the file cannot be written, only the
                // stack trace is printed and the screen stays open.
                CropIwaResultReceiver.onCropCompleted(ActivityDraw.this, Uri.parse(path));
                finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, 600);
    }

    public final void showColorPicker() {
        ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(this, 4);

        builder.setTitle("ColorPicker Dialog");
        builder.setMessage("Test");
        // The positive button returns the chosen colour through a ColorEnvelope; cancelling
        // dismisses the dialog and leaves the pen colour as it was.
        builder.setPositiveButton(getString(R.string.yes), (ColorEnvelopeListener) (envelope, fromUser) -> onColorPicked(envelope));
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
        // Shows a BubbleFlag built from layout_flag above the picker's selector.
        builder.getColorPickerView().setFlagView(new BubbleFlag(this, R.layout.layout_flag));
        builder.show();
    }

    public final void onColorPicked(ColorEnvelope envelope) {
        // Only the pen colour changes; the pen and eraser sizes and the current mode stay as they
        // are.
        drawingView.setPenColor(envelope.getColor());
    }
}
