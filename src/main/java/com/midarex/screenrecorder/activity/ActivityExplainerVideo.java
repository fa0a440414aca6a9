/*
 * Full-screen drawing board: a DrawingView over a colored frame, with a tool row for brush,
 * eraser, pen size, background color and clear. onClick stores the pressed view's id in
 * selectedToolId and may swap the tool row for the color panel or the size panel. The color bar
 * listener then uses selectedToolId to decide whether a picked color goes to the pen or to the
 * background. The size bar applies its value to both pen and eraser, then re-arms whichever tool
 * the eraser button's selected state points to. penColor and backgroundColor keep the last chosen
 * colors, so reopening the color panel starts from them.
 */
package com.midarex.screenrecorder.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.imgedit.colorseekbar.ColorSeekBar;
import com.midarex.screenrecorder.imgedit.fabric.DrawingView;

public class ActivityExplainerVideo extends AppCompatActivity implements View.OnClickListener {

    public LinearLayout resizerLayout;
    public LinearLayout brushLayout;
    public LinearLayout eraserLayout;
    public LinearLayout backgroundLayout;
    public LinearLayout clearAllLayout;
    public LinearLayout closeColorBarLayout;
    public LinearLayout closeSizeBarLayout;

    public ImageButton resizerButton;
    public ImageButton brushButton;
    public ImageButton eraserButton;
    public ImageButton changeBackgroundButton;
    public ImageButton clearButton;
    public ImageButton closeColorBarButton;
    public ImageButton closeSizeBarButton;

    public ColorSeekBar colorSeekBar;
    public DrawingView drawingView;
    public FrameLayout mainBackground;


    /**
     * Holds the id of the last clicked view, or 0 after the color panel is closed. Only the brush
     * and background ids make the color bar change anything.
     */
    public int selectedToolId = 0;
    public int penColor = Color.BLACK;
    public int backgroundColor = Color.WHITE;

    public SeekBar sizeSeekBar;

