/*
 * Watches a list's scrolling for two jobs: snapping a row to the top once scrolling stops, and
 * showing or hiding an ad banner according to scroll direction. Each direction change queues a
 * delayed message on showBannerHandler, a show after 1000 ms and a hide after 300 ms, and the
 * handler slides the banner when a message is handled. isAutoScrolling is set while a snap runs
 * and makes both callbacks skip their work, so the snap's own motion neither snaps again nor moves
 * the banner. With the no-argument constructor the banner view is null, and every banner path is
 * guarded so that only the snapping runs.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import com.melvarex.fcad.FCAdView;
import com.melvarex.utils.ViewAnimation;

public class ContentsOnScrollListener implements AbsListView.OnScrollListener {

    /**
     * Used as Message.what codes for the handler.
     */
    private static final int SCROLLING_DIRECTION_DOWN = 2;
    private static final int SCROLLING_DIRECTION_UP = 1;

    /**
     * Delays in milliseconds before a queued hide or show is handled; hiding reacts sooner than
     * showing.
     */
    private static final int HIDE_BANNER_AFTER_DURATION = 300;
    private static final int SHOW_BANNER_AFTER_DURATION = 1000;

    /**
     * Set when a slide animation starts and cleared when it ends or is cancelled, by the two
     * listeners below.
     */
    private boolean bannerIsBeingAnimated;
    /**
     * Row to snap to; written before the snap is posted and read when the post runs, and
     * isAutoScrolling keeps another idle event from changing it in between.
     */
    private int firstVisibleItemPosition;
    private boolean isAutoScrolling;

    /**
     * First visible position and top offset from the previous onScroll call, used to tell the
     * direction.
     */
    private int oldFirstVisibleItem;
    private int oldTop;

    private Animator.AnimatorListener bannerAppearAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            if (!bannerIsBeingAnimated){
                // The banner is made visible as its slide-up starts, so it can be seen moving in.
                bannerView.setVisibility( View.VISIBLE );
                bannerIsBeingAnimated = true;
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            bannerIsBeingAnimated = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            bannerIsBeingAnimated = false;
        }
    };

    private Animator.AnimatorListener bannerDisappearAnimatorListener= new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            if (!bannerIsBeingAnimated){
                bannerIsBeingAnimated = true;
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The banner leaves the layout only after it has slid out.
            bannerView.setVisibility( View.GONE );
            bannerIsBeingAnimated = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            bannerIsBeingAnimated = false;
        }
    };

    private FCAdView bannerView;

    /**
     * Bound to the looper of the thread that builds this listener, so it must be built on a thread
     * that has one, normally the UI thread.
     */
    private Handler showBannerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The delivered message has already left the queue, so this checks for other pending
            // messages instead of reading msg.what, with up taking priority over down; a show also
            // needs the banner not visible and an ad object ready to display.
            if(hasMessages( SCROLLING_DIRECTION_UP )){
                if (bannerView.getVisibility() != View.VISIBLE && bannerView.getFCAdObject() != null && bannerView.getFCAdObject().isReadyToDisplay()){
                    ViewAnimation.slideUpView( bannerView, bannerAppearAnimatorListener );
                }
            } else if (hasMessages( SCROLLING_DIRECTION_DOWN )){
                if (bannerView.getVisibility() != View.GONE ){
                    ViewAnimation.slideDownView( bannerView, bannerDisappearAnimatorListener );
                }
            }
        }
    };

    public ContentsOnScrollListener() {
    }

    public ContentsOnScrollListener(FCAdView bannerViewFlipper) {
        this.bannerView = bannerViewFlipper;
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {

        // Snaps only once scrolling has stopped and no snap is already running.
        if (scrollState == SCROLL_STATE_IDLE && !isAutoScrolling) {
            View child = listView.getChildAt( 0 );
            if (child != null) {
                // Set only where the delayed runnable below clears it again.
                isAutoScrolling = true;
                Rect r = new Rect( 0, 0, child.getWidth(), child.getHeight() );
                double height = child.getHeight() * 1.0;
                firstVisibleItemPosition = listView.getFirstVisiblePosition();
                listView.getChildVisibleRect( child, r, null );
                // Snap to the next row when less than half of the first one is visible
                if (Math.abs( r.height() ) < height / 2.0) {
                    // For a 400-pixel row with 150 pixels still showing, 150 < 200, so the snap
                    // goes to the next row.
                    firstVisibleItemPosition++;
                }

                listView.post( new Runnable() {
                    @Override
                    public void run() {
                        int diffHeight = 0;
                        // Only a snap to position 0 is checked: if row 0 is 600 high and row 1 is
                        // 400, diffHeight is 200 and the list stays where it is.
                        if (firstVisibleItemPosition == 0 && listView.getChildAt( 1 ) != null) {
                            diffHeight = listView.getChildAt( 0 ).getMeasuredHeight()
                                    - listView.getChildAt( 1 ).getMeasuredHeight();
                        }

                        // No snapping when the first row is taller than the following one
                        if (diffHeight <= 0) {
                            listView.smoothScrollToPositionFromTop( firstVisibleItemPosition, 0, 400  );
                        }
                    }
                } );
                // The snap scrolls for 400 ms and the flag clears 500 ms after this post, so the
                // scroll events caused by the snap are ignored.
                listView.postDelayed( new Runnable() {

                    @Override
                    public void run() {
                        isAutoScrolling = false;
                    }
                }, 500);

                // The banner is also asked to show once scrolling settles.
                if (bannerView != null) {
                    showBannerView();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // During a snap the previous position is not updated, so the first event afterwards is
        // compared with the last manual position.
        if (bannerView != null && !isAutoScrolling) {
            int top = 0;

            View firstChild = absListView.getChildAt( 0 );
            if (firstChild != null) {
                top = firstChild.getTop();
            }
            // Within the same first row, a larger top means scrolling toward the start: a top
            // going from -120 to -80 shows the banner, while the first row changing from 3 to 4
            // hides it; an unchanged top does nothing but is still recorded.
            if (firstVisibleItem == oldFirstVisibleItem) {
                if (top > oldTop) {
                    onUpScrolling();
                } else if (top < oldTop) {
                    onDownScrolling();
                }
            } else if (firstVisibleItem < oldFirstVisibleItem) {
                onUpScrolling();
            } else if (firstVisibleItem > oldFirstVisibleItem) {
                onDownScrolling();
            }
            oldTop = top;
            oldFirstVisibleItem = firstVisibleItem;
        }
    }

    private void onUpScrolling() {
        showBannerView();
    }

    private void onDownScrolling() {
        hideBannerView();
    }

    private void showBannerView() {

        // Each call queues another message without removing earlier ones, so fast scrolling can
        // leave several pending.
        Message msg = Message.obtain();
        msg.what = SCROLLING_DIRECTION_UP;
        showBannerHandler.sendMessageDelayed( msg, SHOW_BANNER_AFTER_DURATION );
    }

    private void hideBannerView() {

        Message msg = Message.obtain();
        msg.what = SCROLLING_DIRECTION_DOWN;
        showBannerHandler.sendMessageDelayed( msg, HIDE_BANNER_AFTER_DURATION );
    }

}
