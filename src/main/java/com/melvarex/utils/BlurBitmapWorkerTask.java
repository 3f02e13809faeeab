/*
 * Adds a scale and blur step after the parent task's decoding; the result reaches the view the
 * same way the parent's would.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melvarex.readerpdfproto.utils.BitmapWorkerTask;
import com.melvarex.widget.FastBlur;

/**
 * Decodes an image file off the UI thread as BitmapWorkerTask does, scales it down to the requested
 * size, blurs it and sets it on the ImageView if that view is still alive. A missing or
 * undecodable file leaves the view unchanged.
 */
public class BlurBitmapWorkerTask extends BitmapWorkerTask {

    /** Radius of the blur, in pixels of the scaled-down bitmap. */
    private static final int BLUR_RADIUS = 8;

    /**
     * The context is not kept; the bitmap goes straight to the ImageView.
     */
    public BlurBitmapWorkerTask(Context context, ImageView imageView, int width, int height) {
        super(imageView, width, height);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap decoded = super.doInBackground(params);
        if (decoded == null)
            return null;

        // Scaled to exactly reqWidth by reqHeight whatever the decoded aspect ratio, so the image
        // may be stretched.
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, reqWidth, reqHeight, true);
        // The comparison is true only when scaling produced a new bitmap, which happens when the
        // decoded size differs from the requested one.
        return FastBlur.doBlur(scaled, BLUR_RADIUS, scaled != decoded);
    }
}
