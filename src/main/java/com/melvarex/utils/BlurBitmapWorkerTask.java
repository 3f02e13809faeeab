package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melvarex.widget.FastBlur;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Decodes an image file off the UI thread, scales it down to the requested size, blurs it and sets
 * it on the ImageView if that view is still alive. A missing or undecodable file leaves the view
 * unchanged.
 */
public class BlurBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    /** Radius of the blur, in pixels of the scaled-down bitmap. */
    private static final int BLUR_RADIUS = 8;

    private final WeakReference<ImageView> imageViewReference;
    private int width;
    private int height;

    /**
     * The context is not kept; the bitmap goes straight to the ImageView.
     */
    public BlurBitmapWorkerTask(Context context, ImageView imageView, int width, int height) {
        imageViewReference = new WeakReference<>(imageView);
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (params.length == 0 || params[0] == null || !new File(params[0]).isFile())
            return null;

        // Subsample while decoding so a large photo is never held at full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(params[0], options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        Bitmap decoded = BitmapFactory.decodeFile(params[0], options);
        if (decoded == null)
            return null;

        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        return FastBlur.doBlur(scaled, BLUR_RADIUS, scaled != decoded);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        if (bitmap != null && imageView != null && !isCancelled())
            imageView.setImageBitmap(bitmap);
    }
}
