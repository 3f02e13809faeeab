/*
 * Custom ViewGroup that stacks a close icon, a centred title, an info row and a horizontal
 * RecyclerView of issue covers, and slides itself vertically in and out of view. onFinishInflate
 * builds the RecyclerView in code and creates the empty public list of cover adapters. Callers
 * fill that list and then call fillViewWithAdapterList, and the adapter reads the list directly
 * every time it binds an item. Close taps and item taps reach the owner through a callback held
 * weakly, and onMeasure and onLayout place all four children by hand.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SupplementsLayout extends ViewGroup {

    /**
     * Implemented by the owner to react to the close icon and to taps on individual supplement
     * covers.
     */
    public static interface SupplementsLayoutCallback {
        public void onCloseButtonClicked();
        public void onSupplementsClickedAtIndex(int index);
    }

    /**
     * The holder registers itself as the click listener for the whole item view. It reports
     * getAdapterPosition, which RecyclerView sets to NO_POSITION (-1) while an item is being
     * removed, and that value is passed on unchanged.
     */
    class SupplementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private IssueViewCover supplementViewCover;

        public SupplementViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();

            if (supplementsLayoutCallbackWeakReference.get() != null)
                supplementsLayoutCallbackWeakReference.get().onSupplementsClickedAtIndex(position);
        }
    }

    /**
     * Reads the outer list on every call, so the item count and contents reflect the list as it is
     * at that moment. Nothing here notifies the RecyclerView about changes to the list.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<SupplementViewHolder> {
        @Override
        public int getItemCount() {
            return issueViewAdaptersListFromModel.size();
        }

        @Override
        public SupplementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.supplements_list_item,parent, false);

            IssueViewCover issueViewCover = (IssueViewCover) view.findViewById(R.id.issue_view_cover);
            // Each new cover receives the RecyclerView's height as it was when the holder was
            // created.
            issueViewCover.setParentHeight(parent.getHeight());

            SupplementViewHolder supplementViewHolder =  new SupplementViewHolder(view);
            supplementViewHolder.supplementViewCover = issueViewCover;

            return supplementViewHolder;
        }

        @Override
        public void onBindViewHolder(SupplementViewHolder holder, int position) {

            // All covers share one lazy image loader instance instead of each creating its own.
            holder.supplementViewCover.fillViewWithData(issueViewAdaptersListFromModel.get(position), LazyImageLoader.getLazyImageLoaderSharedInstance(getContext()));
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
    /**
     * Used only by the close icon, and forwards to onCloseButtonClicked while the callback is
     * still reachable.
     */
    private View.OnClickListener OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (supplementsLayoutCallbackWeakReference.get() != null)
                supplementsLayoutCallbackWeakReference.get().onCloseButtonClicked();
        }
    };
    private WeakReference<SupplementsLayoutCallback> supplementsLayoutCallbackWeakReference;

    /**
     * Filled by callers and read by the adapter. It is created in initViews, so it exists only
     * after inflation.
     */
    public List<IssueViewCover.IssueViewAdapter> issueViewAdaptersListFromModel;

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;


    private FrameLayout recyclerViewContainer;
    private TextView supplementsTextView;
    private ImageView closeImageView;
    private LinearLayout infoLayout;

    private View infoIconView;
    private TextView infoTextView;

    /**
     * Duration in milliseconds, used by both the show animation and the hide animation.
     */
    static final int ANIMATION_DURATION = 400;

    public SupplementsLayout(Context context) {
        super(context);
    }

    public SupplementsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupplementsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSupplementsLayoutCallback(SupplementsLayoutCallback supplementsLayoutCallback) {
        this.supplementsLayoutCallbackWeakReference = new WeakReference<SupplementsLayoutCallback>(supplementsLayoutCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        closeImageView = (ImageView) findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(OnClickListener);

        supplementsTextView = (TextView) findViewById(R.id.supplements_text_view);

        infoLayout = (LinearLayout) findViewById(R.id.info_layout);
        infoIconView = infoLayout.findViewById(R.id.info_image_view);
        infoTextView = (TextView) infoLayout.findViewById(R.id.info_text_view);

        issueViewAdaptersListFromModel = new ArrayList<IssueViewCover.IssueViewAdapter>();
        // The RecyclerView is created in code rather than declared in XML. It is added to the
        // container with MATCH_PARENT params so that it fills the container sized in onMeasure.
        recyclerView = new RecyclerView(getContext());

        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerViewContainer = (FrameLayout) findViewById(R.id.recycler_view_container);
        recyclerViewContainer.addView(recyclerView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(layoutParams);
    }

    /**
     * Every call attaches a new adapter, which makes the RecyclerView rebind all items from the
     * list's current contents.
     */
    public void fillViewWithAdapterList() {
        SupplementsLayout.RecyclerViewAdapter recyclerViewAdapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    public void setViewTitle(String text) {
        supplementsTextView.setText(text);
    }

    /**
     * GONE is used instead of INVISIBLE so that the hidden icon takes no space inside the info
     * row.
     */
    public void setInfoIconViewShown(boolean showInfoIconView) {
        if (showInfoIconView) {
            infoIconView.setVisibility(VISIBLE);
        } else {
            infoIconView.setVisibility(GONE);
        }
    }

    public void setInfoText(String infoText) {
        infoTextView.setText(infoText);
    }

    /**
     * Only an item that is currently laid out gets refreshed, because findViewByPosition returns
     * null for the others. The given adapter is not stored in the list, so an item that is later
     * rebound shows whatever the list holds at that index.
     */
    public void updateSupplementProgressAtIndex(IssueViewCover.IssueViewAdapter issueViewAdapter, int indexOfSupplement) {
        View view = linearLayoutManager.findViewByPosition(indexOfSupplement);
        if (view != null) {
            IssueViewCover issueViewCover = (IssueViewCover) view.findViewById(R.id.issue_view_cover);
            issueViewCover.fillViewWithData(issueViewAdapter, LazyImageLoader.getLazyImageLoaderSharedInstance(getContext()));
        }
    }

    /**
     * The close icon is a fixed 20dp square, the title is measured without limits, and the info
     * row takes the full width. The container gets the height that is left. For example, with
     * height 1000px at density 2 and an info row of 100px, the container gets 1000 − (40 + 100 +
     * 40) = 820px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int closeIconImageViewSize = Utils.convertDpIntoItsEquivalentPx(getContext(), 20);

        closeImageView.measure(MeasureSpec.makeMeasureSpec(closeIconImageViewSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(closeIconImageViewSize, MeasureSpec.EXACTLY));

        supplementsTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // infoLayout takes the full width of the view
        infoLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // calculated recyclerView container height
        int recyclerViewHeight = height - (closeImageView.getMeasuredHeight() + infoLayout.getMeasuredHeight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 20) );
        recyclerViewContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));
        // setting measured dimensions
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Children are placed in local coordinates. The close icon sits 10dp from the top and right
     * edges, and the title is centred horizontally and aligned with the icon's top. The info row
     * sits 10dp below the icon, and the container is pinned to the bottom. For example, at width
     * 720px and density 2, the icon spans 660–700 horizontally and 20–60 vertically.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int top10dp = Utils.convertDpIntoItsEquivalentPx(getContext(), 10);

        // Uses this view's own width, so children are placed in local coordinates.
        int rightCloseImageView = (right - left) - top10dp;
        int leftCloseImageView = rightCloseImageView - closeImageView.getMeasuredWidth();
        int topCloseImageView = top10dp;
        int bottomCloseImageView = topCloseImageView + closeImageView.getMeasuredHeight();

        closeImageView.layout(leftCloseImageView, topCloseImageView, rightCloseImageView, bottomCloseImageView);

        int leftIssueTextView = (getMeasuredWidth() - supplementsTextView.getMeasuredWidth()) / 2;
        int topIssueTextView = closeImageView.getTop();
        int rightIssueTextView = leftIssueTextView + supplementsTextView.getMeasuredWidth();
        int bottomIssueTextView = topIssueTextView + supplementsTextView.getMeasuredHeight();

        supplementsTextView.layout(leftIssueTextView, topIssueTextView, rightIssueTextView, bottomIssueTextView);

        // Starts at this view's own left edge.
        int leftInfoLayout = 0;
        int topInfoLayout = closeImageView.getBottom() +top10dp;
        int rightInfoLayout = leftInfoLayout + infoLayout.getMeasuredWidth();
        int bottomInfoLayout = topInfoLayout + infoLayout.getMeasuredHeight();

        infoLayout.layout(leftInfoLayout, topInfoLayout, rightInfoLayout, bottomInfoLayout);

        int bottomRecyclerViewContainer = getMeasuredHeight();
        int leftRecyclerViewContainer = 0;
        // Anchoring the container to the bottom makes its top fall exactly at the info row's
        // bottom. The 20dp reserved in onMeasure is used up by the 10dp above the icon and the
        // 10dp between the icon and the info row.
        int topRecyclerViewContainer = bottomRecyclerViewContainer - recyclerViewContainer.getMeasuredHeight();
        int rightRecyclerViewContainer = leftRecyclerViewContainer + recyclerViewContainer.getMeasuredWidth();

        recyclerViewContainer.layout(leftRecyclerViewContainer, topRecyclerViewContainer, rightRecyclerViewContainer, bottomRecyclerViewContainer);
    }

    /**
     * Shows SupplementsLayout with animation from bottom to top
     */
    public void showSupplementsLayout() {
        setVisibility(VISIBLE);
        // The view starts shifted down by its own height, so the animation slides it up into place
        // from just below its laid-out position.
        setTranslationY(getHeight());
        Utils.setViewHasTransientState(this);

        animate().setDuration(ANIMATION_DURATION)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener((new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // setListener replaces any listener already on this view's animator. A
                        // hide started in the middle of a show therefore leaves only the hide's
                        // end handler active.
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }));
    }

    /**
     * Hides SupplementsLayout with animation from top to bottom
     */
    public void hideSupplementsLayout() {
        Utils.setViewHasTransientState(this);
        // Slides the view down by its own height. The view stays visible until the animation ends.
        animate().setDuration(ANIMATION_DURATION)
                .translationY(getHeight())
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener((new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Setting GONE once the view has slid away removes it from layout and
                        // stops it from receiving touches.
                        setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }));
    }




}
