/*
 * Lets the user edit a copy of the image whose path arrives in the "image" extra. onCreate copies
 * that image on an io thread into the edited-images directory, and the copy becomes the first
 * entry of editHistory. currentPath, the newest entry, is what gets displayed through Glide and
 * handed to each tool activity. Crop results come back through a registered CropIwaResultReceiver
 * and are appended to the history. Undo drops the newest entry. Save copies the newest entry into
 * the screenshots directory, deletes every history file and finishes.
 */
package com.midarex.screenrecorder.imgedit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.imgedit.cropiwa.ActivityCrop;
import com.midarex.screenrecorder.imgedit.cropiwa.image.CropIwaResultReceiver;
import com.midarex.screenrecorder.imgedit.draw.ActivityDraw;
import com.midarex.screenrecorder.imgedit.filters.ActivityImageFilter;
import com.midarex.screenrecorder.imgedit.flip.ActivityFlip;
import com.midarex.screenrecorder.imgedit.rotate.ActivityRotate;
import com.midarex.screenrecorder.imgedit.text.ActivityTextAdd;
import com.midarex.screenrecorder.util.FilesAccessHelper;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.view.TouchImageView;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ActivityImageEdit extends AppCompatActivity implements View.OnClickListener,CropIwaResultReceiver.Listener {

    public TextView toolbarTitle;

    public ImageView backButton;

    public TouchImageView imageView;

    public WP10ProgressBar progressBar;

    public ImageView cropButton,drawButton,textButton,flipButton,rotateButton,filterButton;

    public CropIwaResultReceiver cropReceiver;

    /**
     * Receives the working copy; it is fetched only after the null check, so an early exit never
     * touches it.
     */
    public File editDir;

    /**
     * Source path from the "image" extra; it is only read here and is never put into editHistory.
     */
    public String imagePath;



    //editing history of file paths, the newest edit last
    public List<String> editHistory = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit2);

        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

        imagePath = getIntent().getStringExtra("image");

        if (imagePath == null) {
            SweetToast.show(ActivityImageEdit.this, getString(R.string.selected_image_is_not_valid));
            finish();
            return;
        }

        editDir = Helper.getEditedImagesDirectory(ActivityImageEdit.this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //initialize toolbar elements and event
        toolbarTitle = toolbar.findViewById(R.id.txt_toolbar_title);

        backButton = toolbar.findViewById(R.id.img_tooblar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imageView = findViewById(R.id.img_show);

        // Delivered on the main thread; onSuccess adds the copy as the first history entry, which
        // makes currentPath non-null and unlocks the tool buttons.
        imageCopyObserver = new DisposableSingleObserver<File>() {
            @Override
            public void onSuccess(File f) {
                editHistory.add(f.getAbsolutePath());
                loadCurrentImage();
            }

            @Override
            public void onError(Throwable e) {
                // A disposed observer ignores the error; otherwise the user is told and the
                // activity finishes, since there is nothing to edit. A failure while showing the
                // toast is only printed.
                if(!isDisposed()){
                    try {
                        SweetToast.show(getApplicationContext(), getString(R.string.problem_while_viewing_image));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    finish();
                }
            }
        };

        // do file copy work
        Single.<File>create(emitter -> {
            // Example: "/sdcard/Pictures/shot.jpg" gives ".jpg" and a copy named
            // edit_image_<current millis>.jpg in editDir; a path with no dot makes lastIndexOf
            // return -1, substring throws, and onError handles it.
            String ext = imagePath.substring(imagePath.lastIndexOf("."));
            File f = new File(editDir, "edit_image_"+ System.currentTimeMillis() + ext);

            // A source that is missing or can't be read is reported through onError.
            if (!new File(imagePath).canRead()) {
                throw new FileNotFoundException(imagePath);
            }
            // copyFile silently skips a missing source, so the readability check above is what
            // turns that case into an error.
            copyFile(new File(imagePath), f);

            // subscribeOn runs this body on an io thread; observeOn posts the result to the main
            // thread, so onSuccess runs only after onCreate has returned and assigned progressBar.
            if (!emitter.isDisposed()) {
                emitter.onSuccess(f);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(imageCopyObserver);

        //progress
        progressBar = findViewById(R.id.wp10progressBar);
        // Stays visible until Glide delivers a bitmap in loadCurrentImage.
        progressBar.showProgressBar();
        
        //initialize image editing functionality button and events
        cropButton = findViewById(R.id.img_imageedit_crop);
        drawButton = findViewById(R.id.img_imageedit_draw);
        textButton = findViewById(R.id.img_imageedit_text);
        flipButton = findViewById(R.id.img_imageedit_flip);
        rotateButton = findViewById(R.id.img_imageedit_rotate);
        filterButton = findViewById(R.id.img_imageedit_filter);

        // All six buttons share this activity's onClick, which switches on the view id.
        cropButton.setOnClickListener(this);
        drawButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);

        //cropReceiver
        cropReceiver = new CropIwaResultReceiver();
        // ActivityCrop is started with startActivity, not for a result, so crop outcomes arrive
        // only through this listener.
        cropReceiver.setListener(this);
        cropReceiver.register(this);
    }

    

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible again, for example on return from a tool
        // activity, and redisplays the newest history entry.
        loadCurrentImage();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // If onCreate returned early on a null path, cropReceiver is still null; the resulting
            // exception is caught and logged here.
            cropReceiver.unregister(ActivityImageEdit.this);
            }catch (Exception e){
            Log.e(" ##### ", " exception while unregister reciever: "+e.toString());
        }
        
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_undo) {
            // Keeps at least the initial copy. Example: [copy, crop1, crop2] drops crop2 and shows
            // crop1; at [copy] only the toast appears.
            if (editHistory.size() > 1) {
                editHistory.remove(editHistory.size() - 1);
                loadCurrentImage();
            } else {
                SweetToast.show(ActivityImageEdit.this, getString(R.string.no_more_undo_to_process));
            }
        } else if (item.getItemId() == R.id.action_save) {
            saveImage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Until the background copy has finished there is no image to hand to a tool.
        if (currentPath() == null) return;
        switch (v.getId()) {
            case R.id.img_imageedit_crop:
                // Crop gets a file Uri, while the other tools receive the plain path string under
                // the "URI" extra.
                startCrop(Uri.fromFile(new File(currentPath())));
                break;
            case R.id.img_imageedit_draw:
                startDraw();
                break;
            case R.id.img_imageedit_flip:
                startFlip();
                break;
            case R.id.img_imageedit_filter:
                startFilter();
                break;
            case R.id.img_imageedit_rotate:
                startRotate();
                break;
            case R.id.img_imageedit_text:
                startText();
                break;
        }
        
       
    }

    /**
     * Assigned in onCreate before the copy is subscribed; its isDisposed check decides whether
     * onError reacts.
     */
    public DisposableSingleObserver<File> imageCopyObserver;

    //start crop
    public final void startCrop(final Uri uri) {
        startActivity(ActivityCrop.newIntent(this,uri));
    }

    public final void startFilter() {
        Intent imgfilterIntent = new Intent(this, ActivityImageFilter.class);

        imgfilterIntent.putExtra("URI", currentPath());

        startActivity(imgfilterIntent);
    }

    public final void startFlip() {
       
        Intent imgfliptIntent = new Intent(this, ActivityFlip.class);

        imgfliptIntent.putExtra("URI", currentPath());

        startActivity(imgfliptIntent);

    }

    public final void startRotate() {
       
        Intent imgrotatintent = new Intent(this, ActivityRotate.class);

        imgrotatintent.putExtra("URI", currentPath());

        startActivity(imgrotatintent);

    }

    public final void startText() {
      
        Intent imgtextIntent = new Intent(this, ActivityTextAdd.class);

        imgtextIntent.putExtra("URI", currentPath());

        startActivity(imgtextIntent);

    }

    public final void startDraw() {
        Intent imgdrawintent = new Intent(this, ActivityDraw.class);

        imgdrawintent.putExtra("URI", currentPath());

        startActivity(imgdrawintent);
    }

    public String currentPath() {
        // Null while the history is empty, that is, before the copy finishes or after it fails;
        // onClick relies on this as its guard.
        return editHistory.size() == 0? null : editHistory.get(editHistory.size()-1);
    }

    //load current image path to glide
    public void loadCurrentImage() {
        // The path is captured now rather than when the delayed task runs.
        final String loadPath = currentPath();
        // The Glide request is started on the UI thread 200 ms later; any exception while starting
        // it is only printed.
        imageView.postDelayed(() -> {
            try {

                Glide.with(ActivityImageEdit.this).asBitmap().load(loadPath).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        imageView.setImageBitmap(bitmap);
                        // The zoom reset is posted, so it runs after the current work on the UI
                        // thread; each newly shown image starts at zoom 1.
                        imageView.post(() -> imageView.setZoom(1f));
                        progressBar.hideProgressBar();
                    }
                });
                // Makes the system rebuild the options menu through onCreateOptionsMenu.
                invalidateOptionsMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        },200);
    }

    /**
     * Appends the path as given, with no check for null or duplicates; the entry becomes
     * currentPath.
     */
    public void addHistoryPath(String outputPath) {
        editHistory.add(outputPath);
    }

    /**
     * Copies the whole file with one transferFrom call, from position 0 for inChannel.size()
     * bytes, then passes dst to FilesAccessHelper.scanFile. A missing src returns without creating
     * dst. An IOException propagates, and inside a Single it reaches onError.
     */
    public void copyFile(File src, File dst) throws IOException {
        if(src.exists()) {
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = new FileOutputStream(dst).getChannel();
            if (inChannel != null) {
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            if (inChannel != null) {
                inChannel.close();
            }
            outChannel.close();

            FilesAccessHelper.getInstance().scanFile(getApplicationContext(), dst.getAbsolutePath());
        }
    }

    public void saveImage() {

        progressBar.showProgressBar();

        Single.create(emitter -> {
            Helper.createScreenshotsDirectory(getApplicationContext());
            // The name always ends in ".png" and is placed under the app's external files
            // directory; the bytes are copied unchanged.
            String outputPath = getExternalFilesDir(null)+ Helper.screenshotsDirName + File.separator + Helper.buildScreenshotFileName()+".png";

            // With an empty history, get(-1) throws; the exception reaches onError and the user
            // sees the save-failure toast.
            copyFile(new File(editHistory.get(editHistory.size()-1)), new File(outputPath));

            // Deletes every history file, including the initial copy, and passes each path to
            // scanFile; imagePath was never added, so the source image is left in place.
            for (String deleteFile:editHistory
                 ) {
                File fileToDelete = new File(deleteFile);
                String deletePath = fileToDelete.getAbsolutePath();
                fileToDelete.delete();
                FilesAccessHelper.getInstance().scanFile(getApplicationContext(), deletePath);
            }

            emitter.onSuccess(new File(outputPath).getAbsolutePath());
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver() {
                    @Override
                    public void onError(Throwable e) {
                        progressBar.hideProgressBar();
                        SweetToast.show(getApplicationContext(), getString(R.string.problem_in_saving_image));
                    }

                    @Override
                    public void onSuccess(Object o) {
                        progressBar.hideProgressBar();

                        SweetToast.show(getApplicationContext(), getString(R.string.image_saved_successfully_to_device));

                        // All working files are gone by now, so the editor closes.
                        finish();
                    }
                });

    }

    @Override
    public void onCropSuccess(Uri croppedUri) {
        LogHelper.logError("success","cropped image : "+ croppedUri);
        // Stores a file system path, like the other entries, so currentPath, Glide and the tools
        // treat it the same way.
        addHistoryPath(croppedUri.getPath());
        loadCurrentImage();
    }

    @Override
    public void onCropError(Throwable e) {
        // Only logged; the history and the displayed image stay unchanged.
        LogHelper.logError("failed","cropped image : "+ e.toString());
    }
}
