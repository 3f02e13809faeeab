/*
 * Builds the header shown above the issue list in one of three arrangements: a single large cover,
 * a tablet grid of three or four columns depending on orientation, or a two-column grid otherwise.
 * After inflation, initView collects the covers in data order into issueViewsArray and the parts
 * to animate into animatedViewsArray, hides those parts and starts a timer that reveals them one
 * at a time. In large-cover mode onMeasure and onLayout size and center that cover from the screen
 * size captured in initView, while the grids use the normal LinearLayout measuring.
 * fillViewWithData later binds issueViewAdapters to the covers by index and attaches the click
 * listener.
 */
package com.melvarex.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ContentsListViewHeader extends LinearLayout {

    /**
     * Covers in the order their data is bound: across the columns first, then down, so index 1 is
     * the top cover of the second column.
     */
    public ArrayList<IssueViewCover> issueViewsArray;
    /**
     * Data for the covers, matched to issueViewsArray by index; it must hold at least as many
     * entries when fillViewWithData runs.
     */
    public ArrayList<IssueViewCover.IssueViewAdapter> issueViewAdapters;

    private LazyImageLoader lazyImageLoader;

    private View.OnClickListener onIssueClickListener;

    /**
     * Screen size in pixels read once in initView; used only to size the large cover.
     */
    private int screenWidth, screenHeight;

    /**
     * Read from the styled attributes in the two-argument constructor; with the one-argument
     * constructor it stays false and a grid is used.
     */
    private boolean showALaUneHeader;
    // Reveals the animated views one after another, then stops the timer
    private TimerTask animationTimerTask = new TimerTask() {
        // Index of the next view to reveal; read and changed only inside the posted runnable on
        // the UI thread.
        private int counter;

        @Override
        public void run() {
            // The timer runs on its own thread, which must not touch views, so each tick posts its
            // work to the view's UI thread.
            post( new Runnable() {
                @Override
                public void run() {
                    // With three tablet columns they appear at about 0, 300 and 600 ms, and the
                    // fourth tick cancels the timer.
                    if (counter >= animatedViewsArray.size()) {
                        timer.cancel();
                    } else {
                        animateCoverView( animatedViewsArray.get( counter ) );
                        counter++;
                    }
                }
            } );
        }
    };
    /**
     * Created and started in initView; the task is a single field instance and a TimerTask can be
     * scheduled only once, so initView must run only once per header.
     */
    private Timer timer;
    /**
     * Views revealed by the timer: the large cover itself, or whole columns in the grids.
     */
    private ArrayList<View> animatedViewsArray;

    public ContentsListViewHeader(Context context) {
        super( context );
    }

    public ContentsListViewHeader(Context context, AttributeSet attrs) {
        super( context, attrs );
        TypedArray styledAttributes = getContext().obtainStyledAttributes( attrs,
                R.styleable.IssueStylable );
        showALaUneHeader = styledAttributes.getBoolean( styledAttributes.getIndex( 0 ), false );

        // The typed array is returned once the flag has been read.
        styledAttributes.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation, so the lookups in initView cannot run from a
        // constructor.
        initView();
    }

    private void initView() {

        animatedViewsArray = new ArrayList<View>();
        issueViewsArray = new ArrayList<IssueViewCover>();
        issueViewAdapters = new ArrayList<IssueViewCover.IssueViewAdapter>();

        // The single large cover gets order tag 0.
        if (showALaUneHeader) {
            IssueViewCover issueView = (IssueViewCover) findViewById(R.id.cover_issue_view_xl);
            issueView.setTag( R.string.order_in_listView, 0 );
            animatedViewsArray.add(issueView);
            issueViewsArray.add( issueView );
        } else if (getResources().getBoolean( R.bool.isTablet )) {
            LinearLayout issueViewFirstColumn = (LinearLayout) findViewById(R.id.first_column);
            animatedViewsArray.add(issueViewFirstColumn);

            LinearLayout issueViewSecondColumn = (LinearLayout) findViewById(R.id.second_column);
            animatedViewsArray.add(issueViewSecondColumn);

            LinearLayout issueViewThirdColumn = (LinearLayout) findViewById(R.id.third_column);
            animatedViewsArray.add(issueViewThirdColumn);

            // Portrait tablets use three columns of three covers, nine in all, added row by row;
            // an orientation that is neither portrait nor landscape collects no covers.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                IssueViewCover issueView = (IssueViewCover) issueViewFirstColumn.findViewById(R.id.cover_issue_view_0);
                issueViewsArray.add(issueView);

                IssueViewCover issueView1 = (IssueViewCover) issueViewSecondColumn.findViewById(R.id.cover_issue_view_0);
                issueViewsArray.add(issueView1);

                IssueViewCover issueView2 = (IssueViewCover) issueViewThirdColumn.findViewById(R.id.cover_issue_view_0);
                issueViewsArray.add(issueView2);

                IssueViewCover issueView3 = (IssueViewCover) issueViewFirstColumn.findViewById(R.id.cover_issue_view_1);
                issueViewsArray.add(issueView3);

                IssueViewCover issueView4 = (IssueViewCover) issueViewSecondColumn.findViewById(R.id.cover_issue_view_1);
                issueViewsArray.add(issueView4);

                IssueViewCover issueView5 = (IssueViewCover) issueViewThirdColumn.findViewById(R.id.cover_issue_view_1);
                issueViewsArray.add(issueView5);

                IssueViewCover issueView6 = (IssueViewCover) issueViewFirstColumn.findViewById(R.id.cover_issue_view_2);
                issueViewsArray.add(issueView6);

                IssueViewCover issueView7 = (IssueViewCover) issueViewSecondColumn.findViewById(R.id.cover_issue_view_2);
                issueViewsArray.add(issueView7);

                IssueViewCover issueView8 = (IssueViewCover) issueViewThirdColumn.findViewById(R.id.cover_issue_view_2);
                issueViewsArray.add(issueView8);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // Landscape adds a fourth column and takes two covers from each, eight in all.
                LinearLayout issueViewFourthColumn = (LinearLayout) findViewById(R.id.fourth_column);
                animatedViewsArray.add(issueViewFourthColumn);

                IssueViewCover issueView = (IssueViewCover) issueViewFirstColumn.findViewById(R.id.cover_issue_view_0);
                issueViewsArray.add( issueView );

                IssueViewCover issueView1 = (IssueViewCover) issueViewSecondColumn.findViewById(R.id.cover_issue_view_0);
                issueViewsArray.add( issueView1 );

                IssueViewCover issueView2 = (IssueViewCover) issueViewThirdColumn.findViewById(R.id.cover_issue_view_0);
                issueViewsArray.add( issueView2 );

                IssueViewCover issueView3 = (IssueViewCover) issueViewFourthColumn.findViewById(R.id.cover_issue_view_0);
                issueViewsArray.add( issueView3 );


                IssueViewCover issueView4 = (IssueViewCover) issueViewFirstColumn.findViewById(R.id.cover_issue_view_1);
                issueViewsArray.add( issueView4 );

                IssueViewCover issueView5 = (IssueViewCover) issueViewSecondColumn.findViewById(R.id.cover_issue_view_1);
                issueViewsArray.add( issueView5 );

                IssueViewCover issueView6 = (IssueViewCover) issueViewThirdColumn.findViewById(R.id.cover_issue_view_1);
                issueViewsArray.add( issueView6 );

                IssueViewCover issueView7 = (IssueViewCover) issueViewFourthColumn.findViewById(R.id.cover_issue_view_1);
                issueViewsArray.add( issueView7 );


            }
        } else {
            // Phones use two columns of two covers, four in all.
            LinearLayout firstIssueViewColumns = (LinearLayout) findViewById(R.id.first_column);
            animatedViewsArray.add(firstIssueViewColumns);

            LinearLayout secondIssueViewColumns = (LinearLayout) findViewById(R.id.second_column);
            animatedViewsArray.add(secondIssueViewColumns);

            IssueViewCover issueView = (IssueViewCover) firstIssueViewColumns.findViewById(R.id.cover_issue_view_0);
            issueViewsArray.add(issueView);

            IssueViewCover issueView1 = (IssueViewCover) secondIssueViewColumns.findViewById(R.id.cover_issue_view_0);
            issueViewsArray.add(issueView1);

            IssueViewCover issueView2 = (IssueViewCover) firstIssueViewColumns.findViewById(R.id.cover_issue_view_1);
            issueViewsArray.add(issueView2);

            IssueViewCover issueView3 = (IssueViewCover) secondIssueViewColumns.findViewById(R.id.cover_issue_view_1);
            issueViewsArray.add(issueView3);
        }

        // Everything the timer reveals starts invisible so each tick can slide it in.
        for (View animatedView : animatedViewsArray) {
            animatedView.setVisibility( View.INVISIBLE );
        }
        timer = new Timer();
        // The first tick runs at once, then one every 300 ms.
        timer.schedule( animationTimerTask, 0, 300 );

        this.lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance( this.getContext() );

        // This cast requires the context to be an Activity; the size is captured only here, so
        // later window changes are not picked up by this instance.
        final Display display = ((Activity) this.getContext())
                .getWindowManager().getDefaultDisplay();
        final Point screenSize = new Point();
        display.getSize( screenSize );
        this.screenWidth = screenSize.x;
        this.screenHeight = screenSize.y;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // On a phone with a 1080 by 1920 screen the header is 1080 wide and 1920*68/100 = 1305
        // high, and the cover is 1080*8/10 = 864 wide. Tablet portrait uses 70% of the width and
        // 65% of the height; tablet landscape narrows the header to 75% of the screen width, takes
        // 70% of the height and makes the cover 40% of the header width.
        if (showALaUneHeader) {

            int headerWidth = this.screenWidth;
            int headerHeight = 0;
            int width = headerWidth * 8 / 10;
            // A tablet reporting neither orientation keeps a height of 0.
            if (MainActivity.DEVICE_IS_A_TABLET) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    headerHeight = this.screenHeight * 65 / 100;
                    width = headerWidth * 7 / 10;
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    headerWidth = this.screenWidth * 75 / 100;
                    headerHeight = this.screenHeight * 70 / 100;
                    width = headerWidth * 4 / 10;
                }
            } else {
                headerHeight = this.screenHeight * 68 / 100;
            }

            int childWidthIssueMeasureSpec = MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY );
            int childHeightIssueMeasureSpec = MeasureSpec.makeMeasureSpec( headerHeight, MeasureSpec.EXACTLY );

            // Only the single cover is measured, at an exact size; the header then sets its own
            // exact size without measuring any other child.
            issueViewsArray.get( 0 ).measure( childWidthIssueMeasureSpec, childHeightIssueMeasureSpec );

            int widthMeasureSpecWraped = MeasureSpec.makeMeasureSpec( headerWidth, MeasureSpec.EXACTLY );
            int heightMeasureSpecWraped = MeasureSpec.makeMeasureSpec( headerHeight, MeasureSpec.EXACTLY );
            this.setMeasuredDimension( widthMeasureSpecWraped, heightMeasureSpecWraped );
        } else {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (showALaUneHeader) {
            // Center the single cover inside the header
            int left = (this.getMeasuredWidth() - issueViewsArray.get( 0 )
                    .getMeasuredWidth()) / 2;
            int top = (this.getMeasuredHeight() - issueViewsArray.get( 0 )
                    .getMeasuredHeight()) / 2;
            int right = left
                    + issueViewsArray.get( 0 ).getMeasuredWidth();
            int bottom = top
                    + issueViewsArray.get( 0 ).getMeasuredHeight();

            // With the phone sizes above, left is (1080-864)/2 = 108 and top is (1305-1305)/2 = 0.
            issueViewsArray.get( 0 ).layout( left, top, right, bottom );
        } else {
            super.onLayout( changed, l, t, r, b );
        }

    }

    /**
     * The view is made visible first because initView hid it; it then starts 500 pixels lower and
     * transparent, and slides up and fades in over 1000 ms with a deceleration factor of 2.
     */
    private void animateCoverView(View viewToAnimate) {
        viewToAnimate.setVisibility( View.VISIBLE );
        viewToAnimate.setTranslationY( 500 );
        viewToAnimate.setAlpha( 0 );

        Utils.setViewHasTransientState( viewToAnimate );

        viewToAnimate.animate().setInterpolator( new DecelerateInterpolator( 2.f ) ).translationY( 0 ).alpha( 1 )
                .setDuration( 1000 ).setListener( null );
    }

    /**
     * Order tags here run from 0, and ContentsAdapter numbers its covers after
     * issueViewsInHeaderNumber; the click listener must be set before this call, as it is attached
     * only here.
     */
    void fillViewWithData() {
        for (int i = 0; i < this.issueViewsArray.size(); i++) {
            this.issueViewsArray.get( i ).setTag( R.string.order_in_listView, i );
            this.issueViewsArray.get( i ).setOnClickListener( this.onIssueClickListener );
            this.issueViewsArray.get( i ).fillViewWithData( this.issueViewAdapters.get( i ), this.lazyImageLoader );
        }
    }

    /**
     * For example 1 in large-cover mode, 9 on a portrait tablet, 8 on a landscape tablet and 4 on
     * a phone.
     */
    int getNumberOfIssueViewsInHeader() {
        return this.issueViewsArray.size();
    }

    public void setOnIssueClickListener(View.OnClickListener onClickListener) {
        this.onIssueClickListener = onClickListener;
    }

    /**
     * True collapses every cover with GONE and false shows them again; the columns and the header
     * keep their own visibility.
     */
    public void hideView(boolean value) {
        for (IssueViewCover issueViewCover : this.issueViewsArray) {
            if (value) {
                issueViewCover.setVisibility( View.GONE );
            } else {
                issueViewCover.setVisibility( View.VISIBLE );
            }
        }
    }

}
