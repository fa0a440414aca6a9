/*
 * Shows an image named by the "URI" intent extra and lets the user pick one Glide transformation
 * from a horizontal thumbnail list, tune some of them with sliders, and save the result. The
 * adapter reports a tap through FilterListener. The activity then stores the chosen transformation
 * in currentTransformation, sets up the sliders for its type, and applyFilter reloads the image
 * through Glide with it. Releasing a slider replaces currentTransformation with a new instance
 * built from the slider value and calls applyFilter again. The done menu item captures the drawing
 * layout into a JPEG, hands its Uri to CropIwaResultReceiver and closes the screen.
 */
package com.midarex.screenrecorder.imgedit.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.imgedit.colorseekbar.ColorSeekBar;
import com.midarex.screenrecorder.imgedit.cropiwa.image.CropIwaResultReceiver;
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.ContrastFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.InvertFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.KuwaharaFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.PixelationFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.SketchFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.ToonFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.VignetteFilterTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.CropTransformation;
import jp.wasabeef.glide.transformations.MaskTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;
import com.midarex.screenrecorder.imgedit.filters.latest.SupportRSBlurTransformation;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * State lives in public fields set in onCreate. currentTransformation is the one value the list,
 * the sliders and applyFilter share. It stays null until the user taps a list item, so applyFilter
 * does nothing before then.
 */
