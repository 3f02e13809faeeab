/*
 * Hosts a horizontal strip of page previews above a seek bar and a cover thumbnail, and keeps the
 * strip and the bar in step in both directions. Scrolling the strip moves the bar's progress, and
 * dragging the bar scrolls the strip to a matching item. The isUserMovingSeekBar flag is set and
 * cleared by the bar's touch callbacks, and it is the shared state that stops each listener from
 * feeding back into the other. Child views are found, and the list is built, in onFinishInflate,
 * so the inflated layout must supply the container, seek bar and cover image ids before measuring
 * or layout runs.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.melvarex.iledelareunion.R;
import com.melvarex.readerpdfproto.utils.ThumbnailManager;
import com.melvarex.utils.Utils;
import com.melvarex.widget.CustomRecyclerView;

public class CheminDeFerView extends ViewGroup {

    /**
     * The preview list is built in code in initViews and added to the frame container, so it
     * exists only after inflation has finished.
     */
    public CustomRecyclerView recycledView;

    private FrameLayout container;
    /**
     * This horizontal layout manager scrolls the list to positions, and it maps adapter positions
     * to child indexes in getPDFPreviewViewAtIndex.
     */
    public LinearLayoutManager listLayoutManager;

    public ImageView coverThumbImageView;
    private SeekBar seekBar;

    /**
     * This is the seek bar's range, 0 to 100, and centerCheminDeFerAtPosition uses it to turn an
     * item position into progress.
     */
    private static int SEEK_BAR_MAX = 100;
    /**
     * When true, onLayout mirrors the bottom row: the cover thumbnail goes to the right edge and
     * the seek bar sits to its left.
     */
    private boolean seekBarInverted;

    /**
     * This is true between the seek bar's start and stop touch callbacks. While it is set, scroll
     * events leave the bar alone and progress changes drive scrolling, so the two listeners never
     * drive each other.
     */
    private boolean isUserMovingSeekBar;

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            if (!isUserMovingSeekBar) {

                // Progress is the share of the scrollable range already passed, which is the
                // offset divided by content width minus visible width. For example, a 2000 px
                // content, a 500 px view and a 750 px offset give 750 / 1500 = 0.5, so progress is
                // 50 of 100.
                float contentWidth = ((CustomRecyclerView) recyclerView).getContentWidth();
                float leftScrollAmount = ((CustomRecyclerView) recyclerView).getHorizontalOffset();
                float recycledViewWith = recyclerView.getWidth();

                float percentValue = leftScrollAmount / (contentWidth - recycledViewWith);
                seekBar.setProgress((int) (seekBar.getMax() * percentValue));
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only user drags scroll the list. Progress set by code, from onScrolled or
            // centerCheminDeFerAtPosition, is ignored here so it does not scroll the list a second
            // time.
            if (isUserMovingSeekBar) {

                float contentWidth = recycledView.getContentWidth();
                float recycledViewWith = recycledView.getWidth();

                // This estimates how many items fit on one screen, less one, and it assumes every
                // item takes an equal share of the content width. For example, a 500 px view, 2000
                // px of content and 20 items give 0.25 * 20 - 1 = 4.
                int previewNumberVisibleWithOneScreen = (int) (recycledViewWith / contentWidth * recycledView.getAdapter().getItemCount() - 1);

                float percentValue = progress / (float) seekBar.getMax();
                // Progress is mapped onto the range of first-visible positions, so full progress
                // leaves the last screenful in view. Continuing the example, 20 - 4 = 16, so
                // progress 100 scrolls to position 16 and progress 50 scrolls to position 8.
                int positionToScrollTo = (int) (percentValue * (recycledView.getAdapter().getItemCount() - previewNumberVisibleWithOneScreen));
                // An offset of 0 puts the target item flush with the list's left edge.
                listLayoutManager.scrollToPositionWithOffset(positionToScrollTo, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isUserMovingSeekBar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isUserMovingSeekBar = false;
        }
    };

    public CheminDeFerView(Context context) {
        super(context);
    }

    public CheminDeFerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheminDeFerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation, so setup runs here rather than in the
        // constructors.
        initViews();
    }

    private void initViews() {
        // Marking the view clickable makes it consume touch events that land on it, including
        // touches on its empty areas.
        setClickable(true);
        container = (FrameLayout) findViewById(R.id.recycler_view_container);
        // The recycler view is created in code and placed inside the layout's frame container. Its
        // layout manager must be set before it can lay out any items.
        recycledView = new CustomRecyclerView(getContext());
        listLayoutManager = new LinearLayoutManager(getContext());
        listLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycledView.setLayoutManager(listLayoutManager);
        container.addView(recycledView);

        seekBar = (SeekBar) findViewById(R.id.pages_seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        configureSeekBar();

        coverThumbImageView = (ImageView) findViewById(R.id.cover_thumb_image_view);
        coverThumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // onScrolled writes to seekBar, so it relies on seekBar having been found earlier in this
        // method.
        recycledView.addOnScrollListener(onScrollListener);
    }

    private void configureSeekBar() {

        // The thumb resource is scaled into a 35 dp square bitmap, which matches the 35 dp height
        // that onMeasure gives the seek bar.
        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.reader_menu_seekbar_thumb);
        Bitmap destBmp = Bitmap.createBitmap(Utils.convertDpIntoItsEquivalentPx(getContext(), 35), Utils.convertDpIntoItsEquivalentPx(getContext(), 35), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(destBmp);
        canvas.drawBitmap(srcBmp, new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight()), new Rect(0, 0, destBmp.getWidth(), destBmp.getHeight()), null);
        Drawable thumbDrawable = new BitmapDrawable(getResources(), destBmp);
        seekBar.setThumb(thumbDrawable);
        seekBar.incrementProgressBy(1);
        seekBar.setMax(SEEK_BAR_MAX);
    }

    /**
     * The adapter position is turned into a child index by subtracting the first visible position,
     * because only laid-out items are children. For example, if item 12 is first visible, index 14
     * gives child 2. An index outside the attached children makes getChildAt return null.
     */
    protected PDFPreviewView getPDFPreviewViewAtIndex(int index) {
        return (PDFPreviewView) recycledView.getChildAt(index - listLayoutManager.findFirstVisibleItemPosition());
    }

    protected void setSeekBarInverted(boolean seekBarInverted) {
        this.seekBarInverted = seekBarInverted;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the sizes its parent offers. The list container gets the full width and
        // three quarters of the height. The cover image gets a fixed 40 by 60 dp. The seek bar
        // gets the width left after two cover widths, with a fixed 35 dp height.
        int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        container.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (screenViewHeight * 0.75f), MeasureSpec.EXACTLY));

        coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 40), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 60), MeasureSpec.EXACTLY));

        // For example, a width of 1080 px and a 40 dp cover at density 3 (120 px) give a seek bar
        // 1080 - 240 = 840 px wide.
        int seekBarWidth = screenViewWidth - (2 * coverThumbImageView.getMeasuredWidth());
        seekBar.measure(MeasureSpec.makeMeasureSpec(seekBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 35), MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeigth = bottom - top;

        int containerLeft = 0;
        int containerTop = 0;
        int containerRight = viewWidth;
        int containerBottom = containerTop + recycledView.getMeasuredHeight();
        container.layout(containerLeft, containerTop, containerRight, containerBottom);

        // By default the cover image sits 10 dp in from the left and bottom edges, and the seek
        // bar starts 10 dp to its right.
        int coverThumbImageViewLeft = left + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        int coverThumbImageViewRight = coverThumbImageViewLeft + coverThumbImageView.getMeasuredWidth();
        int coverThumbImageViewBottom = viewHeigth - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        int coverThumbImageViewTop = coverThumbImageViewBottom - coverThumbImageView.getMeasuredHeight();

        // In inverted mode the cover image moves so that it ends 10 dp in from the right edge.
        if (seekBarInverted) {
            coverThumbImageViewRight = right - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
            coverThumbImageViewLeft = coverThumbImageViewRight - coverThumbImageView.getMeasuredWidth();
        }

        coverThumbImageView.layout(coverThumbImageViewLeft, coverThumbImageViewTop, coverThumbImageViewRight, coverThumbImageViewBottom);

        int seekBarLeft = coverThumbImageView.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        int seekBarRight = seekBarLeft + seekBar.getMeasuredWidth();
        // Seek bar is vertically centered on the cover thumbnail
        int seekBarBottom = coverThumbImageView.getTop() + (coverThumbImageView.getMeasuredHeight() / 2) + (seekBar.getMeasuredHeight() / 2);
        int seekBarTop = seekBarBottom - seekBar.getMeasuredHeight();

        // In inverted mode the seek bar ends 10 dp to the left of the cover image instead of
        // starting after it.
        if (seekBarInverted) {
            seekBarRight = coverThumbImageView.getLeft() - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
            seekBarLeft = seekBarRight - seekBar.getMeasuredWidth();
        }

        seekBar.layout(seekBarLeft, seekBarTop, seekBarRight, seekBarBottom);
    }

    /**
     * This scrolls so that the item's left edge sits offsetFactor of the list width from the left.
     * For example, a factor of 0.5 on a 1000 px list gives an offset of 500 px, which puts the
     * item's edge at the middle.
     */
    void centerCheminDeFerAtPosition(int position, float offsetFactor) {
        int offset = (int) (recycledView.getWidth() * offsetFactor);
        listLayoutManager.scrollToPositionWithOffset(position, offset);

        // The multiplication comes first so that integer division does not truncate the result to
        // zero: position 30 of 60 gives 100 * 30 / 60 = 50. The division by the item count needs
        // an adapter with at least one item. onProgressChanged ignores this update because it does
        // not come from a drag.
        int progress = (SEEK_BAR_MAX * position) / recycledView.getAdapter().getItemCount();
        seekBar.setProgress(progress);
    }

    /**
     * The path and the cover image view are handed to the ThumbnailManager singleton, which puts
     * the thumbnail into that view.
     */
    void setcoverThumbFilePath(String path) {
        ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(path, coverThumbImageView);
    }
}
