/*
 * Shows one issue's cover image with its title above and one or two action buttons below, and can
 * lay download progress or a waiting message over the cover. Callers fill it through
 * fillViewWithDataFromAdapter, then drive its state with the show, hide and set methods, which
 * only change visibility, text, background and progress. onMeasure sizes the cover from the screen
 * size and the heights of the title and buttons, and stores a margin that onLayout then uses to
 * stack title, cover and buttons centered vertically, with progress views and overlays placed over
 * the cover. Clicks on the cover and both buttons go through one debounced listener to a weakly
 * held callback.
 */
package com.melvarex.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;
import com.melvarex.widget.AspectRatioImageView;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class IssueViewXL extends ViewGroup {

    /**
     * Set only in initView from the default display, so they keep the size seen at inflation;
     * onMeasure uses the width for the cover and the height for the portrait cap.
     */
    private int screenHeight;
    private int screenWidth;

    /**
     * Half the title's measured height, set in onMeasure and reused by onLayout as the gap between
     * stacked views, so layout relies on a prior measure pass.
     */
    private int marginBetweenViews;
    /**
     * Height given to the cover in the last measure pass, after taking off the title, buttons and
     * margins and applying the portrait cap.
     */
    private int availableHeightForImageView;

    /**
     * Tags set on the three clickable views in initView; the shared listener parses the tag back
     * to an int to pick the callback method.
     */
    static final int IMAGE_VIEW_TAG = 1;
    static final int TOP_BUTTON_TAG = 2;
    static final int BOTTOM_BUTTON_TAG = 3;

    public IssueViewXLAdapter issueViewXLAdapter;

    private TextView coverTitleTextView;
    AspectRatioImageView issueImageView;
    TextView topButton;
    TextView bottomButton;
    private ProgressBar issuePrimaryProgressBar;
    private TextView issuePrimaryProgressTextView;
    private ProgressBar issueSecondaryProgressBar;
    private TextView issueSecondaryProgressTextView;
    private TextView waitingDownloadTextView;
    View downloadOverlay;

    /**
     * Held weakly so this view does not keep the callback alive; once it is collected, clicks are
     * dropped. setIssueViewXLCallback must run before the first click reaches the listener.
     */
    private WeakReference<IssueViewXLCallback> issueViewXLCallbackWeakReference;
    private LazyImageLoader lazyImageLoader;

    private DetailViewAnimationManager detailViewAnimationManager;

    /**
     * Receives clicks on the cover or either button, at most one per second across all three
     * because of the listener's debounce.
     */
    public interface IssueViewXLCallback {
        void onImageViewClicked();

        void onTopButtonClicked();

        void onBottomButtonClicked();
    }

    public enum ButtonColor {
        DEFAULT,
        GREY,
    }

    public IssueViewXL(Context context) {
        super(context);
    }

    /**
     * Only this constructor gets the shared image loader, creates the animation manager and
     * inflates the children; the other two leave those fields null. The click listener is already
     * set when initView runs, because field initializers execute before the constructor body.
     */
    public IssueViewXL(Context context, AttributeSet attrs) {
        super(context, attrs);
        lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getContext());
        detailViewAnimationManager = new DetailViewAnimationManager(getContext());
        initView();
    }

    public IssueViewXL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIssueViewXLCallback(IssueViewXLCallback issueViewXLCallback) {
        this.issueViewXLCallbackWeakReference = new WeakReference<>(issueViewXLCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Inflates the cover layout attached to this view, looks up each child and wires the clickable
     * ones to the shared listener with their tags. The context must be an Activity, since it is
     * cast to reach the window manager and read the display size.
     */
    private void initView() {

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.issue_detail_cover_layout, this, true);

        this.coverTitleTextView = (TextView) findViewById(R.id.cover_title_text_view);

        this.issueImageView = (AspectRatioImageView) findViewById(R.id.cover_image_view);
        this.issueImageView.setTag(IMAGE_VIEW_TAG);
        this.issueImageView.setOnClickListener(this.onClickListener);

        this.topButton = (TextView) findViewById(R.id.buy_item_button);
        this.topButton.setTag(TOP_BUTTON_TAG);
        this.topButton.setOnClickListener(this.onClickListener);

        this.bottomButton = (TextView) findViewById(R.id.preview_button);
        this.bottomButton.setTag(BOTTOM_BUTTON_TAG);
        this.bottomButton.setOnClickListener(this.onClickListener);

        this.issuePrimaryProgressTextView = (TextView) findViewById(R.id.issue_primary_progress_text_view);
        this.issuePrimaryProgressBar = (ProgressBar) findViewById(R.id.issue_primary_progressBar);

        this.issueSecondaryProgressTextView = (TextView) findViewById(R.id.issue_secondary_progress_text_view);
        this.issueSecondaryProgressBar = (ProgressBar) findViewById(R.id.issue_secondary_progressBar);

        this.waitingDownloadTextView = (TextView) findViewById(R.id.waiting_download_text_view);
        this.downloadOverlay = findViewById(R.id.download_overlay);

        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
    }

    /**
     * Keeps the adapter, sets the title text and resets the cover view before asking the shared
     * loader to fetch the cover from the adapter's URL and timestamp, with cover_placeholder as
     * the placeholder resource.
     */
    public void fillViewWithDataFromAdapter(IssueViewXLAdapter issueViewXLAdapter) {
        this.issueViewXLAdapter = issueViewXLAdapter;
        this.coverTitleTextView.setText(this.issueViewXLAdapter.issueDescription);
        this.issueImageView.reinitialise();
        this.lazyImageLoader.DisplayImage(this.issueViewXLAdapter.issueCoverURL, this.issueViewXLAdapter.issueCoverTimestamp, this.issueImageView, R.drawable.cover_placeholder, null, true);
    }

    public void showBottomButton() {
        this.bottomButton.setVisibility(VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, because onMeasure and onLayout check the bottom button's
     * visibility to hand its height and margin back to the cover.
     */
    public void hideBottomButton() {
        this.bottomButton.setVisibility(GONE);
    }

    public void setTopButtonText(String text) {
        this.topButton.setText(text);
    }

    public void setBottomButtonText(String text) {
        this.bottomButton.setText(text);
    }

    public void setTopButtonColor(ButtonColor buttonColor) {
        this.setButtonColor(this.topButton, buttonColor);
    }

    public void setBottomButtonColor(ButtonColor buttonColor) {
        this.setButtonColor(this.bottomButton, buttonColor);
    }

    /**
     * DEFAULT picks the primary-color selector; any other value, currently GREY, falls to the grey
     * selector.
     */
    private void setButtonColor(TextView button, ButtonColor buttonColor) {
        if (buttonColor == ButtonColor.DEFAULT)
            button.setBackgroundResource(R.drawable.rounded_corners_rectangle_primary_color_selector);
        else
            button.setBackgroundResource(R.drawable.rounded_corners_rectangle_grey_color_selector);
    }

    /**
     * Showing acts only when the primary text is not yet visible, so repeated calls during a
     * download do not reset progress to 0 or restart the slide animation. Showing also hides the
     * waiting message but keeps the overlay; hiding resets the animation and removes the overlay
     * too, including one left by the waiting state.
     */
    public void showIssuePrimaryProgressBar(boolean showProgressBar) {
        if (showProgressBar) {
            if (this.issuePrimaryProgressTextView.getVisibility() != VISIBLE) {
                this.issuePrimaryProgressTextView.setVisibility(VISIBLE);
                this.issuePrimaryProgressBar.setVisibility(VISIBLE);
                this.issuePrimaryProgressBar.setProgress(0);
                this.downloadOverlay.setVisibility(VISIBLE);
                this.detailViewAnimationManager.animateViewHorizontallyToDirection(this.issuePrimaryProgressTextView, 200.0f);
                this.detailViewAnimationManager.animateViewHorizontallyToDirection(this.issuePrimaryProgressBar, 200.0f);
                this.waitingDownloadTextView.setVisibility(GONE);
            }
        } else {
            this.detailViewAnimationManager.resetAnimation();
            this.issuePrimaryProgressTextView.setVisibility(GONE);
            this.issuePrimaryProgressBar.setVisibility(GONE);
            this.downloadOverlay.setVisibility(GONE);
        }
    }

    public void setIssuePrimaryProgressBarProgress(int progress) {
        this.issuePrimaryProgressBar.setProgress(progress);
        // The integer progress is inserted into the loading_issue string resource through
        // String.format.
        this.issuePrimaryProgressTextView.setText(String.format(getResources().getString(R.string.loading_issue), progress));
    }

    /**
     * Switches the primary bar to indeterminate and replaces the progress text with
     * installing_issue.
     */
    public void setIssuePrimaryProgressBarInInstallationMode() {
        this.issuePrimaryProgressBar.setIndeterminate(true);
        this.issuePrimaryProgressTextView.setText(getResources().getString(R.string.installing_issue));
    }

    // The secondary progress views are always hidden, whatever the argument.
    public void showIssueSecondaryProgressBar(boolean showProgressBar) {
        this.issueSecondaryProgressTextView.setVisibility(GONE);
        this.issueSecondaryProgressBar.setVisibility(GONE);
    }

    /**
     * Updates values only; visibility is left to showIssueSecondaryProgressBar.
     */
    public void setIssueSecondaryProgressBarProgress(int progress, String title) {
        this.issueSecondaryProgressBar.setProgress(progress);
        this.issueSecondaryProgressTextView.setText(title);
    }

    /**
     * Shows or hides the overlay and the waiting message together; the primary progress views are
     * left as they are.
     */
    public void setWaitingToDownloadOverlay(boolean status) {
        if (status) {
            this.downloadOverlay.setVisibility(VISIBLE);
            this.waitingDownloadTextView.setVisibility(VISIBLE);
        } else {
            this.downloadOverlay.setVisibility(GONE);
            this.waitingDownloadTextView.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The cover starts at 85% of the screen width; a 1080 px wide screen gives 918.
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int imageViewAvailableWidth = (int) (this.screenWidth * 0.85);

        // A first measure of the title and buttons is needed because their heights feed the margin
        // and the cover height below.
        this.measureViews(availableHeight, imageViewAvailableWidth);

        this.marginBetweenViews = this.coverTitleTextView.getMeasuredHeight() / 2;

        // Reserves the title, two buttons and five margins. With 1800 px available, a 60 px title
        // (margin 30) and 120 px buttons: 1800 - (60 + 240 + 150) = 1350 for the cover.
        this.availableHeightForImageView = availableHeight - (this.coverTitleTextView.getMeasuredHeight() + (this.topButton.getMeasuredHeight() * 2) + (marginBetweenViews * 5));

        // With the bottom button gone its height and one margin go back to the cover: 1350 + 150 =
        // 1500 in the example.
        if (this.bottomButton.getVisibility() != VISIBLE)
            this.availableHeightForImageView += this.topButton.getMeasuredHeight() + marginBetweenViews;

        // In portrait only, the cover height is capped at the screen height divided by
        // GOLDEN_RATIO; in landscape the reserved height stands.
        final int goldenRatioImageViewHeight = (int) (screenHeight / GenericConst.GOLDEN_RATIO);

        if (this.availableHeightForImageView > goldenRatioImageViewHeight) {
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                this.availableHeightForImageView = goldenRatioImageViewHeight;
        }

        // Compares the drawable's intrinsic size, so whatever drawable the cover holds at this
        // moment decides.
        final boolean isLandscape = this.issueImageView.getDrawable().getIntrinsicWidth() > this.issueImageView.getDrawable().getIntrinsicHeight();

        // A wider-than-tall image gets its width from the cover height divided by ISO_A4_RATIO
        // instead of the screen-based width.
        if (isLandscape)
            imageViewAvailableWidth = (int) (availableHeightForImageView / GenericConst.ISO_A4_RATIO);

        this.issueImageView.measure(MeasureSpec.makeMeasureSpec(imageViewAvailableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeightForImageView, MeasureSpec.EXACTLY));

        // The AspectRatioImageView may settle on a width other than the one requested; the title,
        // progress views and buttons are then measured again at the cover's width so they line up
        // with it.
        if ((imageViewAvailableWidth != this.issueImageView.getMeasuredWidth()) || isLandscape)
            this.measureViews(availableHeight, this.issueImageView.getMeasuredWidth());

        // The waiting message and overlay are sized exactly to the cover they sit on.
        if (this.waitingDownloadTextView.getVisibility() == VISIBLE)
            this.waitingDownloadTextView.measure(MeasureSpec.makeMeasureSpec(this.issueImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.issueImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        if (this.downloadOverlay.getVisibility() == VISIBLE)
            this.downloadOverlay.measure(MeasureSpec.makeMeasureSpec(this.issueImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.issueImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // Width follows the cover; the incoming height spec is passed through.
        this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(this.issueImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    /**
     * Title and buttons take the full given width, progress bars 80% of it at a fixed 3 dp height,
     * and progress texts are limited to that width. A gone bottom button is not measured and keeps
     * its old size.
     */
    private void measureViews(int totalAvailableHeight, int parentContainerMeasuredWidth) {

        this.coverTitleTextView.measure(MeasureSpec.makeMeasureSpec(parentContainerMeasuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        final int progressBarWidth = (int) (parentContainerMeasuredWidth * 0.8);

        this.issuePrimaryProgressTextView.measure(MeasureSpec.makeMeasureSpec(parentContainerMeasuredWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        this.issuePrimaryProgressBar.measure(MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));

        this.issueSecondaryProgressTextView.measure(MeasureSpec.makeMeasureSpec(parentContainerMeasuredWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        this.issueSecondaryProgressBar.measure(MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));

        final int buttonHeight = (int) getResources().getDimension(R.dimen.button_height);

        this.topButton.measure(MeasureSpec.makeMeasureSpec(parentContainerMeasuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

        if (this.bottomButton.getVisibility() == VISIBLE)
            this.bottomButton.measure(MeasureSpec.makeMeasureSpec(parentContainerMeasuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int height = b - t;

        // Stack height: title, cover, two buttons and three margins, less one button and margin
        // when the bottom one is gone. onMeasure reserved five margins, so when the cover takes
        // its full reserved height the two spare margins become equal padding above and below.
        int allVisibleViewsHeight = coverTitleTextView.getMeasuredHeight() + this.issueImageView.getMeasuredHeight() + (topButton.getMeasuredHeight() * 2) + (marginBetweenViews * 3);

        if (this.bottomButton.getVisibility() != VISIBLE)
            allVisibleViewsHeight -= this.topButton.getMeasuredHeight() + marginBetweenViews;

        final int imageViewLeft = 0;
        // Centers the stack vertically and puts the cover under the title and one margin. Example:
        // height 1800, title 60, cover 1350, buttons 120, margin 30 give a stack of 1740, an
        // offset of 30 and a cover top of 30 + 60 + 30 = 120.
        final int imageViewTop = ((height - allVisibleViewsHeight) / 2) + coverTitleTextView.getMeasuredHeight() + marginBetweenViews;
        final int imageViewRight = imageViewLeft + this.issueImageView.getMeasuredWidth();
        final int imageViewBottom = imageViewTop + this.issueImageView.getMeasuredHeight();

        this.issueImageView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        if (this.waitingDownloadTextView.getVisibility() == VISIBLE)
            this.waitingDownloadTextView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        if (this.downloadOverlay.getVisibility() == VISIBLE)
            this.downloadOverlay.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        int allProgressViewsHeight;

        // Height of the progress block, used to center it on the cover; with the secondary views
        // hidden it is the primary text, bar and one margin.
        if (this.issueSecondaryProgressTextView.getVisibility() == VISIBLE)
            allProgressViewsHeight = this.issuePrimaryProgressTextView.getMeasuredHeight() + this.issuePrimaryProgressBar.getMeasuredHeight() + this.issueSecondaryProgressTextView.getMeasuredHeight() + this.issueSecondaryProgressBar.getMeasuredHeight() + (marginBetweenViews * 3);
        else
            allProgressViewsHeight = this.issuePrimaryProgressTextView.getMeasuredHeight() + this.issuePrimaryProgressBar.getMeasuredHeight() + marginBetweenViews;

        if (this.issuePrimaryProgressTextView.getVisibility() == VISIBLE) {

            // Both primary views are centered horizontally on the cover, the bar one margin under
            // the text.
            final int progressTextLeft = this.issueImageView.getLeft() + (this.issueImageView.getMeasuredWidth() - this.issuePrimaryProgressTextView.getMeasuredWidth()) / 2;
            final int progressTextTop = this.issueImageView.getTop() + (this.issueImageView.getMeasuredHeight() - allProgressViewsHeight) / 2;
            final int progressTextRight = progressTextLeft + this.issuePrimaryProgressTextView.getMeasuredWidth();
            final int progressTextBottom = progressTextTop + this.issuePrimaryProgressTextView.getMeasuredHeight();

            this.issuePrimaryProgressTextView.layout(progressTextLeft, progressTextTop, progressTextRight, progressTextBottom);

            final int progressBarLeft = this.issueImageView.getLeft() + (this.issueImageView.getMeasuredWidth() - this.issuePrimaryProgressBar.getMeasuredWidth()) / 2;
            final int progressBarTop = this.issuePrimaryProgressTextView.getBottom() + marginBetweenViews;
            final int progressBarRight = progressBarLeft + this.issuePrimaryProgressBar.getMeasuredWidth();
            final int progressBarBottom = progressBarTop + this.issuePrimaryProgressBar.getMeasuredHeight();

            this.issuePrimaryProgressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
        }

        if (this.issueSecondaryProgressTextView.getVisibility() == VISIBLE) {

            final int progressTextLeft = this.issueImageView.getLeft() + (this.issueImageView.getMeasuredWidth() - this.issueSecondaryProgressTextView.getMeasuredWidth()) / 2;
            // The secondary text stacks one margin under the primary bar, reading that bar's
            // bounds from this same pass.
            final int progressTextTop = this.issuePrimaryProgressBar.getBottom() + marginBetweenViews;
            final int progressTextRight = progressTextLeft + this.issueSecondaryProgressTextView.getMeasuredWidth();
            final int progressTextBottom = progressTextTop + this.issueSecondaryProgressTextView.getMeasuredHeight();

            this.issueSecondaryProgressTextView.layout(progressTextLeft, progressTextTop, progressTextRight, progressTextBottom);

            final int progressBarLeft = this.issueImageView.getLeft() + (this.issueImageView.getMeasuredWidth() - this.issueSecondaryProgressBar.getMeasuredWidth()) / 2;
            final int progressBarTop = this.issueSecondaryProgressTextView.getBottom() + marginBetweenViews;
            final int progressBarRight = progressBarLeft + this.issueSecondaryProgressBar.getMeasuredWidth();
            final int progressBarBottom = progressBarTop + this.issueSecondaryProgressBar.getMeasuredHeight();

            this.issueSecondaryProgressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
        }

        // The title sits one margin above the cover and is positioned from the cover's bounds set
        // earlier in this pass, so the cover must be laid out first.
        final int coverTitleTextViewLeft = this.issueImageView.getLeft() + (this.issueImageView.getMeasuredWidth() - this.coverTitleTextView.getMeasuredWidth()) / 2;
        final int coverTitleTextViewTop = this.issueImageView.getTop() - (this.coverTitleTextView.getMeasuredHeight() + marginBetweenViews);
        final int coverTitleTextViewRight = coverTitleTextViewLeft + this.coverTitleTextView.getMeasuredWidth();
        final int coverTitleTextViewBottom = coverTitleTextViewTop + this.coverTitleTextView.getMeasuredHeight();

        this.coverTitleTextView.layout(coverTitleTextViewLeft, coverTitleTextViewTop, coverTitleTextViewRight, coverTitleTextViewBottom);

        // Buttons are left-aligned with the cover and were measured at its width in measureViews,
        // so they span it exactly.
        final int firstButtonLeft = this.issueImageView.getLeft();
        final int firstButtonTop = this.issueImageView.getBottom() + marginBetweenViews;
        final int firstButtonRight = firstButtonLeft + this.topButton.getMeasuredWidth();
        int firstButtonBottom = firstButtonTop + this.topButton.getMeasuredHeight();

        this.topButton.layout(firstButtonLeft, firstButtonTop, firstButtonRight, firstButtonBottom);

        if (this.bottomButton.getVisibility() == VISIBLE) {

            final int secondButtonLeft = this.issueImageView.getLeft();
            final int secondButtonTop = firstButtonBottom + marginBetweenViews;
            final int secondButtonRight = secondButtonLeft + this.bottomButton.getMeasuredWidth();
            final int secondButtonBottom = secondButtonTop + this.bottomButton.getMeasuredHeight();

            this.bottomButton.layout(secondButtonLeft, secondButtonTop, secondButtonRight, secondButtonBottom);
        }
    }

    /**
     * One listener instance serves all three views, so the one-second window and lastClickTime are
     * shared: tapping the cover and then a button within a second drops the second tap.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {

            // Ignore clicks that come less than a second after the previous one
            if ((SystemClock.elapsedRealtime() - lastClickTime) >= 1000) {
                // The timestamp is updated before the callback check, so a click that finds no
                // callback still starts a new window.
                lastClickTime = SystemClock.elapsedRealtime();

                if (IssueViewXL.this.issueViewXLCallbackWeakReference.get() != null) {
                    // Tags are the boxed Integers set in initView; converting through toString and
                    // parseInt yields the constants back.
                    int viewTag = Integer.parseInt(v.getTag().toString());

                    switch (viewTag) {
                        case IMAGE_VIEW_TAG:
                            IssueViewXL.this.issueViewXLCallbackWeakReference.get().onImageViewClicked();
                            break;
                        case TOP_BUTTON_TAG:
                            IssueViewXL.this.issueViewXLCallbackWeakReference.get().onTopButtonClicked();
                            break;
                        case BOTTOM_BUTTON_TAG:
                            IssueViewXL.this.issueViewXLCallbackWeakReference.get().onBottomButtonClicked();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Plain holder for the title, cover URL and cover timestamp read by
     * fillViewWithDataFromAdapter. As a non-static inner class it can only be created through an
     * IssueViewXL instance.
     */
    public class IssueViewXLAdapter {
        public String issueDescription;
        public String issueCoverURL;
        public long   issueCoverTimestamp;
    }
}
