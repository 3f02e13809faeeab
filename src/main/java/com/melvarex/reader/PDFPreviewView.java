/*
 * Lays out one page preview item: a selection bar, the page image, a loading spinner centred on
 * the image and the page number below it. The item's size comes from the parent height passed in
 * by the adapter, not from the measure specs. The image is placed left, right or centred according
 * to the alignment the adapter picks after a thumbnail loads. The image view's drawable also
 * records the pending load: getThumbWorkerTask reads the task back out of an AsyncDrawable and
 * returns null once a plain bitmap has replaced it.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

public class PDFPreviewView extends ViewGroup {

    /**
     * This is the height of the list the item sits in, and it must be set before measuring because
     * onMeasure sizes the item from it alone.
     */
    private int parentHeight;
    /**
     * The alignment starts as CENTER after inflation. A reused item keeps its previous alignment
     * until a new thumbnail finishes loading.
     */
    private ThumbnailAlignment thumbnailAlignment;

    public enum ThumbnailAlignment {
        TO_LEFT, TO_RIGHT, CENTER
    }

    private ImageView imageView;
    private TextView pageNumber;
    private ProgressBar thumbLoader;
    private View selectionIndicatorView;

    /**
     * This is the item's height-to-width ratio, so the width is the parent height divided by 1.75.
     */
    private static final float VIEW_RATIO = 1.75f;

    public PDFPreviewView(Context context) {
        super(context);
    }

    public PDFPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectionIndicatorView = findViewById(R.id.selection_indicator_view);
        imageView = (ImageView) findViewById(R.id.preview_image_view);
        pageNumber = (TextView) findViewById(R.id.preview_page_number);
        thumbLoader = (ProgressBar) findViewById(R.id.thumbLoader);

        thumbnailAlignment = ThumbnailAlignment.CENTER;
    }

    public void setParentHeight(int height) {
        parentHeight = height;
    }

    public void setThumbnailAlignment(ThumbnailAlignment thumbnailAlignment) {
        this.thumbnailAlignment = thumbnailAlignment;
    }

    public void setPositionText(int position) {
        this.pageNumber.setText(String.valueOf(position));
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public void setPreviewSelected(boolean previewSelected) {
        if (previewSelected) {
            selectionIndicatorView.setVisibility(VISIBLE);
        } else {
            selectionIndicatorView.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a parent height of 700 px gives an item 400 px wide and an image 380 px
        // wide (95%), and the image height is 380 times ISO_A4_RATIO.
        int viewWidth = (int) (parentHeight / VIEW_RATIO);
        int viewHeight = parentHeight;

        int previewImageViewWidth = (int) (viewWidth * 0.95);
        int previewImageViewHeight = (int) (previewImageViewWidth * GenericConst.ISO_A4_RATIO);

        selectionIndicatorView.measure(MeasureSpec.makeMeasureSpec(previewImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));

        imageView.measure(MeasureSpec.makeMeasureSpec(previewImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(previewImageViewHeight, MeasureSpec.EXACTLY));

        // The page number is measured without limits, so it takes the size of its text.
        pageNumber.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        thumbLoader.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 22), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 22), MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeigth = bottom - top;

        // The image is centred by default. TO_LEFT and TO_RIGHT push it against one edge so that
        // the images of two neighbouring items meet. For example, a 400 px item with a 380 px
        // image puts the image's left edge at 10 when centred, 0 for TO_LEFT and 20 for TO_RIGHT.
        int imageViewLeft = (viewWidth - imageView.getMeasuredWidth()) / 2;

        switch (thumbnailAlignment) {
            case CENTER:
                break;
            case TO_LEFT:
                imageViewLeft = 0;
                break;
            case TO_RIGHT:
                imageViewLeft = viewWidth - imageView.getMeasuredWidth();
                break;
            default:
                break;
        }

        int imageViewRight = imageViewLeft + imageView.getMeasuredWidth();


        int selectionIndicatorViewLeft = imageViewLeft;
        // The selection bar starts a twentieth of the height below the top, and the image starts
        // another twentieth below the bar's bottom. For example, at a height of 700 px the bar top
        // is at 35 px and the image starts 35 px below the bar.
        int selectionIndicatorViewTop = (viewHeigth * 1) / 20;
        int selectionIndicatorViewRight = imageViewRight;
        int selectionIndicatorViewBottom = selectionIndicatorViewTop + selectionIndicatorView.getMeasuredHeight();
        selectionIndicatorView.layout(selectionIndicatorViewLeft, selectionIndicatorViewTop, selectionIndicatorViewRight, selectionIndicatorViewBottom);

        // This reads the selection bar's laid-out bottom, so the bar must be laid out first.
        int imageViewTop = (selectionIndicatorView.getBottom() + (viewHeigth * 1) / 20);
        int imageViewBottom = imageViewTop + imageView.getMeasuredHeight();

        imageView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        // The spinner is centred on the image's measured box.
        int thumbLoaderLeft = imageViewLeft + imageView.getMeasuredWidth() / 2 - thumbLoader.getMeasuredWidth() / 2;
        int thumbLoaderTop = imageViewTop + imageView.getMeasuredHeight() / 2 - thumbLoader.getMeasuredHeight() / 2;
        int thumbLoaderRight = thumbLoaderLeft + thumbLoader.getMeasuredWidth();
        int thumbLoaderBottom = thumbLoaderTop + thumbLoader.getMeasuredHeight();
        thumbLoader.layout(thumbLoaderLeft, thumbLoaderTop, thumbLoaderRight, thumbLoaderBottom);

        // The number is centred under the image, 10 dp below its bottom. It reads imageView's
        // laid-out bounds, so the image must be laid out before it.
        int pageNumberLeft = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumber.getMeasuredWidth()) / 2;
        int pageNumberTop = imageView.getBottom() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        int pageNumberRight = pageNumberLeft + pageNumber.getMeasuredWidth();
        int pageNumberBottom = pageNumberTop + pageNumber.getMeasuredHeight();
        pageNumber.layout(pageNumberLeft, pageNumberTop, pageNumberRight, pageNumberBottom);
    }

    public void hideLoader() {
        // The adapter calls this once it has drawn the loaded thumbnail.
        thumbLoader.setVisibility(GONE);
    }

    /**
     * This returns the task only while the placeholder AsyncDrawable is showing. After a load
     * completes, the drawable is a plain bitmap, so the result is null and cancelPotentialWork
     * allows a new load.
     */
    public PDFPreviewPagerAdapter.ThumbWorkerTask getThumbWorkerTask() {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();

            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getThumbWorkerTask();
            }
        }
        return null;
    }

    /**
     * The holder casts its item view to PDFPreviewView, so every item must be inflated as this
     * class.
     */
    public static class PDFPreviewViewHolder extends RecyclerView.ViewHolder {

        private PDFPreviewView pdfPreviewView;

        public PDFPreviewViewHolder(View itemView) {
            super(itemView);
            pdfPreviewView = (PDFPreviewView) itemView;
        }

        public PDFPreviewView getPDFPreviewView() {
            return pdfPreviewView;
        }
    }
}
