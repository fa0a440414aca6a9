/*
 * Lets the user place a text sticker over an image named by the "URI" intent extra, style it, and
 * save the combined view as a JPEG. onCreate loads the image with Glide, adds a StickerTextView to
 * the canvas and opens the text dialog at once; tapping the sticker opens it again. The dialog's
 * OK or Done action copies the typed text and the two swatch colors onto the sticker, while the
 * color pickers and the font spinner write their choices to PreferenceHelper. The done menu item
 * calls saveImage, which captures drawLayout and hands the written file's path to
 * CropIwaResultReceiver.
 */
package com.midarex.screenrecorder.imgedit.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.colorpickerview.BubbleFlag;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.imgedit.cropiwa.image.CropIwaResultReceiver;
import com.midarex.screenrecorder.imgedit.sticker.StickerTextView;
import com.midarex.screenrecorder.imgedit.sticker.StickerView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityTextAdd extends AppCompatActivity {

    /**
     * Holds the dialog from the latest showTextDialog call; each call replaces it, and the OK,
     * cancel and Done handlers dismiss whatever dialog is stored here when they run.
     */
    public AlertDialog dialog;

    /**
     * Swatches taken from the newest dialog; their ColorDrawable backgrounds are where
     * applyTextToSticker reads the chosen colors, so a color counts as chosen once it is painted
     * on its swatch.
     */
    public View textColorView, bgColorView;
    public StickerTextView stickerTextView;

    /**
     * Comes from the "URI" extra; onCreate finishes when it is null, and saveImage passes it to
     * Helper.newImageEditPath to derive the output path.
     */
    public String imageUri;
    /**
     * Entry 0 is a heading row, not a font family, so the spinner listener and the adapter both
     * treat position 0 as "no font chosen".
     */
    public ArrayList<String> fontNames = new ArrayList<>();
    public ImageView imageView, backButton;
    public TextView titleView;
    /**
     * The view whose drawing cache becomes the saved image.
     */
    public FrameLayout drawLayout;

    public ActivityTextAdd() {
        dialog = null;
    }

    /**
     * Hides the sticker's handles before capture so they are not in the saved image; the 500 ms
     * post gives the layout time to redraw without them before the cache is built.
     */
    public void saveImage() {
        stickerTextView.setControlItemsHidden(true);
        new Handler().postDelayed(() -> {
            drawLayout.buildDrawingCache(); //created bitmap will be stored in draw_layout cache
            Bitmap bitmap = Bitmap.createBitmap(drawLayout.getDrawingCache()); //copy from cache to new bitmap
            drawLayout.destroyDrawingCache(); //destroy cache
            try {
                // The JPEG is written at quality 100 to a path derived from the source URI.
                String path = Helper.newImageEditPath(imageUri, this);
                FileOutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // The activity finishes only after the file is written; on IOException
                // it stays open and only the stack trace is printed.
                CropIwaResultReceiver.onCropCompleted(ActivityTextAdd.this, Uri.parse(path));
                finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, 500);
    }

    /**
     * Builds a new dialog on every call, filled with the sticker's current text, with swatches
     * colored from the stored preferences rather than from the sticker.
     */
    public void showTextDialog() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_edit_add_text, null);
        EditText editText = view.findViewById(R.id.et_edit_text);
        TextView fontTextView = view.findViewById(R.id.tv_font_name);

        Button ok = view.findViewById(R.id.btn_ok);
        Button cancel = view.findViewById(R.id.btn_cancel);
        Spinner spinnerFonts = view.findViewById(R.id.spinner_fonts);

        textColorView = view.findViewById(R.id.v_text_color);
        bgColorView = view.findViewById(R.id.v_bg_color);

        ImageView iv_close = view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the input field; the sticker keeps its text until OK or Done applies
                // the change.
                editText.setText("");
            }
        });

        // applyTextToSticker runs after dismiss; it still works because it reads editText and the
        // swatch fields, which stay valid after the dialog closes.
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            applyTextToSticker(editText);
        });
        cancel.setOnClickListener(v -> dialog.dismiss());

        // Shares fontNames with the adapter, so spinner positions match list indexes.
        CustomArrayAdapter fontSpinnerAdapter = new CustomArrayAdapter(this, R.layout.list_item_font_spinner, fontNames);
        spinnerFonts.setAdapter(fontSpinnerAdapter);
        spinnerFonts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0, the "Font Style" heading row, is what the spinner reports when each
                // new dialog lays out; it leaves the sticker's font and the stored one as they are.
                String fontName = ((TextView) view.findViewById(R.id.tv_text)).getText().toString();
                if (position != 0) stickerTextView.setFont(fontName);
                // The label shows the chosen name, "Font Style" included, in that name's own
                // typeface.
                fontTextView.setText(fontName);

                if (position != 0) PreferenceHelper.getInstance().setFontStyle(fontName);

                fontTextView.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
                // Tells the adapter which row to mark; for position 0 the mark stays invisible.
                fontSpinnerAdapter.setSelectedPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // setBackgroundColor leaves a ColorDrawable as the background, which is what lets
        // applyTextToSticker cast it.
        textColorView.setBackgroundColor(PreferenceHelper.getInstance().getTextColor());
        bgColorView.setBackgroundColor(PreferenceHelper.getInstance().getBackgroundColor());

        textColorView.setOnClickListener(view1 -> showColorPicker(1));
        bgColorView.setOnClickListener(view1 -> showColorPicker(2));

        editText.setText(stickerTextView.getText());
        builder.setView(view);
        dialog = builder.create();

        // Applies the text on the IME Done action, or when a key-down event comes through this
        // listener, then hides the keyboard and closes the dialog.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                applyTextToSticker(editText);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
                return true;
            }
            return false;
        });

        // Copies the dialog's window attributes, then changes them to a centered wrap-content
        // window that dims the screen behind it at 0.85.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.85f;

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Puts the cursor in the input field so typing goes straight into the text.
        editText.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 34 returns a font family in the "fontName" extra, which goes straight to the
        // sticker; resultCode is not checked.
        if (requestCode == 34) {
            stickerTextView.setFont(data.getStringExtra("fontName"));
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_text_add);

        // With no "URI" extra the activity finishes before any view setup, and the early return
        // keeps the rest of onCreate from running.
        if (getIntent() != null)
            this.imageUri = getIntent().getStringExtra("URI");
        if (this.imageUri == null) {
            finish();
            return;
        }

        fontNames.add("Font Style");
        fontNames.add("sans-serif-thin");
        fontNames.add("sans-serif");
        fontNames.add("sans-serif-smallcaps");
        fontNames.add("sans-serif-light");
        fontNames.add("sans-serif-condensed");
        fontNames.add("sans-serif-condensed-light");
        fontNames.add("serif");
        fontNames.add("monospace");
        fontNames.add("serif-monospace");
        fontNames.add("cursive");

        // Clears the stock title and up arrow; the layout's own back image and title view take
        // their place.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");
        this.backButton = findViewById(R.id.img_tooblar_back);
        this.backButton.setOnClickListener(view -> onBackPressed());
        this.titleView = findViewById(R.id.textview_toolbar_title);
        this.titleView.setText(R.string.add_text);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        FrameLayout canvasView = findViewById(R.id.canvasView);
        drawLayout = findViewById(R.id.draw_layout);
        EditText editText = findViewById(R.id.edittext);

        // Each edit in the main screen's text field replaces the sticker text at once, without the
        // dialog's color step.
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {
                stickerTextView.setText(editable.toString());
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

        });

        // Created in code with colorPrimary as its first text color, then added to canvasView
        // above the image.
        stickerTextView = new StickerTextView(this);
        stickerTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        canvasView.addView(stickerTextView);

        stickerTextView.setOnTapListener(new StickerView.OnTapListener() {
            @Override
            public void onTap() {
                showTextDialog();
            }

            @Override
            public void onDelete() {
                // Removes the sticker from the canvas, but the field still points to it, so later
                // dialogs and saveImage keep using the detached view.
                canvasView.removeView(stickerTextView);
            }
        });
        // Tapping empty canvas hides the sticker's handles and the keyboard.
        canvasView.setOnClickListener(v -> {
            stickerTextView.setControlItemsHidden(true);

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        });

        this.imageView = findViewById(R.id.img_view);

        // Glide loads the URI string into the background image view.
        Glide.with(this)
                .load(this.imageUri)
                .into(this.imageView);

        // Opens the dialog at once so the first text is entered before any other action.
        showTextDialog();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sub_img_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only action_done triggers a save; every item still falls through to the superclass
        // result.
        if (menuItem.getItemId() == R.id.action_done) {
            saveImage();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Copies the dialog's text and both swatch colors onto the sticker; the font is not set here
     * because the spinner applies it when chosen.
     */
    public final void applyTextToSticker(EditText editText) {
        stickerTextView.setText(editText.getText().toString());
        int textColor = ((ColorDrawable) textColorView.getBackground()).getColor();
        int bgColor = ((ColorDrawable) bgColorView.getBackground()).getColor();
        stickerTextView.setTextColor(textColor);
        stickerTextView.setTextBackgroundColor(bgColor);
    }

    /**
     * @param colorTarget pass 1 for text color and 2 for background color
     */
    public final void showColorPicker(int colorTarget) {
        ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(this, 4);
        builder.setTitle("ColorPicker Dialog");
        // The color picker library stores its selector state under this preference name.
        builder.setPreferenceName("Test");
        // The picked color goes to applyColor with the same selector colorTarget.
        builder.setPositiveButton(getString(R.string.yes), (ColorEnvelopeListener) (envelope, fromUser) -> applyColor(envelope, colorTarget));
        // Cancel closes the picker without touching the swatch or the preferences.
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i1) -> dialogInterface.dismiss());
        builder.getColorPickerView().setFlagView(new BubbleFlag(this, R.layout.layout_flag));
        builder.show();
    }

    /**
     * Any colorTarget other than 1 updates the background swatch. The sticker changes only later,
     * when applyTextToSticker reads the swatches.
     */
    public final void applyColor(ColorEnvelope envelope, int colorTarget) {

        if (colorTarget == 1) {
            textColorView.setBackgroundColor(envelope.getColor());
            PreferenceHelper.getInstance().setTextColor(envelope.getColor());
        } else {
            bgColorView.setBackgroundColor(envelope.getColor());
            PreferenceHelper.getInstance().setBackgroundColor(envelope.getColor());
        }

    }

    /**
     * Feeds the font spinner both its closed view and its dropdown rows through one method,
     * showing each font name in its own typeface and marking the selected row.
     */
    public class CustomArrayAdapter extends ArrayAdapter<String> {

        public final Context context;
        public final List<String> items;
        public final int layoutResId;
        public final LayoutInflater inflater;

        /**
         * Starts at 0, the heading row, so no check mark shows until a font is picked.
         */
        public int selectedPosition;

        public CustomArrayAdapter(Context context, int layoutResId, List<String> items) {
            super(context, layoutResId, 0, items);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.layoutResId = layoutResId;
            this.items = items;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        public final View createItemView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so each row's visibility state is set from
            // scratch.
            final View view = inflater.inflate(layoutResId, parent, false);

            TextView tv = view.findViewById(R.id.tv_text);
            final ImageView iv = view.findViewById(R.id.iv_chosen_text);
            final String item = items.get(position);
            tv.setText(item);

            tv.setTypeface(Typeface.create(item, Typeface.NORMAL));

            // Example: with selectedPosition 3, row 3 shows its check icon and every other row's
            // icon is GONE. With selectedPosition 0, the heading row keeps an invisible icon that
            // still takes space.
            if (position == selectedPosition) {
                if (position != 0) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.INVISIBLE);
                }
            } else {
                iv.setVisibility(View.GONE);
            }
            return view;
        }

    }

}
