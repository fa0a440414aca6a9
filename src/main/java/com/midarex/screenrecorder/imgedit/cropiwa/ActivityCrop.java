/*
 * Shows the image at the Uri passed through newIntent in a CropImageView, builds one ratio item
 * per entry in RATIOS, and on the done menu item writes the cropped bitmap to a new path and
 * broadcasts the outcome through CropIwaResultReceiver. selectedRatio is the only state the ratio
 * items share: at most one is highlighted, and the crop view's aspect lock follows it. The
 * activity finishes after every save attempt, successful or not, so the editor learns the outcome
 * only from the broadcast.
 */
package com.midarex.screenrecorder.imgedit.cropiwa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.canhub.cropper.CropImageView;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.imgedit.cropiwa.image.CropIwaResultReceiver;
import com.midarex.screenrecorder.imgedit.cropiwa.view.AspectRatioPreviewView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image of the given Uri, freely or to one of the listed aspect ratios (tapping the
 * chosen ratio again frees it), writes the crop as a new file and reports it to the editor.
 */
public class ActivityCrop extends AppCompatActivity {
    private static final String EXTRA_URI = "extra_uri";
    private static final AspectRatio[] RATIOS = {new AspectRatio(1, 1), new AspectRatio(4, 3),
            new AspectRatio(3, 4), new AspectRatio(16, 9), new AspectRatio(9, 16)};

    public CropImageView cropView;
    public Uri uri;
    private AspectRatioPreviewView selectedRatio;

    /**
     * onCreate reads the image only from this extra, so the activity must be started with the
     * intent built here.
     */
    public static Intent newIntent(Context context, Uri uri) {
        return new Intent(context, ActivityCrop.class).putExtra(EXTRA_URI, uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.crop);

        uri = getIntent().getParcelableExtra(EXTRA_URI);
        cropView = findViewById(R.id.crop_view);
        // The load is asynchronous, so done can be tapped before a bitmap exists; saveCrop treats
        // a null cropped image as a failure.
        cropView.setImageUriAsync(uri);

        LinearLayout ratioList = findViewById(R.id.fixed_ratio_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (AspectRatio ratio : RATIOS) {
            // attachToRoot is false so the item takes the list's layout params but is added only
            // once, by addView below.
            View item = inflater.inflate(R.layout.item_aspect_ratio, ratioList, false);
            AspectRatioPreviewView preview = item.findViewById(R.id.aspect_ratio_preview);
            preview.setAspectRatio(ratio);
            // Each listener captures its own preview, which selectRatio compares against
            // selectedRatio by identity.
            item.setOnClickListener(v -> selectRatio(preview));
            ratioList.addView(item);
        }
    }

    /**
     * The previous item is unhighlighted before the identity check, so toggling off also clears
     * its highlight. With 1:1 selected, tapping 4:3 deselects 1:1, selects 4:3 and locks the crop
     * to 4 by 3; tapping 4:3 again leaves nothing selected and unlocks the crop.
     */
    public void selectRatio(AspectRatioPreviewView preview) {
        if (selectedRatio != null) {
            selectedRatio.setSelected(false);
        }
        if (preview == selectedRatio) {
            selectedRatio = null;
            cropView.clearAspectRatio();
            return;
        }
        selectedRatio = preview;
        preview.setSelected(true);
        cropView.setAspectRatio(preview.getRatio().getWidth(), preview.getRatio().getHeight());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sub_img_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, such as home, go to the superclass; done also falls through to it after
        // saveCrop has already called finish.
        if (item.getItemId() == R.id.action_done) {
            saveCrop();
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveCrop() {
        String path = Helper.newImageEditPath(uri.getPath(), this);
        // try-with-resources closes the stream before finish runs, on both the success and the
        // failure path.
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap cropped = cropView.getCroppedImage();
            if (cropped == null) {
                throw new IOException("No image to crop");
            }
            // Quality 100 is the highest JPEG setting, whatever the source format was.
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            CropIwaResultReceiver.onCropCompleted(this, Uri.parse(path));
        } catch (IOException e) {
            // Catches both a failed write and the IOException thrown above when there is no
            // bitmap.
            CropIwaResultReceiver.onCropFailed(this, e);
        }
        finish();
    }
}
