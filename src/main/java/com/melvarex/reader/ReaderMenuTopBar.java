/*
 * Lays out the reader's top menu bar from children inflated out of XML, which onFinishInflate
 * looks up by id before any measure or layout pass uses them. The exit area sits at the left edge
 * with the previous-page button beside it. The toggle-single-page, chemin de fer and bookmarks
 * buttons are packed leftward from the right edge, and all icons are square and sized from the
 * bar's height. The previous-page button fades in and out, and previousPageImageViewRequestedShown
 * records the last requested state that both the setter and the animation end listeners read.
 */
package com.melvarex.reader;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.utils.Utils;

public class ReaderMenuTopBar extends ViewGroup {

    private LinearLayout exitReaderLinearLayout;

    /**
     * Last requested visibility of the previous-page button, not necessarily its current
     * visibility while a fade is running.
     */
    private boolean previousPageImageViewRequestedShown;

    /**
     * Package-private, so other classes in this package can reach these child views directly.
     */
    TextView homeTextView;
    ImageView exitReaderImageView;
    ImageView previousPageImageView;
    ImageView toggleSinglePageImageView;
    ImageView showCheminDeFerImageView;
    ImageView bookmarksImageView;

    /**
     * Child view fields stay null until onFinishInflate runs, so an instance built in code without
     * inflated children cannot be measured.
     */
    public ReaderMenuTopBar(Context context) {
        super(context);
    }

