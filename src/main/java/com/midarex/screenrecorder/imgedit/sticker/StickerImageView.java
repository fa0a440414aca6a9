/*
 * A sticker whose content is a single ImageView, created lazily by getMainView and scaled with
 * FIT_XY to fill the sticker bounds. The image setters and getImageBitmap all use that ImageView,
 * so they require getMainView to have run first. ownerId is a free string tag that is stored and
 * returned unchanged.
 */
package com.midarex.screenrecorder.imgedit.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class StickerImageView extends StickerView {
    public ImageView imageView;
    public String ownerId;


    public Bitmap getImageBitmap() {
        // Works only while the drawable is a BitmapDrawable, as set by setImageBitmap; other
        // drawables fail the cast.
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    @Override
    public View getMainView() {
        // Created once and reused, so every later call returns the same view.
        if (imageView == null) {
            imageView = new ImageView(getContext());
            // FIT_XY stretches the image to the sticker's size without keeping the aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        return imageView;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public StickerImageView(Context context) {
        super(context);
    }

    public StickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
