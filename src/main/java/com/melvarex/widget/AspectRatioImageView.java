/*
 * Sizes itself to the drawable's aspect ratio, fitted inside the space it is offered, and on draw
 * swaps in a scaled-down copy of any bitmap whose intrinsic width or height reaches the canvas's
 * maximum bitmap size. onMeasure stores the image's height-to-width ratio, and onDraw later uses
 * it to derive the scaled bitmap's second side, so drawing relies on a measure pass having run
 * with a drawable set. A flag allows one scaling until reinitialise() clears it, so a new
 * oversized image is scaled only if reinitialise() is called after the previous scaling.
 */
package com.melvarex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Intrinsic height divided by intrinsic width; written in onMeasure and read in onDraw.
     */
    private float imageSideRatio;
    private float viewSideRatio;
    private boolean bitmapIsAlreadyScaled;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears the once-only guard so the next draw at the size limit may scale again.
     */
    public void reinitialise() {
        bitmapIsAlreadyScaled = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int resultWidth = 0;
        int resultHeight = 0;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Example: a 400x800 drawable gives a ratio of 2.0, meaning twice as tall as wide.
            imageSideRatio = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
            viewSideRatio = (float) MeasureSpec.getSize(heightMeasureSpec) / (float) MeasureSpec.getSize(widthMeasureSpec);

            // A ratio at least the view's means the height binds. Example: a 1000x1000 spec (view
            // ratio 1.0) with an image ratio of 2.0 gives 1000 high by 500 wide; an image ratio of
            // 0.5 gives 1000 wide by 500 high.
            if (imageSideRatio >= viewSideRatio) {
                resultHeight = MeasureSpec.getSize(heightMeasureSpec);
                resultWidth = (int) (resultHeight / imageSideRatio);
            } else {
                resultWidth = MeasureSpec.getSize(widthMeasureSpec);
                resultHeight = (int) (resultWidth * imageSideRatio);
            }
        }
        // With no drawable, both sizes stay 0.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int maximumBitmapHeight = canvas.getMaximumBitmapHeight();
        int maximumBitmapWidth = canvas.getMaximumBitmapWidth();

        // The cast requires any drawable that is set to be a BitmapDrawable.
        BitmapDrawable drawable = ((BitmapDrawable) getDrawable());
        if (drawable == null) {
            super.onDraw(canvas);
        } else {
            Bitmap bitmap = drawable.getBitmap();
            // A recycled bitmap is not drawn at all, not even by the superclass.
            if (bitmap != null && bitmap.isRecycled()) {
                return;
            }

            int bitmapWidth;
            int bitmapHeight;

            // Width is checked before height. Example: a maximum of 4096 with a 5000x3000 image
            // (ratio 0.6) scales to 4096x2457.
            if (drawable.getIntrinsicWidth() >= maximumBitmapWidth) {
                bitmapWidth = maximumBitmapWidth;
                bitmapHeight = (int) (maximumBitmapWidth * imageSideRatio);
                scaleDownBitmapToMaximumSupported(bitmap, bitmapWidth, bitmapHeight);
            } else if (drawable.getIntrinsicHeight() >= maximumBitmapHeight) {
                bitmapHeight = maximumBitmapHeight;
                bitmapWidth = (int) (maximumBitmapHeight / imageSideRatio);
                scaleDownBitmapToMaximumSupported(bitmap, bitmapWidth, bitmapHeight);
            }
            super.onDraw(canvas);
        }
    }

    private void scaleDownBitmapToMaximumSupported(Bitmap bitmap, int bitmapWidth, int bitmapHeight) {
        // Scales only once until reinitialise(). setImageBitmap triggers another draw, in which the
        // scaled bitmap, at the limit, comes here again: without the flag each pass would rescale
        // and set it again.
        if (!bitmapIsAlreadyScaled) {
            // Passing false turns off bilinear filtering, so the scaled copy uses
            // nearest-neighbour sampling.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
            bitmapIsAlreadyScaled = true;
            setImageBitmap(bitmap);
        }
    }
}
