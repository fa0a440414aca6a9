/*
 * Blurs a bitmap by first drawing it downscaled by sampling and then running FastBlur with the
 * given radius. equals, hashCode and the disk cache key all depend on radius and sampling, so
 * Glide caches each setting separately.
 */
package com.midarex.screenrecorder.imgedit.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import jp.wasabeef.glide.transformations.internal.FastBlur;

import java.security.MessageDigest;

/**
 * Creates a blurred version of the image
 */
public class BlurTransformation extends BitmapTransformation {
    public static int DEFAULT_RADIUS = 25;
    public static int DEFAULT_SAMPLING = 1;

    public int radius;
    public int sampling;

    /**
     * Create a new BlurTransformation with default radius and sampling.
     */
    public BlurTransformation() {
        this(DEFAULT_RADIUS, DEFAULT_SAMPLING);
    }

    /**
     * Create a new BlurTransformation
     *
     * @param radius the radius of the blur
     */
    public BlurTransformation(int radius) {
        this(radius, DEFAULT_SAMPLING);
    }

    /**
     * Create a new BlurTransformation
     *
     * @param radius   the radius of the blur
     * @param sampling the sampling of the source
     */
    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public Bitmap applyTransform(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Integer division by sampling turns a 1000 x 801 image with sampling 4 into 250 x 200,
        // and a sampling of 0 throws ArithmeticException. The requested outWidth and outHeight are
        // not used.
        int scaledWidth = toTransform.getWidth() / sampling;
        int scaledHeight = toTransform.getHeight() / sampling;

        Bitmap bitmap = pool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampling makes the full source fit the smaller bitmap, and the
        // filter flag smooths the downscale.
        canvas.scale(1 / (float) sampling, 1 / (float) sampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(toTransform, 0, 0, paint);
        // The blurred result keeps the downscaled size; with the default sampling of 1 that equals
        // the source size.
        bitmap = FastBlur.blur(bitmap, radius, true);

        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BlurTransformation) {
            BlurTransformation other = (BlurTransformation) o;
            return other.radius == radius && other.sampling == sampling;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Radius 2 with sampling 1 adds 2 * 1000 + 1 * 10 = 2010 to the fixed string's hash.
        return "jp.wasabeef.glide.transformations.BlurTransformation.1".hashCode() + radius * 1000 + sampling * 10;
    }

    @Override
    public String toString() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key bytes are the fixed string followed by the radius and sampling digits, so radius
        // 25 with sampling 1 appends "251".
        messageDigest.update(("jp.wasabeef.glide.transformations.BlurTransformation.1" + radius + sampling).getBytes(Key.CHARSET));
    }
}
