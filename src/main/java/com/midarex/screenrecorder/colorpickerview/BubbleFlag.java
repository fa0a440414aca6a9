/*
 * Extends the skydoves FlagView; the superclass inflates the layout passed in, which must contain
 * both views that the constructor looks up.
 */
package com.midarex.screenrecorder.colorpickerview;

import android.content.Context;
import android.widget.TextView;

import com.gujjuscreenrecorder.R;
import com.skydoves.colorpickerview.AlphaTileView;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.flag.FlagView;

/**
 * The bubble over the colour picker's selector: shows the chosen colour and its hex code.
 */
public class BubbleFlag extends FlagView {
    private final TextView colorCode;
    private final AlphaTileView colorTile;

    public BubbleFlag(Context context, int layout) {
        super(context, layout);
        colorCode = findViewById(R.id.flag_color_code);
        colorTile = findViewById(R.id.flag_color_layout);
    }

    /**
     * The picker calls onRefresh each time the selection moves, so the text and the tile follow
     * the selector; the tile is painted with the envelope's full colour value.
     */
    @Override
    public void onRefresh(ColorEnvelope colorEnvelope) {
        colorCode.setText("#" + colorEnvelope.getHexCode());
        colorTile.setPaintColor(colorEnvelope.getColor());
    }
}
