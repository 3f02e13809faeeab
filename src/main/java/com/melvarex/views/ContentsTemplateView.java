/*
 * A ViewAnimator that flips between a list page and an issue details page. After inflation it
 * finds the shared views, wires the portrait menu button to the sliding menu, then hands over to
 * the subclass through initViewAfterInflation. fillContentListWithData builds the row adapter from
 * the issue adapters. Cover taps reach the registered callback, through a weak reference, with the
 * cover's index. getIssueViewAtPosition maps an issue index back to its cover on screen.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.R;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the contents screens. Child 0 is the list page, whose contents_list_view shows the covers
 * in rows; child 1 is the IssueDetailsView shown when a cover is tapped. Subclasses find their own
 * views in initViewAfterInflation.
 */
public abstract class ContentsTemplateView extends ViewAnimator {

    /**
     * Index of the details page among the animator's children; the list page is at 0.
     */
    private static final int DETAILS_VIEW_INDEX = 1;

    ListView contentsListView;
    ContentsAdapter adapter;
    int totalNumberOfIssuesToShow;
    /**
     * One adapter per issue, in the order of the controller's issue list.
     */
    public List<IssueViewCover.IssueViewAdapter> issueViewAdaptersListFromModel = new ArrayList<>();

    private TextView viewTitleTextView;
    private IssueDetailsView issueDetailsView;
    /**
     * Weak, so the view does not keep its callback alive; once the callback is collected, cover
     * taps do nothing.
     */
    private WeakReference<ContentsTemplateViewCallback> contentsTemplateViewCallbackWeakReference;

    /**
     * Covers carry their index in the whole issue list under the order_in_listView key, header
     * covers included.
     */
    View.OnClickListener onIssueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is cast to Integer and unboxed, so every clickable cover must carry it.
            if (contentsTemplateViewCallbackWeakReference != null && contentsTemplateViewCallbackWeakReference.get() != null) {
                contentsTemplateViewCallbackWeakReference.get().onIssueClicked((Integer) view.getTag(R.string.order_in_listView));
            }
        }
    };

    public interface ContentsTemplateViewCallback {
        void onIssueClicked(int position);
    }

    public ContentsTemplateView(Context context) {
        super(context);
    }

    public ContentsTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        contentsListView = (ListView) findViewById(R.id.contents_list_view);
        viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
        issueDetailsView = (IssueDetailsView) findViewById(R.id.issue_details_view);

        View openMenuButton = findViewById(R.id.open_menu_button);
        // The menu stays shown beside the contents in landscape, so the button is only needed in
        // portrait.
        if (openMenuButton != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                openMenuButton.setVisibility(View.GONE);
            } else {
                openMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fetched at each tap; a null menu makes the tap do nothing.
                        SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
                        if (slidingMenu != null) {
                            if (slidingMenu.isMenuShowing()) {
                                slidingMenu.showContent();
                            } else {
                                slidingMenu.showMenu();
                            }
                        }
                    }
                });
            }
        }

        // Called last, so subclasses already have contentsListView and the menu button set up.
        initViewAfterInflation();
    }

    /**
     * Called at the end of onFinishInflate, once the template's views are found.
     */
    public abstract void initViewAfterInflation();

    /**
     * Number of covers shown in a list header, before the rows; none here.
     */
    int getNumberOfIssueViewInHeader() {
        // Passed to the adapter builder together with the row count; subclasses with header covers
        // override it.
        return 0;
    }

    /**
     * Rows needed for the given covers, a full row being number_of_issues_per_lign covers.
     */
    int getContentListLignsNumber(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        int numberOfIssuesPerRow = getResources().getInteger(R.integer.number_of_issues_per_lign);
        // Ceiling division: 7 covers at 3 per row give (7 + 2) / 3 = 3 rows, the last holding a
        // single cover.
        return (issueViewAdaptersList.size() + numberOfIssuesPerRow - 1) / numberOfIssuesPerRow;
    }

    public void fillContentListWithData(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        // A new adapter is built on every call, so refilling replaces the whole list and its row
        // count.
        adapter = new ContentsAdapter.ContentsAdapterBuilder(getContext())
                .issueViewAdaptersList(issueViewAdaptersList)
                .issueViewsInHeaderNumber(getNumberOfIssueViewInHeader())
                .contentListLignsNumber(getContentListLignsNumber(issueViewAdaptersList))
                .onIssueClickListener(onIssueClickListener)
                .build();
        contentsListView.setAdapter(adapter);
    }

    /**
     * Cover of the list row holding the given position, or null when the position is negative or
     * its row is not on screen (rows are recycled).
     */
    public IssueViewCover getIssueViewAtPosition(int position) {
        if (position < 0) {
            return null;
        }
        int numberOfIssuesPerRow = getResources().getInteger(R.integer.number_of_issues_per_lign);
        // Turns the issue index into the row's index among the visible ListView children. With 3
        // per row, one header view and first visible position 2, issue 7 is in row 2, list
        // position 3, child 1.
        int childIndex = position / numberOfIssuesPerRow + contentsListView.getHeaderViewsCount() - contentsListView.getFirstVisiblePosition();
        if (childIndex < 0 || childIndex >= contentsListView.getChildCount()) {
            return null;
        }
        // The covers of a row are tagged with their column, as ContentsAdapter reads them.
        View issueView = contentsListView.getChildAt(childIndex).findViewWithTag(String.valueOf(position % numberOfIssuesPerRow));
        // Gives null when the row has no view with that column tag, or when the view found is of
        // another type.
        return issueView instanceof IssueViewCover ? (IssueViewCover) issueView : null;
    }

    public IssueDetailsView getIssueDetailsView() {
        return issueDetailsView;
    }

    public void showDetailsView() {
        setDisplayedChild(DETAILS_VIEW_INDEX);
    }

    /**
     * @return 0 while the list is shown, 1 while the details are shown.
     */
    public int getShowingViewIndex() {
        return getDisplayedChild();
    }

    public void setContentsViewCallback(ContentsTemplateViewCallback contentsTemplateViewCallback) {
        // A new reference replaces the old one, so only one callback receives taps.
        contentsTemplateViewCallbackWeakReference = new WeakReference<ContentsTemplateViewCallback>(contentsTemplateViewCallback);
    }

    public void setViewTitle(String title) {
        // Only usable after inflation, once viewTitleTextView has been found.
        viewTitleTextView.setText(title);
    }

    public void setTotalNumberOfIssuesToShow(int totalNumberOfIssuesToShow) {
        this.totalNumberOfIssuesToShow = totalNumberOfIssuesToShow;
    }
}
