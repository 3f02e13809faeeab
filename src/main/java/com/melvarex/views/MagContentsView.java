/*
 * Magazine contents screen built on the shared contents template: it sizes an optional banner ad
 * from the screen height, wires the scroll listener and share button, and can move the first
 * issues into an animated list header. fillContentListWithData first decides whether the header is
 * shown, fills the header with the leading adapters and passes only the remaining ones to the
 * template's list. Position lookups then go to the header for the first indexes and to the list,
 * shifted by the header count, for the rest. Share presses go to a callback held through a weak
 * reference.
 */
package com.melvarex.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;

import com.melvarex.fcad.FCAdView;
import com.melvarex.iledelareunion.R;
import com.melvarex.utils.ViewAnimation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MagContentsView extends ContentsTemplateView {
    private boolean showHeader; // Display the list header
    private FCAdView bannerView; // Banner ad view
    private ContentsListViewHeader animatedHeaderView; // The view stored in the header of the contentsListView.
    public boolean showALaUneHeader; // If true display a la Une header, else display grid header
    private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference; // WeakReference to the ShareButtonCallback


    public MagContentsView(Context context) {
        super(context);
    }

    public MagContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    @Override
    public void initViewAfterInflation() {
        bannerView = (FCAdView) findViewById(R.id.banner_fcad);
        if (bannerView != null) {
            bannerView.setBackgroundColor(Color.argb(217, 0, 0, 0));

            // The context must be an Activity for this cast to succeed; the banner height is a
            // fraction of the display height, e.g. a phone at 1920px gives 0.1179 × 1920 = 226px,
            // and a portrait tablet at 2048px gives 191px.
            Display display =  ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenHeight = size.y;

            int bannerViewNewHeight;
            if (getContext().getResources().getBoolean(R.bool.isTablet)) {
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    bannerViewNewHeight = (int) (screenHeight * 0.0934f);
                } else {
                    bannerViewNewHeight = (int) (screenHeight * 0.15f);
                }
            } else {
                bannerViewNewHeight = (int) (screenHeight * 0.1179f);
            }

            bannerView.getLayoutParams().height = bannerViewNewHeight;
        }

        // The banner is passed even when it is null, which happens when the layout has no banner
        // view.
        ContentsOnScrollListener onScrollListener = new ContentsOnScrollListener(bannerView);
        contentsListView.setOnScrollListener(onScrollListener);

        View shareButton = findViewById(R.id.share_button);
        if (shareButton != null) {
            shareButton.setOnClickListener(shareButtonClickListener);
        }
    }

    public FCAdView getBannerView() {
        return bannerView;
    }

    @Override
    int getContentListLignsNumber(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        // A present banner adds one row to the count computed by the template.
        if (bannerView != null) {
            return super.getContentListLignsNumber(issueViewAdaptersList) + 1;
        } else {
            return super.getContentListLignsNumber(issueViewAdaptersList);
        }
    }

    @Override
    public void fillContentListWithData(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        showHeaderViewIfEnoughPublications(issueViewAdaptersList);

        List<IssueViewCover.IssueViewAdapter> issueAdaptersListMinusShownInHeader;

        if (showHeader) {
            issueAdaptersListMinusShownInHeader = new ArrayList<>();

            if (!animatedHeaderView.issueViewAdapters.isEmpty()) {
                animatedHeaderView.issueViewAdapters.clear();
            }

            // The header count read here depends on showHeader, which was set just above; the loop
            // also stops at the list size, and the list part then starts right after the adapters
            // the header took.
            for (int i = 0; i < getNumberOfIssueViewInHeader() && i < issueViewAdaptersList.size(); i++) {
                animatedHeaderView.issueViewAdapters.add(issueViewAdaptersList.get(i));
            }

            animatedHeaderView.fillViewWithData();

            for (int j = animatedHeaderView.issueViewAdapters.size(); j < issueViewAdaptersList.size(); j++) {
                issueAdaptersListMinusShownInHeader.add(issueViewAdaptersList.get(j));
            }
        } else {
            issueAdaptersListMinusShownInHeader = issueViewAdaptersList;
        }
        super.fillContentListWithData(issueAdaptersListMinusShownInHeader);
    }

    private void showHeaderViewIfEnoughPublications(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        int minimumNumberOfIssuesForHeaderToShow = getResources().getInteger(R.integer.minimum_number_of_issues_to_show_header);
        // The header shows only when the configured minimum is strictly below both the total to
        // show and the given list size, e.g. a minimum of 3 needs at least 4 of each.
        showHeader = minimumNumberOfIssuesForHeaderToShow < totalNumberOfIssuesToShow
                && minimumNumberOfIssuesForHeaderToShow < issueViewAdaptersList.size();

        if (showHeader) {
            // The header is inflated and added only once; showALaUneHeader chooses its layout at
            // that moment, so changing the flag later does not swap an existing header.
            if (contentsListView.getHeaderViewsCount() == 0) {  // If it has not been added already
                if (showALaUneHeader) {
                    animatedHeaderView = (ContentsListViewHeader) View.inflate(getContext(), R.layout.contents_list_a_la_une_header, null);
                } else {
                    animatedHeaderView = (ContentsListViewHeader) View.inflate(getContext(), R.layout.contents_list_grid_header, null);
                }
                contentsListView.addHeaderView(animatedHeaderView);
            }

            animatedHeaderView.setOnIssueClickListener(onIssueClickListener);

        } else if (animatedHeaderView != null) {
            animatedHeaderView.hideView(true);
        }

    }

    private View.OnClickListener shareButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (shareButtonCallbackWeakReference.get() != null) {
                shareButtonCallbackWeakReference.get().onShareButtonPressed();
            }
        }
    };


    public void setShareButtonCallback(ShareButtonCallback callback) {
        shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(callback);
    }

    @Override
    int getNumberOfIssueViewInHeader() {
        // Reports zero whenever the header is hidden, so the index shift in getIssueViewAtPosition
        // and the header fill loop then have no effect.
        return showHeader ? animatedHeaderView.getNumberOfIssueViewsInHeader() : 0;
    }

    @Override
    public IssueViewCover getIssueViewAtPosition(int position) {
        // With 3 issue views in the header, position 1 comes from the header array and position 5
        // becomes position 2 in the template's list.
        if (position != AdapterView.INVALID_POSITION
                && position < getNumberOfIssueViewInHeader()
                && animatedHeaderView != null) {
            return (IssueViewCover) animatedHeaderView.issueViewsArray.get(position);
        } else {
            return super.getIssueViewAtPosition(position - getNumberOfIssueViewInHeader());
        }
    }


    /**
     * The banner takes its place in the layout while still transparent;
     * displayBannerViewWithAnimation then makes it opaque and slides it up, so this call comes
     * first. Both calls need a banner in the layout.
     */
    public void setBannerVisibilityToVisible() {
        bannerView.setAlpha(0.0f);
        bannerView.setVisibility(View.VISIBLE);
    }

    public void displayBannerViewWithAnimation() {
        bannerView.setAlpha(1.0f);
        ViewAnimation.slideUpView(bannerView, null);
    }
}