    /**
     * Locks the activity to the landscape or portrait orientation it has at creation, so a later
     * device rotation does not change it. Any other orientation value leaves the request as it
     * was.
     */
    public final void applyScreenOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both run before super.onCreate and setContentView, so the window flags and the
        // orientation request are set before the layout is inflated.
        hideSystemUi();
        applyScreenOrientation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explainer_video);


        initViews();

    }


    /**
     * With IMMERSIVE_STICKY, bars the user swipes in hide again by themselves; the listener below
     * handles the case where the fullscreen bit is dropped.
     */
    public final void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the fullscreen bit is cleared (the system bars come back), the same
                // flags are applied again so the screen stays immersive.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });


    }

    public final void initViews() {
        resizerLayout = findViewById(R.id.linear_resizer);
        brushLayout = findViewById(R.id.linear_brush);
        eraserLayout = findViewById(R.id.linear_eraser);
        backgroundLayout = findViewById(R.id.linear_background);
        clearAllLayout = findViewById(R.id.linear_clearall);
        resizerLayout.setOnClickListener(this);
        brushLayout.setOnClickListener(this);
        eraserLayout.setOnClickListener(this);
        backgroundLayout.setOnClickListener(this);
        clearAllLayout.setOnClickListener(this);

        closeColorBarLayout = findViewById(R.id.linear_close_colorbar);
        closeSizeBarLayout = findViewById(R.id.linear_close_sizebar);
        closeSizeBarLayout.setOnClickListener(this);
        closeColorBarLayout.setOnClickListener(this);

        clearButton = findViewById(R.id.img_clear);
        changeBackgroundButton = findViewById(R.id.img_change_background);
        eraserButton = findViewById(R.id.img_eraser);
        brushButton = findViewById(R.id.img_brush);
        resizerButton = findViewById(R.id.img_resizer);

        changeBackgroundButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        brushButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        resizerButton.setOnClickListener(this);
        // The brush is the default tool, matching the usePen and black color set at the end of
        // this method.
        brushButton.setSelected(true);


        closeColorBarButton = findViewById(R.id.img_close_colorbar);
        colorSeekBar = findViewById(R.id.color_seekbar);
        drawingView = findViewById(R.id.drawingView);
        mainBackground = findViewById(R.id.frameLayoutMainBackground);
        sizeSeekBar = findViewById(R.id.seekbar_sizebar);
        closeSizeBarButton = findViewById(R.id.img_sizebar_close);


        mainBackground.setBackgroundColor(backgroundColor);

        // Pen and eraser share one size, seeded from the DrawingView's current pen size; the int
        // cast drops any fraction.
        int curSize = (int) drawingView.getPenSize();
        drawingView.setEraserSize(curSize);
        sizeSeekBar.setProgress(curSize);


        closeSizeBarButton.setOnClickListener(this);

        closeColorBarButton.setOnClickListener(this);


        Helper.setupTouchDelegate(backgroundLayout, changeBackgroundButton);
        Helper.setupTouchDelegate(brushLayout, brushButton);
        Helper.setupTouchDelegate(clearAllLayout, clearButton);
        Helper.setupTouchDelegate(eraserLayout, eraserButton);
        Helper.setupTouchDelegate(resizerLayout, resizerButton);


        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int size, boolean fromUser) {
                // A size of 0 is raised to 1 and the method returns. setProgress(1) fires this
                // listener again with 1, and that second call applies the size.
                if (size == 0) {
                    seekBar.setProgress(1);
                    return;
                }

                drawingView.setEraserSize(size);
                drawingView.setPenSize(size);

                // A size change switches the DrawingView back to the tool the buttons show: the
                // eraser if its button is selected, otherwise the pen with penColor set again.
                if (eraserButton.isSelected()) {
                    drawingView.useEraser();

                } else {
                    drawingView.usePen();
                    drawingView.setPenColor(penColor);

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        colorSeekBar.setOnColorChangeListener((position, alphaPosition, color) -> {

            // selectedToolId comes from onClick. For the brush, the color also becomes the pen
            // color; for the background button, it repaints the frame behind the drawing. With 0
            // or any other id, the color is ignored.
            switch (selectedToolId) {
                case R.id.img_change_background:
                    findViewById(R.id.img_preview).setBackgroundColor(color);
                    mainBackground.setBackgroundColor(color);
                    backgroundColor = color;
                    break;
                case R.id.img_brush:
                    findViewById(R.id.img_preview).setBackgroundColor(color);
                    drawingView.setPenColor(color);
                    penColor = color;
                    break;
                default:
                    break;
            }

        });



        // The starting tool is the pen in black, which equals penColor's initial value.
        drawingView.usePen();
        drawingView.setPenColor(Color.BLACK);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    public void onClick(View view) {
        // This is stored before the switch, so the color bar listener also sees ids that no case
        // below handles, and ignores them.
        selectedToolId = view.getId();
        switch (view.getId()) {
            // The first brush tap only selects the brush. A tap while it is already selected opens
            // the color panel, seeded with penColor.
            case R.id.img_brush:

                drawingView.usePen();
                drawingView.setPenColor(penColor);
                colorSeekBar.setColor(penColor);
                // Deselecting the eraser keeps the size listener from switching back to the
                // eraser.
                if (eraserButton.isSelected()) {
                    eraserButton.setSelected(false);


                }
                if (brushButton.isSelected()) {
                    findViewById(R.id.img_preview).setBackgroundColor(penColor);
                    findViewById(R.id.linear_main_tool_container).setVisibility(View.GONE);
                    findViewById(R.id.linear_color_picker_panel).setVisibility(View.VISIBLE);
                } else {
                    resizerButton.setSelected(false);
                    changeBackgroundButton.setSelected(false);
                    clearButton.setSelected(false);
                    brushButton.setSelected(true);
                    eraserButton.setSelected(false);
                }

                break;
            // Unlike the brush, the background button opens the color panel on the first tap,
            // showing the current background color.
            case R.id.img_change_background:
                colorSeekBar.setColor(backgroundColor);
                findViewById(R.id.img_preview).setBackgroundColor(backgroundColor);
                findViewById(R.id.linear_main_tool_container).setVisibility(View.GONE);
                findViewById(R.id.linear_color_picker_panel).setVisibility(View.VISIBLE);

                resizerButton.setSelected(false);
                changeBackgroundButton.setSelected(true);
                clearButton.setSelected(false);
                brushButton.setSelected(false);
                eraserButton.setSelected(false);

                break;
            case R.id.img_clear:
                // Clearing deselects both brush and eraser, so a later size change puts the
                // DrawingView on the pen.
                drawingView.clear();

                resizerButton.setSelected(false);
                changeBackgroundButton.setSelected(false);
                clearButton.setSelected(true);
                brushButton.setSelected(false);
                eraserButton.setSelected(false);


                break;
            case R.id.img_eraser:

                // The eraser is activated on every tap, but unlike the brush, a second tap opens
                // no panel.
                drawingView.useEraser();

                if (brushButton.isSelected()) {
                    brushButton.setSelected(false);
                }

                if (eraserButton.isSelected()) {

                } else {
                    resizerButton.setSelected(false);
                    changeBackgroundButton.setSelected(false);
                    clearButton.setSelected(false);
                    brushButton.setSelected(false);
                    eraserButton.setSelected(true);
                }

                break;
            case R.id.img_resizer:
                findViewById(R.id.linear_main_tool_container).setVisibility(View.GONE);
                findViewById(R.id.linear_sizebar_panel_changer).setVisibility(View.VISIBLE);

                // The eraser keeps its selection, so the size bar goes on erasing with it.
                resizerButton.setSelected(true);
                changeBackgroundButton.setSelected(false);
                clearButton.setSelected(false);
                brushButton.setSelected(false);

                break;
            // Closing the size panel leaves selectedToolId at this close id, so color bar events
            // are ignored until a tool is tapped again.
            case R.id.linear_close_sizebar:
                findViewById(R.id.linear_main_tool_container).setVisibility(View.VISIBLE);
                findViewById(R.id.linear_sizebar_panel_changer).setVisibility(View.GONE);
                break;
            case R.id.linear_close_colorbar:
                findViewById(R.id.linear_main_tool_container).setVisibility(View.VISIBLE);
                findViewById(R.id.linear_color_picker_panel).setVisibility(View.GONE);

                // Reset to 0 so a color bar event after the panel is hidden changes neither the
                // pen nor the background.
                selectedToolId = 0;
                break;
            default:
                break;


        }

    }
}