public class ActivityImageFilter extends AppCompatActivity {
    public ImageView backButton, drawImage;
    public TextView titleText;
    public String imagePath;
    public Uri imageUri;
    public RecyclerView filtersList, maskList;
    public AppCompatSeekBar intensitySeekBar, secondSeekBar;
    public WP10ProgressBar progressBar;
    public Transformation currentTransformation;
    public FrameLayout drawingLayout;
    public ColorSeekBar colorSeekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_filter);

        // A missing intent or a missing "URI" extra leaves imagePath null, which closes the
        // activity before any view is wired, so every later method can assume a non-null path.
        if (getIntent() != null) {
            imagePath = getIntent().getStringExtra("URI");
        }
        if (imagePath == null) {
            finish();
            return;
        }
        if (imagePath.contains("file://"))
            imageUri = Uri.parse(imagePath);
        else
            imageUri = Uri.fromFile(new File(imagePath));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is blanked because the visible title comes from titleText below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");

        backButton = findViewById(R.id.img_tooblar_back);
        backButton.setOnClickListener(view -> onBackPressed());

        titleText = findViewById(R.id.textview_toolbar_title);
        titleText.setText(R.string.filters);

        drawImage = findViewById(R.id.img_draw);
        // The unfiltered image is shown first; each later applyFilter loads into the same
        // ImageView and replaces it.
        Glide.with(this).load(imagePath).into(drawImage);

        drawingLayout = findViewById(R.id.lay_draw);
        filtersList = findViewById(R.id.rcyl_filters_list);
        intensitySeekBar = findViewById(R.id.seek_bar);
        secondSeekBar = findViewById(R.id.seek_bar2);
        progressBar = findViewById(R.id.wp10progressBar);
        colorSeekBar = findViewById(R.id.color_seek_bar);
        // Any colour change re-runs applyFilter with whatever currentTransformation holds at that
        // moment.
        colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> applyFilter());
        // Only the release of the slider is handled, so the image is rebuilt once per drag rather
        // than on every progress step.
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                System.out.println("PRO-->" + progress);
                // The transformation rebuilt at the new strength becomes the current one and is
                // reapplied.
                if (currentTransformation != null) {
                    // Blur and Kuwahara take the raw progress as the radius, from 0 up to the
                    // maximum of 25 set in onFilterSelected.
                    if (currentTransformation instanceof BlurTransformation)
                        currentTransformation = new BlurTransformation(progress);
                    else if (currentTransformation instanceof KuwaharaFilterTransformation)
                        currentTransformation = new KuwaharaFilterTransformation(progress);
                    else if (currentTransformation instanceof PixelationFilterTransformation) {
                        // Pixelation uses progress / 10, so the start value 100 gives 10.0 and the
                        // maximum 250 gives 25.0.
                        float value = ((float) progress) / 10;
                        currentTransformation = new PixelationFilterTransformation(value);
                    } else if (currentTransformation instanceof BrightnessFilterTransformation) {
                        // The brightness slider runs 0..20 with 10 in the middle. At or above 10
                        // the level is (progress - 10) / 10, so 15 gives 0.5 and 20 gives 1.0.
                        // Below 10 the next branch replaces it with -(progress / 10), so 3 gives
                        // -0.3.
                        float level = ((progress - 10f) / 10f);

                        if (progress < 10) {
                            level = -(((float) progress) / 10f);
                        }
                        System.out.println("PRL-->" + level);
                        currentTransformation = new BrightnessFilterTransformation(level);
                    } else if (currentTransformation instanceof ContrastFilterTransformation) {
                        // Contrast and sepia both use progress / 10. Contrast's start value 10
                        // gives 1.0 and its maximum 40 gives 4.0; sepia's maximum 25 gives 2.5.
                        float level = ((progress) / 10f);
                        currentTransformation = new ContrastFilterTransformation(level);
                    } else if (currentTransformation instanceof SepiaFilterTransformation) {
                        float level = ((progress) / 10f);
                        currentTransformation = new SepiaFilterTransformation(level);
                    } else if (currentTransformation instanceof ToonFilterTransformation) {
                        // The 0..10 toon slider becomes 0.0 to 1.0 for the first argument. The
                        // second argument is fixed at 10.0 here, the same value the other slider's
                        // branch passes.
                        float level = ((progress) / 10f);

                        currentTransformation = new ToonFilterTransformation(level, 10.0f);

                    }
                }

                // This runs even when no type matched, in which case the image is reloaded with
                // the unchanged transformation.
                applyFilter();
            }
        });
        secondSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                System.out.println("PRO2-->" + progress);
                if (currentTransformation != null) {
                    if (currentTransformation instanceof ToonFilterTransformation) {
                        // Integer division turns the 0..100 slider into 0..10, so 37 gives 3,
                        // which is passed as the first toon argument.
                        int value = progress / 10;
                        currentTransformation = new ToonFilterTransformation(value, 10.0f);
                    }

                }
                applyFilter();
            }
        });
        filtersList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        maskList = findViewById(R.id.rcyl_mask_list);
        maskList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter calls this listener only when it is non-null, so it must be set before any
        // tap can report a selection.
        FilterListAdapter adapter = new FilterListAdapter(this);
        adapter.setListener(new FilterListener() {
            @Override
            public void onFilterSelected(Transformation transformation) {
                // Every control is hidden first, then each branch for a filter with a strength
                // shows its slider and sets the range and start value.
                currentTransformation = transformation;
                intensitySeekBar.setVisibility(View.GONE);
                secondSeekBar.setVisibility(View.GONE);
                maskList.setVisibility(View.GONE);
                colorSeekBar.setVisibility(View.GONE);
                // No start value is set for blur, so its slider keeps whatever progress it last
                // had. The image is still drawn with the list instance's radius of 2 until the
                // slider is released.
                if (currentTransformation instanceof BlurTransformation) {
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    intensitySeekBar.setMax(25);
                } else if (currentTransformation instanceof GrayscaleTransformation) {
                    intensitySeekBar.setVisibility(View.GONE);
                } else if (currentTransformation instanceof BrightnessFilterTransformation) {
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    // With max 20 and start 10 the brightness mapping gives level 0 at rest. Even
                    // so, the list instance at 0.5 is what applyFilter draws first.
                    intensitySeekBar.setMax(20);
                    intensitySeekBar.setProgress(10);
                } else if (currentTransformation instanceof ContrastFilterTransformation) {
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    intensitySeekBar.setMax(40);
                    intensitySeekBar.setProgress(10);
                } else if (currentTransformation instanceof InvertFilterTransformation) {
                    intensitySeekBar.setVisibility(View.GONE);
                } else if (currentTransformation instanceof KuwaharaFilterTransformation) {
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    intensitySeekBar.setMax(25);
                    intensitySeekBar.setProgress(5);
                } else if (currentTransformation instanceof PixelationFilterTransformation) {
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    intensitySeekBar.setMax(250);
                    intensitySeekBar.setProgress(100);
                } else if (currentTransformation instanceof SepiaFilterTransformation) {
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    intensitySeekBar.setMax(25);
                    intensitySeekBar.setProgress(10);
                } else if (currentTransformation instanceof SketchFilterTransformation) {
                    intensitySeekBar.setVisibility(View.GONE);
                } else if (currentTransformation instanceof ToonFilterTransformation) {
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    secondSeekBar.setVisibility(View.VISIBLE);
                    // Released at these start values, the two sliders give 0.1 (from progress /
                    // 10) and 1 (from integer progress / 10).
                    intensitySeekBar.setMax(10);
                    intensitySeekBar.setProgress(1);
                    secondSeekBar.setMax(100);
                    secondSeekBar.setProgress(10);
                } else if (currentTransformation instanceof MaskTransformation
                        || currentTransformation instanceof CropTransformation
                        || currentTransformation instanceof CropSquareTransformation
                        || currentTransformation instanceof CropCircleTransformation
                        || currentTransformation instanceof ColorFilterTransformation
                        || currentTransformation instanceof RoundedCornersTransformation
                        || currentTransformation instanceof SupportRSBlurTransformation) {
                    intensitySeekBar.setVisibility(View.GONE);
                }
                // Reloads at once so the chosen filter appears without touching a slider.
                applyFilter();
            }
        });
        filtersList.setAdapter(adapter);
    }

    /**
     * Does nothing while no filter is chosen. Otherwise it reloads imagePath through Glide with
     * the transformation applied as a bitmap transform, and shows the progress bar until either
     * listener callback fires.
     */
    public void applyFilter() {
        if (currentTransformation != null) {
            progressBar.showProgressBar();

            RequestBuilder<Drawable> builder = Glide.with(this).load(imagePath);
            builder.apply(RequestOptions.bitmapTransform(currentTransformation));
            builder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                    progressBar.hideProgressBar();
                    // Returning false from both callbacks lets Glide go on to set the result or
                    // error drawable on drawImage itself.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                    progressBar.hideProgressBar();
                    return false;
                }
            });
            builder.into(drawImage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub_img_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();
        // Every item, including action_done, still falls through to the superclass handler.
        if (id == R.id.action_done) {
            saveAndFinish();
        }

        return super.onOptionsItemSelected(item);
    }

    // Hides the controls, then saves the drawing layout as a JPEG after a short delay
    public void saveAndFinish() {
        intensitySeekBar.setVisibility(View.GONE);
        secondSeekBar.setVisibility(View.GONE);
        maskList.setVisibility(View.INVISIBLE);

        progressBar.showProgressBar();
        // The capture runs 500 ms later on this thread's looper, after the visibility changes
        // above have been posted.
        new Handler().postDelayed(() -> {
            // The bitmap comes from the view's drawing cache, so it holds what drawingLayout
            // renders at its on-screen size, including the filtered image.
            drawingLayout.buildDrawingCache();

            Bitmap bm = Bitmap.createBitmap(drawingLayout.getDrawingCache());
            drawingLayout.destroyDrawingCache();
            FileOutputStream fos = null;
            try {
                String imageName = Helper.newImageEditPath(imagePath, this);
                fos = new FileOutputStream(imageName);
                // JPEG at quality 100. Transparency from mask or circle crops is lost, because
                // JPEG has no alpha channel.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                // The saved path is handed back as a Uri before the activity finishes.
                CropIwaResultReceiver.onCropCompleted(this, Uri.parse(imageName));
                // The screen closes only after the JPEG is written and the result is sent. On
                // IOException it stays open with the progress bar still shown.
                finish();

            } catch (IOException e) {
                e.printStackTrace();

            }

        }, 500);


    }

    /**
     * The single callback the adapter uses to report the tapped transformation to the activity.
     */
    interface FilterListener {
        void onFilterSelected(Transformation transformation);
    }


    /**
     * Declared as an inner class so it can read the activity's imagePath and resources. It owns
     * the fixed list of transformations shown as thumbnails.
     */
    class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterListViewHolder> {

        public List<Transformation> transformations;
        public FilterListener listener;
        public Context context;
        /**
         * Starts at 0, so the first item (blur) is drawn highlighted before any tap.
         */
        public int selectedPosition;

        public FilterListAdapter(Context context) {
            this.transformations = new ArrayList<>();
            this.context = context;
            // List order fixes each item's position. The objects here are the exact instances
            // passed to onFilterSelected, so their constructor values are what is drawn until a
            // slider is released.
            transformations.add(new BlurTransformation(2));
            transformations.add(new GrayscaleTransformation());
            transformations.add(new BrightnessFilterTransformation(0.5f));
            transformations.add(new ContrastFilterTransformation(2f));
            transformations.add(new InvertFilterTransformation());
            transformations.add(new PixelationFilterTransformation(20.0f));
            transformations.add(new SepiaFilterTransformation());
            transformations.add(new SketchFilterTransformation());
            transformations.add(new ToonFilterTransformation());
            transformations.add(new VignetteFilterTransformation(new PointF(0.5f, 0.5f),
                    new float[]{0.0f, 0.0f, 0.0f}, 0f, 0.75f));
            transformations.add(new MaskTransformation(R.drawable.mask_starfish));
            transformations.add(new MaskTransformation(R.drawable.mask_chat_right));
            // Three crops of 300 x 100 dp, converted to pixels by Helper.dpToPx, that differ only
            // in which part of the image is kept.
            transformations.add(new CropTransformation(Helper.dpToPx(300), Helper.dpToPx(100), CropTransformation.CropType.TOP));
            transformations.add(new CropTransformation(Helper.dpToPx(300), Helper.dpToPx(100), CropTransformation.CropType.CENTER));
            transformations.add(new CropTransformation(Helper.dpToPx(300), Helper.dpToPx(100), CropTransformation.CropType.BOTTOM));
            transformations.add(new CropSquareTransformation());
            transformations.add(new CropCircleTransformation());
            // A red overlay with alpha 80 out of 255.
            transformations.add(new ColorFilterTransformation(Color.argb(80, 255, 0, 0)));
            transformations.add(new RoundedCornersTransformation(45, 0, RoundedCornersTransformation.CornerType.BOTTOM));
            transformations.add(new SupportRSBlurTransformation(25, 10));
        }

        @Override
        public FilterListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FilterListViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_image_filter, parent, false));
        }

        @Override
        public int getItemCount() {
            return transformations.size();
        }

        @Override
        public void onBindViewHolder(FilterListViewHolder holder, final int position) {
            // Each label is picked by the first instanceof match in this chain;
            // SupportRSBlurTransformation shares the blur label.
            Transformation t = transformations.get(position);
            if (t instanceof BlurTransformation)
                holder.filterName.setText(R.string.blur);
            else if (t instanceof GrayscaleTransformation)
                holder.filterName.setText(R.string.greyscale_txt);
            else if (t instanceof BrightnessFilterTransformation)
                holder.filterName.setText(R.string.brightness_txt);
            else if (t instanceof ContrastFilterTransformation)
                holder.filterName.setText(R.string.contrast_txt);
            else if (t instanceof InvertFilterTransformation)
                holder.filterName.setText(R.string.invert_txt);
            else if (t instanceof KuwaharaFilterTransformation)
                holder.filterName.setText(R.string.kuwahara_txt);
            else if (t instanceof PixelationFilterTransformation)
                holder.filterName.setText(R.string.pixels_txt);
            else if (t instanceof SepiaFilterTransformation)
                holder.filterName.setText(R.string.sepia_txt);
            else if (t instanceof SketchFilterTransformation)
                holder.filterName.setText(R.string.sketch_txt);
            else if (t instanceof ToonFilterTransformation)
                holder.filterName.setText(R.string.toon_txt);
            else if (t instanceof MaskTransformation)
                holder.filterName.setText(R.string.mask_txt);
            else if (t instanceof VignetteFilterTransformation)
                holder.filterName.setText(R.string.vignette_txt);
            else if (t instanceof CropTransformation)
                holder.filterName.setText(R.string.crop);
            else if (t instanceof CropSquareTransformation)
                holder.filterName.setText(R.string.crop_square);
            else if (t instanceof CropCircleTransformation)
                holder.filterName.setText(R.string.crop_circle);
            else if (t instanceof ColorFilterTransformation)
                holder.filterName.setText(R.string.crop_filter);
            else if (t instanceof RoundedCornersTransformation)
                holder.filterName.setText(R.string.rounded_corners_txt);
            else if (t instanceof SupportRSBlurTransformation)
                holder.filterName.setText(R.string.blur);
            // Each thumbnail is the full source image run through its own transformation, so every
            // bind starts a Glide load.
            RequestBuilder<Drawable> builder = Glide.with(context).load(imagePath);
            builder.apply(new RequestOptions().transform(t));
            builder.into(holder.filterImage);
            // In each branch the later setTextColor call, which uses a colour resource, is the one
            // that takes effect.
            if (selectedPosition == position) {
                holder.selectedOverlay.setVisibility(View.VISIBLE);
                holder.filterName.setTextColor(Color.BLACK);
                holder.filterName.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                holder.selectedOverlay.setVisibility(View.INVISIBLE);
                holder.filterName.setTextColor(Color.WHITE);
                holder.filterName.setTextColor(getResources().getColor(R.color.colorPrimaryWhite));
            }
        }

        public void setListener(FilterListener listener) {
            this.listener = listener;
        }

        class FilterListViewHolder extends RecyclerView.ViewHolder {
            public final ImageView filterImage;
            public final FrameLayout selectedOverlay;
            public final TextView filterName;

            public FilterListViewHolder(View itemView) {
                super(itemView);
                filterImage = itemView.findViewById(R.id.img_filter);
                filterName = itemView.findViewById(R.id.txt_filter_name);
                selectedOverlay = itemView.findViewById(R.id.view_selected);
                itemView.setOnClickListener(view -> {
                    // getAdapterPosition returns -1 while the item has no position, and such taps
                    // do nothing further.
                    selectedPosition = getAdapterPosition();
                    if (selectedPosition != -1) {
                        Transformation transformation = transformations.get(selectedPosition);
                        if (listener != null) {
                            listener.onFilterSelected(transformation);
                        }
                        // Rebinds every item so the old highlight clears and the new one appears.
                        notifyDataSetChanged();
                    }
                });
            }
        }

    }
}
