package com.melvarex.readerpdfproto.controller;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;

import com.melvarex.readerpdfproto.model.DocumentPage;
import com.melvarex.readerpdfproto.muPDF.MuPDFCore;
import com.melvarex.readerpdfproto.utils.EnrichementsJSONParser;
import com.melvarex.readerpdfproto.utils.ReaderUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for storing all the reader data (from the document to the pages configuration environment)
 */
public class ReaderDataHolder extends Fragment {
    public static final String TAG = "reader_data_holder";

    public enum ReaderOrientation { PORTRAIT_ONLY, LANDSCAPE_ONLY, ALL_AVAILABLE }

    public enum ReaderDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }

    public enum LandscapeMode { SINGLE_PAGE_ONLY, DOUBLE_PAGE_ONLY, ALL_AVAILABLE }

    private SparseArray<DocumentPage> documentPages;
    private String documentRootDir;
    private String documentName;
    private String issueContentId;

    private MuPDFCore core;
    private ReaderDirection readerDirection;
    private boolean isNightModeActivated;
    private boolean isSinglePageInLandscapeActivated;

    private int documentPagesCount;

    private boolean linksAreDisplayed;
    private int linksColor;

    private LandscapeMode landscapeMode;
    private boolean zoomingDisabled;

    private int screenWidth;
    private int screenHeight;

    private static ReaderDataHolder readerDataHolder;

    private DelegateTask delegateTask;
    private WeakReference<ReaderDataHolderDelegate> readerDataHolderDelegateWeakReference;

    private ArrayList<Integer> pageContentReflow;
    private ArrayList<Integer> previousPageLIFO;

    public interface ReaderDataHolderDelegate { void performNonCancellableOperation(); }

    /**
     * Replaces the static instance on every call, so getReaderDataHolder() always returns the most
     * recently created holder. The core is opened before the collections are allocated, and the
     * document path is built from the two fields set just above, so those assignments must come
     * first.
     */
    public static ReaderDataHolder newInstance(String documentRootDir, String documentName, String password) {
        readerDataHolder = new ReaderDataHolder();
        readerDataHolder.documentRootDir = documentRootDir;
        readerDataHolder.documentName = documentName;

        readerDataHolder.initialiseCoreWithPassword(password);

        readerDataHolder.documentPages = new SparseArray<DocumentPage>();
        readerDataHolder.pageContentReflow = new ArrayList<Integer>();
        readerDataHolder.previousPageLIFO = new ArrayList<Integer>();

        return readerDataHolder;
    }

    public static ReaderDataHolder getReaderDataHolder() {
        return readerDataHolder;
    }

    public void setReaderDataHolderDelegate(ReaderDataHolderDelegate readerDataHolderDelegate) {
        readerDataHolderDelegateWeakReference = new WeakReference<ReaderDataHolderDelegate>(readerDataHolderDelegate);
    }

    /**
     * The page count is read when the document needs no password or its password is accepted;
     * a refused password keeps documentPagesCount at 0. Any exception from opening the core is
     * printed and swallowed, which can leave core null for later callers.
     */
    private void initialiseCoreWithPassword(String password) {
        try {
            core = new MuPDFCore(getDocomentPath());
            if (core != null && (!core.needsPassword() || core.authenticatePassword(password))) {
                documentPagesCount = core.countPages();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across configuration changes, so the opened core, page cache and navigation
        // stack survive rotation instead of being rebuilt.
        setRetainInstance(true);
    }

    /**
     * A new task is started only when no task exists or the previous one is no longer RUNNING, so
     * at most one delegate operation runs at a time from this holder.
     */
    public void launchNonCancellableOperation() {
        if(delegateTask == null || delegateTask.getStatus() != AsyncTask.Status.RUNNING) {
            delegateTask = new DelegateTask();
            delegateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Tasks stuff (used to complete non reader UI element set up without blocking the reader)
     */
    class DelegateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The delegate is held weakly and may have been collected; when it is gone the task
            // does nothing. The reference is read twice, so it can in principle be cleared between
            // the check and the call.
            if(readerDataHolder.readerDataHolderDelegateWeakReference.get() != null) {
                readerDataHolder.readerDataHolderDelegateWeakReference.get().performNonCancellableOperation();
            }

            return null;
       }
    }
//======================================MuPDF Core methods=======================================//
//======================================MuPDF Core methods=======================================//
//======================================MuPDF Core methods=======================================//

    public MuPDFCore getMuPDFCore() {
        return core;
    }

    public int getNumberOfDisplayedPages() {
        return core.getDisplayPages();
    }

//======================================Document methods=======================================//
//======================================Document methods=======================================//
//======================================Document methods=======================================//

    public int getDocumentPagesCount() {
        return documentPagesCount;
    }

    public DocumentPage getDocumentPageAtIndex(int documentPageIndex) {
        return documentPages.get(documentPageIndex);
    }

    public void addDocumentPageAtIndex(DocumentPage documentPage, int documentPageIndex) {
        documentPages.put(documentPageIndex, documentPage);
    }

    public String getDocomentPath() {
        return documentRootDir + File.separator + documentName;
    }

    public String getEnrichementsPath() {
        return documentRootDir + File.separator + "enrichements" + File.separator;
    }

    public String getIssueRootPath() {
        return documentRootDir + File.separator;
    }

    public String getThumbnailPathAtIndex(int page) { return documentRootDir + "/thumbCache/" + page + ".bin"; }

    public String getIssueContentId() {
        return issueContentId;
    }

    public void setIssueContentId(String issueContentId) {
        this.issueContentId = issueContentId;
    }

    public String getDocumentName() { return documentName; }

    public ReaderDirection getReaderDirection() {
        return readerDirection;
    }

    public void setReaderDirection(ReaderDirection readerDirection) {
        this.readerDirection = readerDirection;
        core.setReadingInverted(this.readerDirection == ReaderDirection.RIGHT_TO_LEFT);
    }

    /**
     * Return the list of real positions at the selected view
     * @param viewIndex the currently selected view
     * @return the list of real positions, represented by their index value
     */
    public List<Integer> getRealPositionsAtSelectedView(int viewIndex) {
        List<Integer> positionList = new ArrayList<Integer>();

        if(core.getDisplayPages() == 2) {
            if(readerDirection == ReaderDirection.RIGHT_TO_LEFT) {
                if(viewIndex == 0) {
                    positionList.add(0);
                    positionList.add(-1);
                } else {
                    if(viewIndex * 2 == documentPagesCount) {
                        positionList.add(-1);
                    } else {
                        positionList.add(viewIndex * 2);
                    }
                    positionList.add(viewIndex * 2 - 1);
                }
            } else {
                if(viewIndex == 0) {
                    positionList.add(-1);
                    positionList.add(0);
                } else {
                    positionList.add(viewIndex * 2 - 1);
                    if(viewIndex * 2 == documentPagesCount) {
                        positionList.add(-1);
                    } else {
                        positionList.add(viewIndex * 2);
                    }
                }
            }
        } else {
            positionList.add(viewIndex);
        }

        return positionList;
    }

    /**
     * Return the list of real positions ajusted according to the reading direction.
     * Just add a documentPageCount inversion if RIGHT_TO_LEFT is set
     * @param viewIndex the currently selected view
     * @return the list of real ajusted positions, represented by their index value
     */
    public List<Integer> getPositionsAtSelectedView(int viewIndex) {
        List<Integer> positionsList = getRealPositionsAtSelectedView(viewIndex);

        if(readerDataHolder.getReaderDirection() == ReaderDirection.RIGHT_TO_LEFT) {
            for(int i = 0; i < positionsList.size(); i++) {
                int invertedValue;
                if(core.getDisplayPages() == 2 && readerDataHolder.getDocumentPagesCount() % 2 == 1) {
                    if(positionsList.get(i) == -1) {
                        invertedValue =  readerDataHolder.getDocumentPagesCount() - 1;
                    } else {
                        invertedValue =  readerDataHolder.getDocumentPagesCount() - positionsList.get(i) - 2;
                    }
                } else if(positionsList.get(i) == -1) {
                    continue;
                } else {
                    invertedValue =  readerDataHolder.getDocumentPagesCount() - positionsList.get(i) - 1;
                }

                positionsList.set(i, invertedValue);
            }
        }

        return positionsList;
    }

//================================Special display methods=======================================//
//================================Special display methods=======================================//
//================================Special display methods=======================================//

    public boolean isNightModeActivated() {
        return isNightModeActivated;
    }

    public void setNightModeActivated(boolean nightModeActivated) {
        this.isNightModeActivated = nightModeActivated;
    }

    public boolean isSinglePageInLandscapeActivated(Context context) {
        //If current config is not landscape, the isSinglePageInLandscapeActivated methods always return false
        if(context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }

        return isSinglePageInLandscapeActivated;
    }

    public void setSinglePageInLandscapeActivated(boolean singlePageInLandscapeActivated) {
        this.isSinglePageInLandscapeActivated = singlePageInLandscapeActivated;
    }

    public void setDisplayLinks(boolean linksAreDisplayed) {
        this.linksAreDisplayed = linksAreDisplayed;
    }

    public boolean isLinkDisplayed() {
        return linksAreDisplayed;
    }

    public void setColorLinks(String linkColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and that
        // exception is not caught here.
        this.linksColor = Color.parseColor(linkColor);
    }

    public int getLinksColor() {
        return linksColor;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

//======================================Enrichements methods=====================================//
//======================================Enrichements methods=====================================//
//======================================Enrichements methods=====================================//

    /**
     * Load enrichements data used for each page (video, slideshow ...), by calling the right parser
     */
    public void fillEnrichementsDataFromLocalJson(Context context) {
        // Read and parse failures are only printed, so a missing or malformed file leaves the
        // enrichment data unloaded without notifying the caller.
        try {
            //TODO try to create a method that will call this one every time we need to read a file
            String data = ReaderUtils.readClearDataFromLocalFile(getEnrichementsPath(), "published_v1.json");
            JSONObject dataJSON = new JSONObject(data);

            EnrichementsJSONParser.parseJson(dataJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Get re-flow data for each pages of the issue, and add each page (0-indexed) to the list
     * if it is not already in it.
     */
    public void loadReflowData() {
        try {
            // The JSON page numbers are 1-based and are stored 0-based, so page 1 becomes 0.
            // Duplicate pages are skipped, and repeated calls keep adding to the same list without
            // clearing it.
            String data = ReaderUtils.readClearDataFromLocalFile(getIssueRootPath() + File.separator + "reflow" + File.separator, "reflow.json");
            JSONArray dataJSON = new JSONArray(data);

            for(int i = 0; i < dataJSON.length(); i++) {
                JSONArray pages =  dataJSON.getJSONObject(i).getJSONArray("pages");
                for(int j = 0; j < pages.length(); j++) {
                    int page = pages.getInt(j) - 1;

                    if(!pageContentReflow.contains(page)) {
                        pageContentReflow.add(page);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check is reflow data are available at the selected page or not
     * @param page the selected page
     * @return true is reflow data are available on the page, false otherwise
     */
    public boolean isReflowAvailableAtPage(int page) {
        // The incoming page is first mirrored back for right-to-left reading. In double-page mode
        // reflow counts as available if either this page or the next one has reflow data.
        if(readerDirection == ReaderDirection.RIGHT_TO_LEFT) {
            page = documentPagesCount - page - 1;
        }

        boolean exist = false;
        if(core.getDisplayPages() == 2) {
            if(pageContentReflow.contains(page) || pageContentReflow.contains(page + 1)) {
                exist = true;
            }
        } else if(pageContentReflow.contains(page)){
            exist = true;
       }
        return exist;
    }

//======================================Concept Menu methods=====================================//
//======================================Concept Menu methods=====================================//
//======================================Concept Menu methods=====================================//

    /**
     * Add the new pageIndex in the LIFO (Last-In First-Out) stack. Newest page in first position
     * and keep and replace the older when stack size is over 6.
     * @param pageIndex the new added page index
     */
    public void updatePreviousPageLIFO(int pageIndex) {
        // The newest entry is always at index 0. Once a seventh entry arrives, the oldest (index
        // 6) is dropped, so at most six pages are kept.
        previousPageLIFO.add(0, pageIndex);

        if(previousPageLIFO.size() >= 7) {
            previousPageLIFO.remove(6);
        }
    }

    /**
     * Return true if there is page index pending in the stack, is = 0, return false
     */
    public boolean doPreviousPageButtonShouldBeDisplayed() { return previousPageLIFO.size() > 0; }

    /**
     * Pop the last page added (page is removed from the LIFO stack).
     * @return if there is an index in the stack, return it, return -1 otherwise
     */
    public int popLastPageIndexFromStack() {
        // Returns -1 when the stack is empty; callers must treat -1 as "no previous page".
        int previousPageIndex = -1;
        if(previousPageLIFO.size() > 0) {
            previousPageIndex = previousPageLIFO.get(0);
            previousPageLIFO.remove(0);
        }
        return previousPageIndex;
    }

//================================Reader setup settings methods==================================//
//================================Reader setup settings methods==================================//
//================================Reader setup settings methods==================================//

    public LandscapeMode getLandscapeMode() { return landscapeMode; }

    public void setLandscapeMode(LandscapeMode landscapeMode) {this.landscapeMode = landscapeMode; }

    public boolean isZoomingDisabled() { return zoomingDisabled; }

    public void setZoomingDisabled(boolean zoomingDisabled) { this.zoomingDisabled = zoomingDisabled; }

//===========================================Properties==========================================//
//===========================================Properties==========================================//
//===========================================Properties==========================================//

    public void destroyData() {
        // Cancelling only interrupts the task; a performNonCancellableOperation call already in
        // progress may still run to completion.
        if(delegateTask != null) {
            delegateTask.cancel(true);
        }
    }
}
