/*
 * Hosts a GLSurfaceView inside a FrameLayout and binds it to a GPUImage instance, which draws a
 * bitmap, Uri or file through the current filter onto that surface. Most public methods forward to
 * gpuImage, and the filter and rotation setters also request a redraw. Two pieces of state control
 * sizing: ratio constrains this view's measured size, and size pins the inner surface to exact
 * pixels. Both constructors run initView first, so the surface and gpuImage exist before any
 * setter is called.
 */
package com.midarex.screenrecorder.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageView extends FrameLayout {
    public GLSurfaceView glSurfaceView;
    public GPUImageFilter filter;
    public GPUImage gpuImage;
    /**
     * Width divided by height. 0 means no aspect constraint, and onMeasure then defers to
     * FrameLayout.
     */
    public float ratio = 0.0f;
    /**
     * When non-null, the inner surface measures to exactly these pixels, whatever this view was
     * offered. It is read on every measure pass.
     */
    public Size size = null;

    public GPUImageView(Context context) {
        super(context);
        initView(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * The surface must be created and added before setGLSurfaceView binds it to the GPUImage
     * renderer. It is this layout's only child.
     */
    public final void initView(Context context, AttributeSet attributeSet) {
        this.glSurfaceView = new GPUImageGLSurfaceView(context, attributeSet);
        addView(glSurfaceView);
        this.gpuImage = new GPUImage(getContext());
        this.gpuImage.setGLSurfaceView(this.glSurfaceView);
    }

    public GPUImageFilter getFilter() {
        return this.filter;
    }

    public GPUImage getGPUImage() {
        return this.gpuImage;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the largest box of the given ratio inside the offered size and forces both sides
        // EXACTLY. For example, 1080x1920 with ratio 1.0 gives 1080/1 = 1080 < 1920, so the height
        // becomes 1080. With ratio 0.5, 1080/0.5 = 2160 is not < 1920, so the width becomes
        // round(1920*0.5) = 960.
        if (this.ratio != 0.0f) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (((float) width) / this.ratio < ((float) height)) {
                height = Math.round(((float) width) / this.ratio);
            } else {
                width = Math.round(((float) height) * this.ratio);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        this.gpuImage.setFilter(this.filter);
        // Without this the surface keeps showing the previous frame until something else triggers
        // a render.
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        this.gpuImage.setImage(bitmap);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        // The relayout is requested on the inner surface, and the current image is deleted from
        // gpuImage, so callers must set an image again after changing the ratio.
        this.glSurfaceView.requestLayout();
        this.gpuImage.deleteImage();
    }

    public void setRotation(Rotation rotation) {
        // Maps by constant name onto the library's Rotation. The names must match exactly, or
        // valueOf throws IllegalArgumentException.
        this.gpuImage.setRotation(jp.co.cyberagent.android.gpuimage.util.Rotation.valueOf(rotation.name()));
        requestRender();
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        // Unlike setFilter and setRotation, this does not request a render itself.
        this.gpuImage.setScaleType(scaleType);
    }

    public void requestRender() {
        this.glSurfaceView.requestRender();
    }

    public void setImage(Uri uri) {
        this.gpuImage.setImage(uri);
    }

    public void setImage(File file) {
        this.gpuImage.setImage(file);
    }

    /**
     * Reads the outer view's size field so a caller can force the GL surface to a fixed resolution
     * independent of the container.
     */
    private class GPUImageGLSurfaceView extends GLSurfaceView {
        public GPUImageGLSurfaceView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (GPUImageView.this.size != null) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(GPUImageView.this.size.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(GPUImageView.this.size.height, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Plain width/height holder. Fields are read directly by the surface's onMeasure.
     */
    public static class Size {
        public int width;
        public int height;
    }

}
