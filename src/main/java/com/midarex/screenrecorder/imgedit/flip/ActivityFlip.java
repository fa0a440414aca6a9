/*
 * Shows the image named by the "URI" extra in a CropImageView with the crop overlay hidden, so the
 * user can mirror it horizontally or vertically. The toolbar's done item calls saveCroppedImage.
 * After a short delay that method snapshots the view into a new JPEG, reports the new path through
 * CropIwaResultReceiver and closes the activity. The view's listener callbacks are wired to this
 * activity only between onStart and onStop.
 */
package com.midarex.screenrecorder.imgedit.flip;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;
import com.canhub.cropper.CropImageView;
import com.midarex.screenrecorder.imgedit.cropiwa.image.CropIwaResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityFlip extends AppCompatActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener  {

    public ImageView backButton;
    public CropImageView cropView;
    public TextView titleView;
    /**
     * Raw "URI" extra, kept because the save step derives the output path from it.
     */
    public String sourcePath;
    public Uri uri;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_flip);

        if (getIntent() != null) {
            this.sourcePath = getIntent().getStringExtra("URI");
        }

        // With no source there is nothing to edit, so the activity closes before any view is
        // looked up.
        if (this.sourcePath == null) {
            finish();
            return;
        }
        if (this.sourcePath.contains("file://")) {
            this.uri = Uri.parse(this.sourcePath);
        } else {
            this.uri = Uri.fromFile(new File(this.sourcePath));
        }
        this.cropView = findViewById(R.id.img_crop);
        // Loading runs asynchronously; its end is reported to onSetImageUriComplete, which does
        // nothing.
        this.cropView.setImageUriAsync(this.uri);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");
        
        this.backButton = findViewById(R.id.img_tooblar_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.titleView = findViewById(R.id.textview_toolbar_title);
        this.titleView.setText(R.string.flip);
        // With the overlay hidden the view is a plain preview, so the saved snapshot holds the
        // image without crop handles.
        this.cropView.setShowCropOverlay(false);
        findViewById(R.id.txt_flip_horizontal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Mirroring twice on the same axis restores the original orientation.
                ActivityFlip.this.cropView.flipImageHorizontally();
            }
        });
        findViewById(R.id.txt_flip_vertical).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivityFlip.this.cropView.flipImageVertically();
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sub_img_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The done item triggers a save, and every item, including done, still goes to the default
        // handling.
        if (menuItem.getItemId() == R.id.action_done) {
            saveCroppedImage();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public final void saveCroppedImage() {

        // The capture runs 600 ms after the call, on a Handler bound to the calling thread's
        // looper.
        new Handler().postDelayed(() -> {
            cropView.buildDrawingCache();
            // The cache is copied before destroyDrawingCache so the bitmap stays usable. Its size
            // is the view's size on screen, not the source file's resolution.
            Bitmap croppedBitMap = Bitmap.createBitmap(cropView.getDrawingCache());
            cropView.destroyDrawingCache();

            try {
                // On success the new path goes to CropIwaResultReceiver and the activity finishes;
                // if the file cannot be written, the error is only printed and the activity stays
                // open.
                String newFile = Helper.newImageEditPath(sourcePath, ActivityFlip.this);
                FileOutputStream out = new FileOutputStream(newFile);
                // JPEG at quality 100; any transparency in the view is not kept.
                croppedBitMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                CropIwaResultReceiver.onCropCompleted(ActivityFlip.this, Uri.parse(newFile));
                ActivityFlip.this.finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, 600);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are set here and cleared in onStop, so the view does not call into a stopped
        // activity.
        this.cropView.setOnSetImageUriCompleteListener(this);
        this.cropView.setOnCropImageCompleteListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.cropView.setOnSetImageUriCompleteListener(null);
        this.cropView.setOnCropImageCompleteListener(null);
    }

    @Override
    public void onSetImageUriComplete(CropImageView cropImageView, Uri uri, Exception exc) {
    }

    @Override
    public void onCropImageComplete(CropImageView cropImageView, CropImageView.CropResult cropResult) {
        // A finished crop is saved by snapshotting the view; cropResult itself is not used.
        saveCroppedImage();
    }

}
