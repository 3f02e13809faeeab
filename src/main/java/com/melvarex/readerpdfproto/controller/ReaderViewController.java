/*
 * Builds the page view over the shared MuPDF core and keeps the UI in step with the settings held
 * by ReaderDataHolder. onCreateView reads the holder singleton, picks one or two pages per view
 * from orientation and landscape settings, and attaches a DocumentReaderView with its page
 * adapter. Page positions flow from the holder's view-to-page mapping into enrichment placement
 * and navigation, with -1 marking an empty side of a two-page spread. Changing single-page mode
 * captures the current page, rebuilds the adapter and bitmaps, then navigates back to that page.
 */
package com.melvarex.readerpdfproto.controller;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.readerpdfproto.muPDF.DocumentReaderView;
import com.melvarex.readerpdfproto.muPDF.MuPDFCore;
import com.melvarex.readerpdfproto.muPDF.MuPDFPageAdapter;
import com.melvarex.readerpdfproto.muPDF.ReaderView;
import com.melvarex.readerpdfproto.view.ReaderPageLayout;

import java.util.List;

/**
 * This class is responsible for controlling all the UI elements else than the page in it self
 * (enrichements, page display ...)
 */
public class ReaderViewController extends Fragment {

    private DocumentReaderView mDocView;
    private MuPDFCore core;
    private MuPDFPageAdapter muPDFPageAdapter;
    /**
     * Holds the orientation read by the most recent call to setCoreNumberOfDisplayedPages; it is
     * not refreshed anywhere else.
     */
    private int mOrientation;

    private ReaderDataHolder readerDataHolder;

    /**
     * Both controllers stay null until the first fillSelectedPageWithEnrichements run, which is
     * why the pause, hide and clear methods check for null.
     */
    private EnrichementsLayoutController leftEnrichementsLayoutController;
    private EnrichementsLayoutController rightEnrichementsLayoutController;

    /**
     * Set only at the end of a successful onCreateView, so the static getter returns null before
     * that or when no data holder exists.
     */
    private static ReaderViewController readerFragment;

    public static ReaderViewController getReaderViewControllerInstance() { return readerFragment; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Without a data holder there is no document to show, so no view is created;
        // onActivityCreated then sees a null mDocView and returns early.
        if(readerDataHolder == null) {
            return null;
        }

        core = readerDataHolder.getMuPDFCore();
        // The core can be null when opening the document failed; the display page count is set
        // only for a real core, but the adapter is still built with whatever core was returned.
        if(core != null) {
            setCoreNumberOfDisplayedPages();
        }

        mDocView = new DocumentReaderView(getActivity());
        muPDFPageAdapter = new MuPDFPageAdapter(getActivity(), core);
        mDocView.setAdapter(muPDFPageAdapter);
        mDocView.setBackgroundColor(Color.WHITE);

        readerFragment = this;
        return mDocView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(mDocView == null || readerDataHolder == null) {
            return;
        }

        // The holder returns false outside landscape, so in portrait the view always starts in
        // normal mode regardless of the stored flag.
        mDocView.setSinglePageModeActivated(readerDataHolder.isSinglePageInLandscapeActivated(getActivity()));

        readerDataHolder.fillEnrichementsDataFromLocalJson(getActivity());
    }

    private void setCoreNumberOfDisplayedPages() {
        mOrientation = getResources().getConfiguration().orientation;
        // One page per view in portrait, under SINGLE_PAGE_ONLY, or when single-page landscape is
        // switched on; any other orientation gets two pages. This needs a non-null core and
        // readerDataHolder.
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT || readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY || readerDataHolder.isSinglePageInLandscapeActivated(getActivity())) {
            core.setDisplayPages(1);
        } else {
            core.setDisplayPages(2);
        }
    }

    public void setDocumentReaderViewCallback(DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback) {
        mDocView.setDocumentReaderViewCallback(documentReaderViewCallback);
    }

