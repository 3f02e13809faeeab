/*
 * A ProgressBar tinted with the app's primary colour that becomes indeterminate when progress is
 * set to 0 and determinate once progress is positive. Its drawing is clipped to the view's bounds
 * by a rounded-rectangle path with 1.5 px corners. The clip path and rectangle are created only in
 * onFinishInflate, so onDraw depends on the view having been inflated from a layout.
 */
package com.melvarex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.melvarex.iledelareunion.R;
import com.melvarex.utils.Utils;

public class IntermediateProgressBar extends android.widget.ProgressBar {
    private Path clipPath;
    private RectF rectF;


    public IntermediateProgressBar(Context context) {
        super(context);
    }

    public IntermediateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntermediateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onFinishInflate() {
        super.onFinishInflate();
        // From Lollipop on, a tint list is used; earlier releases get a colour filter on the
        // indeterminate drawable instead. Both use OVERLAY blending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.primary));
            setIndeterminateTintList(colorStateList);
            setIndeterminateTintMode(PorterDuff.Mode.OVERLAY);
        }else {
            getIndeterminateDrawable().setColorFilter(Utils.getColorWrapper(getContext(), R.color.primary), PorterDuff.Mode.OVERLAY);
        }
        // Software rendering for this view, so that canvas.clipPath in onDraw also works on
        // releases whose hardware renderer cannot clip to a path.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clipPath = new Path();
        rectF = new RectF();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Example: a determinate bar given 0 turns indeterminate, and an indeterminate bar given 5
        // turns determinate. A negative value changes neither mode.
        if (!isIndeterminate() && progress == 0) {
            setIndeterminate(true);
        } else if (isIndeterminate() && progress > 0) {
            setIndeterminate(false);
        }
        super.setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        rectF.left = 0;
        rectF.top = 0;
        rectF.right = getWidth();
        rectF.bottom = getHeight();
        // The rectangle is recomputed on every draw, so the clip follows size changes; corners use
        // a 1.5 px radius on both axes.
        clipPath.addRoundRect(rectF, 1.5f, 1.5f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