    public ReaderMenuTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderMenuTopBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        initViews();
    }

    private void initViews() {

        exitReaderLinearLayout = (LinearLayout) findViewById(R.id.exit_reader_layout);
        homeTextView = (TextView) findViewById(R.id.home_text_view);
        exitReaderImageView = (ImageView) findViewById(R.id.exit_reader_image_view);
        previousPageImageView = (ImageView) findViewById(R.id.previous_page_image_view);
        // Seeding the flag from the inflated visibility makes the first
        // setPreviousPageImageViewShown call animate only when it actually changes the state.
        previousPageImageViewRequestedShown = previousPageImageView.getVisibility() == VISIBLE;
        toggleSinglePageImageView = (ImageView) findViewById(R.id.toggle_singlepage_image_view);
        showCheminDeFerImageView = (ImageView) findViewById(R.id.show_chemin_de_fer_image_view);
        bookmarksImageView = (ImageView) findViewById(R.id.bookmarks_image_view);

    }

    /**
     * Switches without animation; GONE also makes onLayout skip this button and move the chemin de
     * fer and bookmarks buttons toward the right edge.
     */
    public void setToggleSinglePageImageViewShown(boolean toggleSinglePageImageViewShown) {
        if (toggleSinglePageImageViewShown) {
            toggleSinglePageImageView.setVisibility(VISIBLE);
        } else {
            toggleSinglePageImageView.setVisibility(GONE);
        }
    }

    /**
     * Animates only when the requested state differs from the last one requested, so repeated
     * calls do not restart the fade.
     */
    public void setPreviousPageImageViewShown(boolean previousPageImageViewShown) {
        if (previousPageImageViewShown) {
            if (!previousPageImageViewRequestedShown) {
                // The flag is updated before the fade starts so that an end listener from an
                // earlier, opposite fade sees the newest request and leaves the view alone.
                previousPageImageViewRequestedShown = true;
                showPreviousPageImageView();
            }
        } else {
            if (previousPageImageViewRequestedShown) {
                previousPageImageViewRequestedShown = false;
                hidePreviousPageImageView();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Buttons take 80 percent of the bar's height with integer division: a 50 px bar gives 40
        // px buttons, and a 55 px bar gives 44 px.
        int buttonHeight = screenViewHeight * 8 / 10;
        int buttonWidth = buttonHeight;

        // The exit area gets exactly the full bar height, and its width is left free so it sizes
        // to its content.
        exitReaderLinearLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(screenViewHeight, MeasureSpec.EXACTLY));
        // Width is fixed at buttonWidth, but the height spec is UNSPECIFIED, so buttonHeight acts
        // only as a hint and each icon may report its own height.
        exitReaderImageView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.UNSPECIFIED));
        toggleSinglePageImageView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.UNSPECIFIED));
        showCheminDeFerImageView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.UNSPECIFIED));
        bookmarksImageView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.UNSPECIFIED));
        previousPageImageView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;


        final int exitReaderLinearLayoutLeft = l;
        final int exitReaderLinearLayoutTop = t;
        final int exitReaderLinearLayoutRight = l + exitReaderLinearLayout.getMeasuredWidth();
        final int exitReaderLinearLayoutBottom = t + exitReaderLinearLayout.getMeasuredHeight();
        exitReaderLinearLayout.layout(exitReaderLinearLayoutLeft, exitReaderLinearLayoutTop, exitReaderLinearLayoutRight, exitReaderLinearLayoutBottom);

        // All icons share a top and bottom derived from the chemin de fer icon's measured height;
        // for example, a 50 px bar and a 40 px icon give a top of 5 and a bottom of 45.
        final int iconTop = (height - showCheminDeFerImageView.getMeasuredHeight()) / 2;
        final int iconBottom = iconTop + showCheminDeFerImageView.getMeasuredHeight();

        // Leaves a 10 dp gap after the exit area and uses the exit icon's measured width, which
        // equals buttonWidth because every button is measured with the same exact width.
        final int previousPageImageViewLeft = exitReaderLinearLayout.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        final int previousPageImageViewRight = previousPageImageViewLeft + exitReaderImageView.getMeasuredWidth();

        // The previous-page button gets this slot whatever its visibility, so fading it in never
        // shifts other children.
        previousPageImageView.layout(previousPageImageViewLeft, iconTop, previousPageImageViewRight, iconBottom);

        // Starts at r so that, when the toggle button is not visible, the chemin de fer button
        // moves to the right edge instead of leaving an empty slot.
        int toggleSinglePageImageViewLeft = r;
        if (toggleSinglePageImageView.getVisibility() == VISIBLE) {
            final int toggleSinglePageImageViewRight = r - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
            toggleSinglePageImageViewLeft = toggleSinglePageImageViewRight - toggleSinglePageImageView.getMeasuredWidth();

            toggleSinglePageImageView.layout(toggleSinglePageImageViewLeft, iconTop, toggleSinglePageImageViewRight, iconBottom);
        }

        // With r = 1000, 10 dp converting to 20 px, and 40 px buttons, the buttons land at toggle
        // 940 to 980, chemin de fer 880 to 920, and bookmarks 820 to 860; with the toggle gone,
        // chemin de fer takes 940 to 980 and bookmarks 880 to 920.
        final int showCheminDeFerImageViewRight = toggleSinglePageImageViewLeft - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        final int showCheminDeFerImageViewLeft = showCheminDeFerImageViewRight - showCheminDeFerImageView.getMeasuredWidth();

        showCheminDeFerImageView.layout(showCheminDeFerImageViewLeft, iconTop, showCheminDeFerImageViewRight, iconBottom);

        final int bookmarksImageViewRight = showCheminDeFerImageViewLeft - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        final int bookmarksImageViewLeft = bookmarksImageViewRight - bookmarksImageView.getMeasuredWidth();

        bookmarksImageView.layout(bookmarksImageViewLeft, iconTop, bookmarksImageViewRight, iconBottom);
    }

    private void showPreviousPageImageView() {
        // Resetting alpha to 0 makes every fade-in start from fully transparent, even if an
        // earlier fade-out stopped partway.
        previousPageImageView.setAlpha(0.0f);
        Utils.setViewHasTransientState(previousPageImageView);
        previousPageImageView.animate().setDuration(ReaderMenuView.ANIMATION_DURATION)
                .alpha(1.0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // VISIBLE and enabled are set only once the fade ends, and only if no hide
                        // was requested during the fade.
                        if (previousPageImageViewRequestedShown) {
                            previousPageImageView.setVisibility(VISIBLE);
                            previousPageImageView.setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

    }

    private void hidePreviousPageImageView() {
        // Disabled at once so the button cannot be tapped while it fades out; only the end of a
        // fade-in enables it again.
        previousPageImageView.setEnabled(false);
        Utils.setViewHasTransientState(previousPageImageView);
        previousPageImageView.animate().setDuration(ReaderMenuView.ANIMATION_DURATION)
                .alpha(0.0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removes the button from view only if no show was requested during the
                        // fade, so a quick hide-then-show does not leave it GONE.
                        if (!previousPageImageViewRequestedShown) {
                            previousPageImageView.setVisibility(GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

}
