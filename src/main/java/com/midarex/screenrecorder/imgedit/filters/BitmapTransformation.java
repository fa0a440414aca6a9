/*
 * Base for Glide bitmap transformations. The final transform method checks the requested size,
 * replaces Target.SIZE_ORIGINAL with the bitmap's own size, and hands the pixel work to
 * applyTransform.
 */
package com.midarex.screenrecorder.imgedit.filters;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Util;

public abstract class BitmapTransformation implements Transformation<Bitmap> {
    @Override
    public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        if (!Util.isValidDimensions(outWidth, outHeight)) {
            throw new IllegalArgumentException("Cannot apply transformation on width: " + outWidth + " or height: " + outHeight + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        } else {
            BitmapPool pool = Glide.get(context).getBitmapPool();
            Bitmap toTransform = resource.get();
            // Integer.MIN_VALUE is Target.SIZE_ORIGINAL, so a 640 x 480 bitmap loaded at original
            // size is passed on as 640 x 480.
            int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
            int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;
            Bitmap transformed = this.applyTransform(context.getApplicationContext(), pool, toTransform, targetWidth, targetHeight);
            // A new bitmap is wrapped together with the pool so Glide can recycle it; if the input
            // bitmap comes back, the original resource is returned.
            return !toTransform.equals(transformed) ? BitmapResource.obtain(transformed, pool) : resource;
        }
    }

    /**
     * Subclasses receive the application context and may take a reusable bitmap from pool.
     */
    public abstract Bitmap applyTransform(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);
}
