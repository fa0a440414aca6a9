/*
 * Shows saved screenshots and shared images as a horizontally swiping, zoomable full-screen
 * gallery with delete, share and edit actions. onNewIntent first reads the starting image path,
 * either from a VIEW intent's data URI or from the "ImgPath" extra. onCreate then lists both image
 * directories on an IO thread, merges them newest first and hands them to
 * RecyclerViewPagerAdapter, and the pager scrolls to the starting path once the adapter is set.
 * Tapping an image switches between the app bar and immersive mode through hideBars and showBars.
 * Deleting passes the result of File.delete to ImageDeleteObserver, which updates MediaStore on
 * success and returns to ActivityMain.
 */
package com.midarex.screenrecorder.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.AppBarLayout;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.alertdialog.CustomDialogDeleteConfirmation;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.imgedit.ActivityImageEdit;
import com.midarex.screenrecorder.model.ImageModel;
import com.midarex.screenrecorder.model.ImageVideoFile;
import com.midarex.screenrecorder.util.AppUtils;
import com.midarex.screenrecorder.util.FilesAccessHelper;
import com.midarex.screenrecorder.view.SweetToast;
import com.midarex.screenrecorder.view.TouchImageView;
import com.midarex.screenrecorder.view.recyclerviewpager.RecyclerViewPager;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActivityCustomImageViewer extends AppCompatActivity {
    /**
     * Null until the image list has loaded in onCreate; the menu actions read it through
     * adapter.getItem.
     */
    public RecyclerViewPager imagePager;
    public Toolbar toolbar;
    public TextView titleView;
    public AppBarLayout appBarLayout;
    public ImageView backButton;
    /**
     * Path of the image to open first, set by onNewIntent before the list loads and matched later
     * by indexOfPath.
     */
    public String imagePath;
    public String sharePath;
    public int currentPosition;
    public boolean isFromServer;
    public RecyclerViewPagerAdapter adapter;

    /**
     * Sorts by dateCreated descending, which places larger timestamps first; comparing p2 to p1 is
     * what reverses the natural order.
     */
    public Comparator<ImageModel> newestFirst = (p1, p2) -> (Long.compare(p2.dateCreated, p1.dateCreated));

    /**
     * Only acts while the action bar is showing, so repeated taps cannot start a second hide
     * animation.
     */
    public void hideBars() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && bar.isShowing()) {
            if (toolbar == null) {
                bar.hide();
            } else {
                // Slides the toolbar up by 112 px over 80 ms, and only then hides the bar and
                // collapses the AppBarLayout, so the slide stays visible instead of the bar
                // vanishing at once.
                toolbar.animate().translationY(-112.0F).setDuration(80).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        bar.hide();
                        appBarLayout.setVisibility(View.GONE);
                    }
                }).start();

            }
        }
    }

    /**
     * Makes the AppBarLayout visible before showing the bar, because hideBars left it GONE; the
     * toolbar then slides back to translation 0.
     */
    public void showBars() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && !bar.isShowing()) {
            appBarLayout.setVisibility(View.VISIBLE);
            bar.show();
            if (toolbar != null) {
                toolbar.animate().translationY(0f).setDuration(80).start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_image_viewer);
        // Without an intent there is no path to open, so the screen closes with a message.
        if (getIntent() == null) {
            SweetToast.show(this, getString(R.string.problem_while_viewing_image));
            finish();
            return;
        }

        // Reuses the onNewIntent parsing so that imagePath is set before the list load below needs
        // it.
        onNewIntent(getIntent());
        // Lets the window draw under the status and navigation bars for the full-screen image.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        appBarLayout = findViewById(R.id.appbar);
        backButton = findViewById(R.id.img_tooblar_back);
        titleView = findViewById(R.id.textview_toolbar_title);
        backButton.setOnClickListener(v -> finish());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is blanked because the file name is shown in titleView instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");

        imagePager = findViewById(R.id.recyclerview_imagepreview);
        // getItem can return null, which would throw on .name; the catch keeps a failed lookup
        // from crashing the pager.
        imagePager.addOnPageChangedListener((oldPosition, newPosition) -> {
            try {
                if (adapter != null)
                    titleView.setText(adapter.getItem(newPosition).name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        imagePager.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Emits the image files of the screenshots folder and of the shared images folder, newest first
        Flowable<ImageVideoFile> imageFiles = Flowable.create(e -> {
            // The screenshots folder path is the app's external files directory with
            // Helper.screenshotsDirName appended.
            String listDir = getExternalFilesDir(null) + Helper.screenshotsDirName;
            File m_dir = null;
            if (!TextUtils.isEmpty(listDir)) {
                m_dir = new File(listDir);
            }
            File[] files;
            if (m_dir != null && m_dir.isDirectory()) {
                files = m_dir.listFiles();
                // Each folder is sorted newest first on its own; the merged order across both
                // folders is fixed later by newestFirst.
                Arrays.sort(files, (f, fl) -> (Long.compare(fl.lastModified(), f.lastModified())));
                for (File imageFile : files) {
                    if (!imageFile.isDirectory()) {
                        ImageVideoFile file = new ImageVideoFile();
                        file.setPath(imageFile.getAbsolutePath());
                        file.setName(imageFile.getName());
                        file.setVideo(false);
                        file.setCreated(imageFile.lastModified());
                        file.setFileSize(imageFile.length());

                        e.onNext(file);
                    }
                }
            }

            // The second source is the shared images folder from AppUtils; it is emitted after the
            // whole screenshots folder.
            String listFromShared = AppUtils.getImagesDirPath(getApplicationContext(), true);
            m_dir = null;
            if (!TextUtils.isEmpty(listFromShared)) {
                m_dir = new File(listFromShared);
            }

            if (m_dir != null && m_dir.isDirectory()) {
                files = m_dir.listFiles();
                Arrays.sort(files, (f, fl) -> (Long.compare(fl.lastModified(), f.lastModified())));
                for (File imageFile : files) {
                    if (!imageFile.isDirectory()) {
                        ImageVideoFile file = new ImageVideoFile();
                        file.setPath(imageFile.getAbsolutePath());
                        file.setName(imageFile.getName());
                        file.setVideo(false);
                        file.setCreated(imageFile.lastModified());
                        file.setFileSize(imageFile.length());

                        e.onNext(file);
                    }
                }
            }

            // Completion is required, because toList only emits once the stream has completed.
            e.onComplete();
        }, BackpressureStrategy.BUFFER);


        // Listing runs on the IO thread; the mapping to ImageModel and the collecting into a list
        // run on the main thread after observeOn.
        imageFiles.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .map(imageFile -> (new ImageModel(imageFile.getPath(), imageFile.getName(), null, imageFile.getCreated())))
                .toList()
                .subscribe(new DisposableSingleObserver<List<ImageModel>>() {
                    @Override
                    public void onSuccess(List<ImageModel> imageModels) {
                        // Re-sorts the merged list by timestamp. For example, screenshots at 300
                        // and 100 followed by a shared image at 200 arrive as 300, 100, 200 and
                        // end up as 300, 200, 100; Collections.sort is stable, so equal times keep
                        // their emission order.
                        Collections.sort(imageModels, newestFirst);
                        adapter = new RecyclerViewPagerAdapter(imageModels);
                        imagePager.setAdapter(adapter);
                        // Posted so that the scroll happens after the pager has laid out its new
                        // adapter.
                        imagePager.post(() -> {
                            // indexOfPath returns 0 when nothing matches, so an unknown path opens
                            // the newest image.
                            int pos = adapter.indexOfPath(imagePath);
                            if (pos >= 0)
                                imagePager.scrollToPosition(pos);
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        finish();
                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_custom_image_viewer, menu);
        return true;
    }

    /**
     * Only ever set to true here; once a VIEW intent arrives, later intents skip the extras
     * branch.
     */
    public boolean isViewIntent = false;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A VIEW intent with data is turned into a file path through FilesAccessHelper; the
            // extras below are not read in that case.
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) {
                isViewIntent = true;
                imagePath = FilesAccessHelper.getInstance().getPathFromUri(getApplicationContext(), intent.getData(), true);
            }

            if (!isViewIntent) {
                imagePath = intent.getStringExtra("ImgPath");
                sharePath = intent.getStringExtra("sharePath");
                isFromServer = intent.getBooleanExtra("isFromServer", false);
                currentPosition = intent.getIntExtra("currentPosition", 0);
            } else {
                // An empty resolved path means the URI could not be mapped to a file, so the
                // viewer closes.
                if (TextUtils.isEmpty(imagePath)) {
                    SweetToast.show(this, getString(R.string.problem_while_viewing_image));
                    finish();
                }
            }
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public boolean onOptionsItemSelected(MenuItem item) {
        int position = -1;
        switch (item.getItemId()) {
            case R.id.action_delete:
                CustomDialogDeleteConfirmation dialog =
                        CustomDialogDeleteConfirmation.newInstance(1511, "", "");
                dialog.setResultListener((ddialog, isPositive) -> {
                    if (isPositive) {
                        // The page is read when the user confirms, not when the dialog opens, so
                        // the path matches the image on screen at that moment.
                        int pagePosition = imagePager.getCurrentPosition();
                        String path = adapter.getItem(pagePosition).path;

                        // Emits the result of File.delete(), which is false when nothing was
                        // deleted. ImageDeleteObserver handles both outcomes.
                        Single.create((SingleEmitter<Boolean> emitter) -> {
                            // With no scheduler applied, the deletion runs synchronously on the
                            // thread that subscribes, which is the main thread here.
                            final File file = new File(path);
                            emitter.onSuccess(file.delete());
                        }).subscribe(new ImageDeleteObserver(this, path, ddialog));
                    } else {
                        ddialog.dismiss();
                    }
                });

                dialog.show(getSupportFragmentManager(), "delete_image_img_preview");
                return true;

            case R.id.action_share:
                // getItem returns null for an empty list, and the share is abandoned in that case.
                ImageModel model = adapter.getItem(imagePager.getCurrentPosition());
                if (model == null)
                    return false;
                String path = model.path;
                // Scanning first makes the file known to the media store; the share intent is only
                // built in the completion callback.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null
                        , (scannedPath, uri) -> {

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    getString(R.string.share_image));

                            // The receiving app needs read permission for the content URI, since
                            // it cannot open the app's private file path directly.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            String clonePackageName = getPackageName();
                            // The authority is the package name plus ".provider", and it must
                            // match the FileProvider declared for the app or getUriForFile fails.
                            Uri clonedUri = FileProvider.getUriForFile(getApplicationContext(), clonePackageName + ".provider", new File(scannedPath));

                            shareIntent.putExtra(Intent.EXTRA_STREAM, clonedUri);
                            System.out.println("onScanCompleted uri " + String.valueOf(uri));
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));

                        });
                return true;

            case R.id.action_img_edit:
                // -1 stands for "no page"; the path lookup below is skipped unless a real position
                // was found.
                position = -1;
                if (imagePager != null) {
                    position = imagePager.getCurrentPosition();
                }

                String imagePathEdit = null;
                if (position != -1 && adapter != null)
                    imagePathEdit = adapter.getItem(position).path;
                if (!TextUtils.isEmpty(imagePathEdit)) {
                    Intent intent = new Intent(getApplicationContext(), ActivityImageEdit.class);
                    intent.putExtra("image", imagePathEdit);
                    intent.putExtra("ImageFromOtherApp", false);
                    // FLAG_ACTIVITY_FORWARD_RESULT passes any result the editor returns on to
                    // whatever started this viewer.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                }
                // break rather than return, so the item also reaches the superclass handler.
                break;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Brings the bars back each time the screen becomes visible, since the user may have left
        // it in immersive mode.
        showBars();
    }

    /**
     * Pages over a private copy of the image list; every page is a zoomable TouchImageView with a
     * progress overlay.
     */
    class RecyclerViewPagerAdapter extends RecyclerView.Adapter<RecyclerViewPagerAdapter.ImageListViewHolder> {
        public List<ImageModel> items;
        public final View decorView;

        public RecyclerViewPagerAdapter(List<ImageModel> items) {
            // The list is copied so later changes to the caller's list do not alter what the pager
            // shows.
            this.items = new ArrayList<>(items);
            decorView = getWindow().getDecorView();
        }

        @Override
        @NotNull
        public ImageListViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType
        ) {
            return (new ImageListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_custom_image_viewer, parent, false)));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        @SuppressLint("CheckResult")
        public void onBindViewHolder(
                ImageListViewHolder holder,
                int position
        ) {
            // An existing file is loaded in full; a missing file falls back to the model's
            // thumbnail and shows the progress view.
            ImageModel model = this.items.get(position);
            File file = new File(model.path);
            if (file.exists()) {
                holder.progressView.setVisibility(View.GONE);
                RequestBuilder<Drawable> builder = Glide.with(ActivityCustomImageViewer.this).load(file);
                builder.apply(new RequestOptions());
                builder.into(new SimpleTarget<Drawable>() {

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        holder.imageView.setImageDrawable(resource);
                        // Zoom is reset after the drawable arrives, because a recycled holder may
                        // still carry the previous image's zoom.
                        holder.imageView.post(() -> holder.imageView.setZoom(1f));
                    }
                });
                ActivityCustomImageViewer.this.getSupportActionBar().setTitle(file.getName());
            } else {
                // The old drawable is cleared so a recycled holder does not show a stale image
                // while the thumbnail loads.
                holder.imageView.setImageDrawable(null);
                holder.progressView.setVisibility(View.VISIBLE);
                if (model.thumbnail != null) {
                    RequestBuilder<Drawable> builder = Glide.with(ActivityCustomImageViewer.this).load(model.thumbnail);
                    builder.apply(new RequestOptions());
                    builder.into(new SimpleTarget<Drawable>() {

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            holder.imageView.setImageDrawable(resource);
                            holder.imageView.post(() -> holder.imageView.setZoom(1f));
                        }
                    });
                }
                ActivityCustomImageViewer.this.getSupportActionBar().setTitle("Title Pending");
            }
            // Also resets zoom right after binding, covering the case where no Glide load ever
            // completes.
            holder.imageView.post(() -> holder.imageView.setZoom(1f));
            getWindow().getDecorView();
            // Tapping the image toggles between the toolbar and immersive full screen
            holder.imageView.setOnClickListener(v -> {
                if (getSupportActionBar().isShowing()) {
                    hideBars();
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
                } else {
                    showBars();
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
                }
            });
        }

        /**
         * Returns null for a negative position or an empty list; positions past the end are not
         * checked and reach List.get.
         */
        public ImageModel getItem(int position) {
            if (position >= 0 && items.size() != 0)
                return items.get(position);
            return null;
        }

        /**
         * Linear scan by exact path string, so a path that differs only in form from the stored
         * absolute path will not match.
         */
        public int indexOfPath(String path) {
            for (int i = 0; i < items.size(); i++) {
                if (path.equals(items.get(i).path)) {
                    return i;
                }
            }

            return 0;
        }

        class ImageListViewHolder extends RecyclerView.ViewHolder {
            public final TouchImageView imageView;
            public final LinearLayout progressView;
            public final ImageView placeHolderView;

            public ImageListViewHolder(View view) {
                super(view);
                this.imageView = view.findViewById(R.id.img_touch_image);
                this.progressView = view.findViewById(R.id.progress_view);
                this.placeHolderView = view.findViewById(R.id.img_place_holder);
            }
        }
    }

    /**
     * Finishes the delete flow once the Single emits; it holds the viewer and dialog directly, so
     * it must complete while the activity is alive.
     */
    public static class ImageDeleteObserver implements SingleObserver<Boolean> {
        public final ActivityCustomImageViewer viewer;
        public final String deletedPath;
        public final DialogFragment dialog;

        public ImageDeleteObserver(ActivityCustomImageViewer viewer, String path, DialogFragment dialog) {
            this.viewer = viewer;
            this.deletedPath = path;
            this.dialog = dialog;
        }

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onSuccess(Boolean success) {
            // The MediaStore row is removed only when the file was actually deleted, selected by
            // matching its DATA column to the path.
            if (success) {
                viewer.getContentResolver()
                        .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?",
                                new String[]{deletedPath});
            }
            // Whatever the delete result, the dialog is dismissed and the user is sent to
            // ActivityMain with this viewer finished.
            dialog.dismiss();
            viewer.startActivity(new Intent(viewer, ActivityMain.class));
            viewer.finish();
        }

        @Override
        public void onError(Throwable e) {
            // On error only the stack trace is printed; the dialog stays open.
            e.printStackTrace();
        }
    }
}