//===========================================Enrichements=======================================//
//===========================================Enrichements=======================================//
//===========================================Enrichements=======================================//

    /**
     * Stop enrichements that are currently running on the two views (Video, MP3 ...)
     */
    public void pauseMediaInCurrentPage() {
        if(rightEnrichementsLayoutController != null) {
            rightEnrichementsLayoutController.pauseMediaViews();
        }

        if(leftEnrichementsLayoutController != null) {
            leftEnrichementsLayoutController.pauseMediaViews();
        }
    }

    /**
     * Hide enrichements that are currently running on the two views when they are not permanent (Image, Slideshow ...)
     */
    public void hideNonPermanentEnrichementsInCurrentPage() {
        if(rightEnrichementsLayoutController != null) {
            rightEnrichementsLayoutController.hideNonPermanentViews();
        }

        if(leftEnrichementsLayoutController != null) {
            leftEnrichementsLayoutController.hideNonPermanentViews();
        }
    }

    /**
     * Remove all currently added enrichements on the two views
     */
    public void clearEnrichementsInCurrentPage() {
        if(rightEnrichementsLayoutController != null) {
            rightEnrichementsLayoutController.clearEnrichements();
        }

        if(leftEnrichementsLayoutController != null) {
            leftEnrichementsLayoutController.clearEnrichements();
        }
    }

    /**
     * Fill the Left enrichement or the Right and the Left enrichements only on the currently
     * selected page, after a 200ms delay.
     *
     * @param indexList the list containing the two indexes of page to load in the view
     */
    public void fillSelectedPageWithEnrichements(final List<Integer> indexList) {
        // The 200 ms delay gives the view time to settle on its selected child before the
        // enrichment layouts are read from it.
        mDocView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderPageLayout readerPageLayout = (ReaderPageLayout) mDocView.getSelectedView();
                if(readerPageLayout != null) {
                    // The left controller is recreated on every run, while the right one is
                    // replaced only for two-page lists and otherwise keeps its earlier instance.
                    leftEnrichementsLayoutController = new EnrichementsLayoutController(readerPageLayout.getLeftEnrichementsLayout());

                    if(indexList.size() == 1) {
                        leftEnrichementsLayoutController.placeEnrichementsOnPageAtIndex(indexList.get(0));

                        //Hide the Right Enrichements layout
                        readerPageLayout.hideRightEnrichementsLayout();
                    } else {
                        readerPageLayout.showRightEnrichementsLayout();

                        rightEnrichementsLayoutController = new EnrichementsLayoutController(readerPageLayout.getRightEnrichementsLayout());

                        int leftPageIndex = indexList.get(0);
                        int rightPageIndex = indexList.get(1);

                        //Check for reading direction (leftPosition and rightPosition can be inverted if reading direction is right to left)
                        if(readerDataHolder.getReaderDirection() == ReaderDataHolder.ReaderDirection.RIGHT_TO_LEFT) {
                            leftPageIndex = indexList.get(1);
                            rightPageIndex = indexList.get(0);
                        }

                        // An index of -1 marks a blank side of the spread, such as the left side
                        // of view 0 in left-to-right reading, so no enrichments are placed there.
                        if(leftPageIndex > -1) {
                            leftEnrichementsLayoutController.placeEnrichementsOnPageAtIndex(leftPageIndex);
                        }

                        if(rightPageIndex > -1) {
                            rightEnrichementsLayoutController.placeEnrichementsOnPageAtIndex(rightPageIndex);
                        }
                    }
                }
            }
        }, 200);
    }

//=============================================Views============================================//
//=============================================Views============================================//
//=============================================Views============================================//

    public void toggleSinglePageMode(boolean singleModeToggle) {
        // Read before the mode changes, because the view-to-page mapping depends on the core's
        // current display page count.
        int currentPageIndex = getDisplayedPageRealIndex();

        readerDataHolder.setSinglePageInLandscapeActivated(singleModeToggle);
        mDocView.setSinglePageModeActivated(singleModeToggle);
        setCoreNumberOfDisplayedPages();

        // Bitmaps are released and the adapter invalidated so every page is drawn again at the new
        // layout width.
        destroyReaderLayout();

        mDocView.resetReaderPages();

        muPDFPageAdapter.releaseBitmaps();

        muPDFPageAdapter.invalidateAdapter();
        muPDFPageAdapter.notifyDataSetInvalidated();

        // When setDisplayedViewIndex returns false, no refill happens through navigation, so
        // enrichments are cleared and placed here directly.
        if(!goToPage(currentPageIndex)) {
            clearEnrichementsInCurrentPage();
            fillSelectedPageWithEnrichements(readerDataHolder.getRealPositionsAtSelectedView(currentPageIndex));
        }
    }

    public void setNightModeActivated(boolean activated) {
        mDocView.setNightModeState(activated);
    }

    public int getDisplayedPageRealIndex() {
        List<Integer> realPositions = readerDataHolder.getRealPositionsAtSelectedView(mDocView.getDisplayedViewIndex());
        int currentPageIndex;

        // With two entries the first one that is not -1 is returned, for example left-to-right
        // view 0 gives [-1, 0] and so 0, and view 2 gives [3, 4] and so 3.
        if(realPositions.size() == 1) {
            currentPageIndex = realPositions.get(0);
        } else {
            int listElementToReturn = 0;
            if(realPositions.get(0) == -1) {
                listElementToReturn = 1;
            }

            currentPageIndex = realPositions.get(listElementToReturn);
        }

        return currentPageIndex;
    }

    public boolean goToPage(int pageIndex) {
        return mDocView.setDisplayedViewIndex(convertRealIndexToDocIndex(pageIndex));
    }

    /**
     * For a two-page core, pages 0 and 1 keep their index and higher pages map to index / 2 +
     * index % 2, so page 3 gives 1 + 1 = 2 and page 4 gives 2 + 0 = 2, matching view 2 = [3, 4].
     * For an odd page count read right to left the index is simply halved, so page 5 gives 2. With
     * a null core or one page per view the index is returned unchanged.
     */
    public int convertRealIndexToDocIndex(int index) {
        //If displayPages set to 2 on core, divide the pageIndex by 2 (default position is 0-indexed)
        if(core != null && core.getDisplayPages() == 2) {
            if(readerDataHolder.getDocumentPagesCount() % 2 == 1 && readerDataHolder.getReaderDirection() == ReaderDataHolder.ReaderDirection.RIGHT_TO_LEFT) {
                index /= 2;
            } else if(index > 1) {
                int docIndex = index / 2;
                index = docIndex + index % 2;
            }
        }
        return index;
    }

//===========================================Properties=========================================//
//===========================================Properties=========================================//
//===========================================Properties=========================================//

    public void destroyReaderLayout() {
        //Release all pageBitmap memory used by the children views.
        if(mDocView != null) {
            // Each child is cast to ReaderPageLayout, so the view must only hold children of that
            // type.
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    ((ReaderPageLayout)view).getPageView().releaseBitmaps();
                }
            });
        }
    }

    /**
     * Both link methods do nothing before the view exists, so they can be called at any point in
     * the fragment's lifecycle.
     */
    public void showLinks() {
        if(mDocView != null) {
            mDocView.showLinks();
        }
    }

    public void hideLinks() {
        if(mDocView != null) {
            mDocView.hideLinks();
        }
    }
}
