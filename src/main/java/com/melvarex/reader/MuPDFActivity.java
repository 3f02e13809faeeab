/*
 * Hosts a PDF reader screen. onCreate reads the launch extras and finds or creates a data-holder
 * fragment tagged "reader_data_holder". It then wires the reader view, menu, thumbnail cache,
 * preview timer and purchase popup to the anonymous callbacks at the bottom, and opens the page
 * saved in shared preferences. Page-change callbacks from the reader view update the thumbnail
 * selection, the previous-page history, the reflow button and the page timing in the events
 * manager. The page and the single-page choice are stored per issue. Closing through
 * finish(ReaderCloseAction) returns the close action, content id and play mode as result extras
 * and removes the data holder before the final finish().
 */
package com.melvarex.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.melvarex.commands.ReadIssueCommand.IssuePlayMode;
import com.melvarex.controllers.FCReadActivity.ReaderCloseAction;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder.ReaderDataHolderDelegate;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder.ReaderDirection;
import com.melvarex.readerpdfproto.controller.ReaderViewController;
import com.melvarex.readerpdfproto.model.ReaderConst;
import com.melvarex.readerpdfproto.muPDF.DocumentReaderView.DocumentReaderViewCallback;
import com.melvarex.readerpdfproto.utils.ThumbnailManager;
import com.melvarex.readerpdfproto.utils.ThumbnailManager.ThumbnailManagerDelegate;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.widget.readerMenu.BuyIssuePopupHandler;
import com.melvarex.widget.readerMenu.BuyIssuePopupHandler.BuyIssuePopupCallback;
import com.melvarex.widget.reflow.ReflowScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity containing the reader components.
 */
public class MuPDFActivity extends Activity {

    /**
     * Orientation policy parsed from the "readerOrientation" extra: "L" gives LANDSCAPE_ONLY, "P"
     * gives PORTRAIT_ONLY, and anything else, including a missing value, gives ALL_AVAILABLE.
     */
    public enum ReaderOrientation {PORTRAIT_ONLY, LANDSCAPE_ONLY, ALL_AVAILABLE}

    // Extras constants :
    private static final String EXTRAS_CONTENT_ID = "CONTENT_ID";
    private static final String EXTRAS_CONTENT_NAME = "CONTENT_NAME";
    private static final String EXTRAS_CONTENT_DATE = "CONTENT_DATE";
    /**
     * The root directory and document name are read only when no data holder with the tag exists
     * yet, so a holder that is reused keeps the document it was built with.
     */
    private static final String EXTRAS_DOCROOTDIR = "DOCROOTDIR";
    private static final String EXTRAS_DOCNAME = "DOCUMENT_NAME";
    private static final String EXTRAS_PLAYMODE = "PLAY_MODE";
    private static final String EXTRAS_PREVIEW_PERIOD = "PREVIEW_PERIOD";
    private static final String EXTRAS_ISSUE_PRICE = "ISSUE_PRICE";
    /**
     * The key is not used alone: it is combined with the content id through Utils.getDocumentKey
     * when the data holder is created.
     */
    private static final String EXTRAS_PDF_DECRYPTION_KEY = "PDF_DECRYPTION_KEY";
    private static final String EXTRAS_REFLOW_TYPE = "REFLOW_TYPE";
    /**
     * The string stored under this key must match a MozzoIssue.ReadingDirection constant name
     * exactly, because onCreate passes it to valueOf.
     */
    private static final String EXTRAS_READING_DIRECTION = "READING_DIRECTION";

    // Request code of the reflow screen :
    private static final int CLOSE_ON_EXIT_REQUEST_CODE = 1;

    /**
     * Set to null by finish(ReaderCloseAction), which is why updatePreviousPageStack and
     * onMoveToPageAtIndex check it before use.
     */
    private ReaderDataHolder readerDataHolder;

    private ReaderMenuView readerMenuView;
    private BookmarksMenuViewController bookmarksMenuViewController;

    private ReaderViewController readerViewController;

    private ThumbnailManager thumbnailManager;

    private PreviewManager previewManager;

    private BuyIssuePopupHandler buyIssuePopupHandler;

    private ReaderEventsManager readerEventsManager;

    private SharedPreferences sharedPreferences;
    /**
     * A single editor is shared by onPause and the single-page toggle, and each of their writes is
     * followed by a synchronous commit.
     */
    private Editor preferencesEditor;

    /**
     * Built from a resource format string and the content id, so every issue stores its own last
     * page in "reader_prefs".
     */
    private String pageNumberPrefName;
    /**
     * Static, so all instances share it, and each call to initialiseReaderData overwrites it with
     * the key for the issue being opened.
     */
    private static String SINGLE_PAGE_PREF_NAME;
    private String pdfDecryptionKey;
    /**
     * Not interpreted here; it is forwarded unchanged to the reflow screen as "REFLOW_TYPE".
     */
    private String reflowTypeValue;

    private String contentName;
    private String contentDate;
    private String issueContentId;
    /**
     * The page used when no position is saved and the target of the cover thumbnail. It stays 0
     * for left-to-right reading; onCreate sets it to the last index for right-to-left.
     */
    private int firstPageIndex;
    private MozzoIssue.ReadingDirection readingDirection;

    /**
     * Determines if the current page should be added to the previous pages history.
     */
    private boolean recordPageInHistory;

    /**
     * Only PREVIEW starts the preview timer on resume and pauses it on pause; in every other mode
     * onResume lifts the screenshot block.
     */
    private IssuePlayMode issuePlayMode;
    /**
     * Read with getInt, so a missing extra gives 0; it is passed to the preview manager on each
     * resume.
     */
    private int previewDurationInSeconds;
    private String issuePrice;

    /**
     * Assigned in initialiseReaderData after the core check, so it is unset when the reader closes
     * from onCreate.
     */
    private ReaderOrientation readerOrientation;


    /**
     * Setup order matters: window flags come before setContentView, the data holder before
     * anything that reads the document, and the reader fragment and events manager before the
     * menu, whose first show calls both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The activity has no title bar :
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Prevents screen shot :
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);

        // Per-issue page numbers and single-page toggles live in this private preferences file.
        sharedPreferences = getSharedPreferences("reader_prefs", Context.MODE_PRIVATE);
        preferencesEditor = sharedPreferences.edit();

        // The launch intent must carry extras; every read below dereferences the bundle.
        Bundle extras = getIntent().getExtras();
        issueContentId = extras.getString(EXTRAS_CONTENT_ID);
        contentName = extras.getString(EXTRAS_CONTENT_NAME);
        contentDate = extras.getString(EXTRAS_CONTENT_DATE);

        // The play-mode extra must be a valid IssuePlayMode name; the value is also echoed back in
        // the result extras.
        issuePlayMode = IssuePlayMode.valueOf(extras.getString(EXTRAS_PLAYMODE));
        previewDurationInSeconds = extras.getInt(EXTRAS_PREVIEW_PERIOD);
        issuePrice = extras.getString(EXTRAS_ISSUE_PRICE);

        pdfDecryptionKey = extras.getString(EXTRAS_PDF_DECRYPTION_KEY);
        reflowTypeValue = extras.getString(EXTRAS_REFLOW_TYPE);
        readingDirection = MozzoIssue.ReadingDirection.valueOf(extras.getString(EXTRAS_READING_DIRECTION));

        // Must run before the core check below, since it creates or fetches the holder that owns
        // the core.
        initialiseReaderData(extras);
        // A document that could not be opened (missing or damaged) leaves no core to read from:
        // the reader closes at once, before anything is set up on it.
        if (readerDataHolder.getMuPDFCore() == null) {
            // Calls Activity.finish directly and skips this class's finish override, because
            // thumbnailManager and readerEventsManager, which the override uses, are not yet
            // assigned here.
            super.finish();
            return;
        }

        readerEventsManager = new ReaderEventsManager(contentName, contentDate);

        // For example, a pattern containing a single %s together with content id "42" gives a key
        // unique to that issue.
        pageNumberPrefName = String.format(getString(R.string.page_number_preference_name), issueContentId);

        // Publishes this app's close string id through a static field of ReaderConst before the
        // reader fragment is inflated.
        ReaderConst.TEXT_CLOSE_RES_ID = R.string.close;

        setContentView(R.layout.reader_layout);
        // The reader fragment is declared in the layout, so it can only be found by id after
        // setContentView.
        readerViewController = (ReaderViewController) getFragmentManager().findFragmentById(R.id.reader_fragment);
        readerViewController.setDocumentReaderViewCallback(documentReaderViewCallback);

        // A shared instance; its delegate is replaced so thumbnails are decoded through this
        // activity's delegate.
        thumbnailManager = ThumbnailManager.getInstance();
        thumbnailManager.setThumbnailManagerDelegate(thumbnailManagerDelegate);

        // Must follow the assignment of readerViewController and readerEventsManager, because
        // showing the menu on a fresh launch calls both.
        initialiseReaderMenu(savedInstanceState);

        readerDataHolder.loadReflowData();

        // At first launch, the initial page is the one stored in shared preferences :
        if (readerDataHolder.getReaderDirection() == ReaderDirection.RIGHT_TO_LEFT) {
            // For example, a 20-page right-to-left document starts from index 19 when nothing is
            // saved.
            firstPageIndex = readerDataHolder.getDocumentPagesCount() - 1;
        }
        // Falls back to firstPageIndex when this issue has no saved page.
        int pageNum = sharedPreferences.getInt(pageNumberPrefName, firstPageIndex);

        if (readerDataHolder.getReaderDirection() == ReaderDataHolder.ReaderDirection.LEFT_TO_RIGHT) {
            // If a left-to-right reader reopens on a saved page other than the first, that page is
            // not pushed on the first page change. Right-to-left readers keep the field's default
            // false, so their first page change is never pushed either. updatePreviousPageStack
            // turns recording on after the first change in both cases.
            recordPageInHistory = pageNum == firstPageIndex;
        }

        readerViewController.goToPage(pageNum);
        checkIfReflowButtonShouldBeDisplayed();
        // When the start page is 0, the same steps that onMoveToPageAtIndex performs are run here
        // directly: fill enrichments, select the thumbnails and start page timing.
        if (pageNum == 0) {
            // The enrichements are not displayed Yet !
            readerViewController.fillSelectedPageWithEnrichements(readerDataHolder.getPositionsAtSelectedView(pageNum));
            List<Integer> positionsList = readerDataHolder.getPositionsAtSelectedView(pageNum);
            readerMenuView.setThumbSelectedAtIndex(positionsList);
            readerEventsManager.startCountingTimeForPages(readerDataHolder.getPositionsAtSelectedView(pageNum));
        }

        // Shared instance; this activity's callback replaces any earlier one.
        previewManager = PreviewManager.getPreviewManager();
        previewManager.setPreviewManagerCallback(previewManagerCallback);

        buyIssuePopupHandler = new BuyIssuePopupHandler();
        buyIssuePopupHandler.setBuyIssuePopupCallback(buyIssuePopupCallback);
        // The price is handed to the popup before any preview can end.
        buyIssuePopupHandler.setIssuePrice(issuePrice);

        // Paired with the reversed transition set in finish().
        overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

        // Starts the data holder's non-cancellable operation only after the menu exists, because
        // the delegate's cover update writes to readerMenuView.
        readerDataHolder.launchNonCancellableOperation();

        /* Display the cover thumbnail if it already exists : */
        File coverThumb = new File(readerDataHolder.getThumbnailPathAtIndex(0));
        // A cover thumbnail already on disk is shown at once, without waiting for the
        // cache-filling pass.
        if (coverThumb.exists()) {
            readerMenuView.setCoverThumbFilePath(readerDataHolder.getThumbnailPathAtIndex(0));
        }

        // The screen orientation is set :
        configureReaderOrientation();
    }

    /**
     * Initialise the readerData from the launch extras.
     *
     * @param extras A bundle containing the reader configuration.
     */
    private void initialiseReaderData(Bundle extras) {
        // Formatting with Locale.US keeps the key independent of the device locale; the key is a
        // fixed prefix, an underscore and the content id.
        SINGLE_PAGE_PREF_NAME = String.format(Locale.US, "%s_%s", "SinglePageInLandscapeActivated", issueContentId);

        FragmentManager fragmentManager = getFragmentManager();
        // An existing fragment with this tag is reused instead of building and opening the
        // document again.
        readerDataHolder = (ReaderDataHolder) fragmentManager.findFragmentByTag("reader_data_holder");
        if (readerDataHolder == null) {
            // The document key passed here is derived from the content id and the decryption key
            // read just before this call.
            readerDataHolder = ReaderDataHolder.newInstance(extras.getString(EXTRAS_DOCROOTDIR),
                    extras.getString(EXTRAS_DOCNAME), Utils.getDocumentKey(issueContentId, pdfDecryptionKey));
            // commit() only schedules the add, so the method keeps working through the local
            // reference rather than a new lookup.
            fragmentManager.beginTransaction().add(readerDataHolder, "reader_data_holder").commit();
        }
        // Set on both new and reused holders so its callbacks point at this activity instance.
        readerDataHolder.setReaderDataHolderDelegate(readerDataHolderDelegate);
        // Without a core, every later setting is skipped; onCreate sees the same null and closes
        // the reader.
        if (readerDataHolder.getMuPDFCore() == null) {
            return;
        }

        readerDataHolder.setIssueContentId(issueContentId);

        if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
            readerDataHolder.setReaderDirection(ReaderDirection.RIGHT_TO_LEFT);
        } else {
            readerDataHolder.setReaderDirection(ReaderDirection.LEFT_TO_RIGHT);
        }

        // The current display size in pixels is stored in the holder once, at creation.
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        readerDataHolder.setScreenWidth(screenSize.x);
        readerDataHolder.setScreenHeight(screenSize.y);

        boolean linksAreDisplayed = false;
        // The value "1" turns links on and any other integer turns them off; a missing or empty
        // value also leaves them off.
        String pdfLinksDisplayedValue = extras.getString("pdfLinksDisplayed");
        if (!TextUtils.isEmpty(pdfLinksDisplayedValue)) {
            if (Integer.valueOf(pdfLinksDisplayedValue) == 1) {
                linksAreDisplayed = true;
            } else {
                linksAreDisplayed = false;
            }
        }
        readerDataHolder.setDisplayLinks(linksAreDisplayed);

        // A missing or empty colour falls back to a fixed default colour string.
        String linksColor = extras.getString("pdfLinksColor");
        if (TextUtils.isEmpty(linksColor)) {
            linksColor = "#28000000";
        }
        readerDataHolder.setColorLinks(linksColor);

        // Stored here and applied later by configureReaderOrientation at the end of onCreate.
        readerOrientation = parseReaderOrientationProperty(extras.getString("readerOrientation"));

        boolean isZoomingDisabled;
        // A missing key counts as zoom enabled; only the string "0" (zoomEnabled off) disables
        // zooming.
        if (extras.containsKey("zoomEnabled"))
            if (TextUtils.equals(extras.getString("zoomEnabled"), "0")) {
                isZoomingDisabled = true;
            } else {
                isZoomingDisabled = false;
            }
        else {
            isZoomingDisabled = false;
        }
        readerDataHolder.setZoomingDisabled(isZoomingDisabled);

        // "S" gives SINGLE_PAGE_ONLY, "D" gives DOUBLE_PAGE_ONLY, and anything else gives
        // ALL_AVAILABLE.
        readerDataHolder.setLandscapeMode(parseLandscapeModeProperty(extras.getString("landscapeMode")));

        boolean isSinglePageInAspectFit = TextUtils.equals(extras.getString("singlePageScaleMode"), "Fit");
        // A stored choice for this issue wins. Without one, single-page is on unless the scale
        // mode is "Fit". DOUBLE_PAGE_ONLY forces it off either way: with scale mode "Fit" and
        // nothing stored, the default is false, and with a stored true but DOUBLE_PAGE_ONLY the
        // result is still false.
        boolean singlePageInLandscapeActivated = sharedPreferences.getBoolean(SINGLE_PAGE_PREF_NAME,
                !isSinglePageInAspectFit) && readerDataHolder.getLandscapeMode() != ReaderDataHolder.LandscapeMode
                .DOUBLE_PAGE_ONLY;
        readerDataHolder.setSinglePageInLandscapeActivated(singlePageInLandscapeActivated);
    }

    /**
     * Parse the readerOrientation property and provide the associated ReaderOrientation enum.
     *
     * @param readerOrientationString The readerOrientation property value.
     * @return The associated ReaderOrientation enum.
     */
    private ReaderOrientation parseReaderOrientationProperty(String readerOrientationString) {
        // TextUtils.equals accepts null, so a missing property falls through to ALL_AVAILABLE.
        return TextUtils.equals(readerOrientationString, "L") ? ReaderOrientation.LANDSCAPE_ONLY : TextUtils.equals
                (readerOrientationString, "P") ? ReaderOrientation.PORTRAIT_ONLY : ReaderOrientation.ALL_AVAILABLE;
    }

    /**
     * Parse the landscapeMode property and provide the associated LandscapeMode enum.
     *
     * @param landscapeModeString The landscapeMode property value.
     * @return The associated LandscapeMode enum.
     */
    private ReaderDataHolder.LandscapeMode parseLandscapeModeProperty(String landscapeModeString) {
        // A null or unrecognised value yields ALL_AVAILABLE, because TextUtils.equals returns
        // false for null against the literals.
        return TextUtils.equals(landscapeModeString, "S") ? ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY : TextUtils
                .equals(landscapeModeString, "D") ? ReaderDataHolder.LandscapeMode.DOUBLE_PAGE_ONLY : ReaderDataHolder
                .LandscapeMode.ALL_AVAILABLE;
    }

    /**
     * Configure the screen orientation according to the readerOrientation value.
     */
    private void configureReaderOrientation() {
        // The sensor variants let the device turn within the allowed orientation, and
        // ALL_AVAILABLE leaves the requested orientation untouched.
        switch (readerOrientation) {
            case PORTRAIT_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case LANDSCAPE_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    /**
     * Initialise the reader menu according to the different charged data.
     *
     * @param savedInstanceState the saved state of the activity.
     */
    private void initialiseReaderMenu(Bundle savedInstanceState) {
        // The callback is attached before any menu state is restored below.
        readerMenuView = (ReaderMenuView) findViewById(R.id.reader_menu_view);
        readerMenuView.setMenuViewCallback(menuViewCallback);
        // Single page mode button :
        boolean isSinglePageModeButtonVisible = readerDataHolder.getLandscapeMode() ==
                ReaderDataHolder.LandscapeMode.ALL_AVAILABLE && getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        // The single-page toggle appears only when both landscape layouts are allowed and the
        // device is currently in landscape.
        readerMenuView.setSinglePageModeButtonVisible(isSinglePageModeButtonVisible);
        readerMenuView.setSinglePageModeButtonActivated(readerDataHolder.isSinglePageInLandscapeActivated(this));

        bookmarksMenuViewController = new BookmarksMenuViewController(readerMenuView.getBookmarksMenuView());
        bookmarksMenuViewController.configureBookmarksManager();

        // One thumbnail path per document page, in document index order.
        List<String> thumbsPaths = new ArrayList<>();
        for (int i = 0; i < readerDataHolder.getDocumentPagesCount(); i++) {
            thumbsPaths.add(readerDataHolder.getThumbnailPathAtIndex(i));
        }
        // Portrait-only readers get single-page thumbnails even when the landscape mode is
        // ALL_AVAILABLE.
        boolean isOnlySinglePage = readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode
                .SINGLE_PAGE_ONLY || getReaderOrientation() == ReaderOrientation.PORTRAIT_ONLY;
        readerMenuView.initialiseCheminDeFerView(thumbsPaths, readerDataHolder.getReaderDirection() ==
                ReaderDataHolder.ReaderDirection.RIGHT_TO_LEFT, isOnlySinglePage);

        // On a fresh launch the menu opens animated, and it hides after 2000 ms unless the user
        // has opened the bookmarks or the thumbnail strip in the meantime.
        if (savedInstanceState == null) {
            showMenuViewAndSendTag(true);
            readerMenuView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!readerMenuView.isBookmarksViewShown() && !readerMenuView.isCheminDeFerViewShown()) {
                        closeMenuViewAndSendTag();
                    }
                }
            }, 2000);
        } else {

            // On recreation the menu element stored by onSaveInstanceState is restored without
            // animation.
            ReaderMenuView.ShownMenuElement shownMenuElement = ReaderMenuView.ShownMenuElement.valueOf(savedInstanceState
                    .getString("MENU_STATE"));
            switch (shownMenuElement) {
                case TOP_BAR_ONLY:
                    showMenuViewAndSendTag(false);
                    break;
                case CHEMIN_DE_FER:
                    showMenuViewAndSendTag(false);
                    readerMenuView.setCheminDeFerViewShownAnimated(true, false);
                    // Re-reads the saved page, which onPause wrote before the activity was
                    // recreated.
                    int pageNum = sharedPreferences.getInt(pageNumberPrefName, firstPageIndex);
                    centerPreviewAtPosition(pageNum);
                    break;
                case BOOKMARK:
                    showMenuViewAndSendTag(false);
                    readerMenuView.setBookmarksViewShownAnimated(true, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Center the previews at the specified position.
     *
     * @param pageNum The specified position.
     */
    private void centerPreviewAtPosition(int pageNum) {
        boolean doublePageInverted = readerDataHolder.getReaderDirection() == ReaderDirection.RIGHT_TO_LEFT &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Passes 0.5 when reading right to left in landscape, and 0.25 in every other case.
        readerMenuView.centerPreviewAtPosition(pageNum, doublePageInverted ? 0.5f : 0.25f);
    }

    /**
     * Show the reader menu and send the menu opened tag.
     *
     * @param animated A boolean indicating if the menu should animate its opening.
     */
    private void showMenuViewAndSendTag(boolean animated) {
        // Links are shown whenever the menu opens and hidden again when it closes.
        readerMenuView.showMenuAnimated(animated);
        readerViewController.showLinks();
        readerEventsManager.sendMenuOpenedTag();
    }

    /**
     * Close the reader menu and send the menu closed tag.
     */
    private void closeMenuViewAndSendTag() {
        readerMenuView.hideMenu();
        readerViewController.hideLinks();
        readerEventsManager.sendMenuClosedTag();
    }

    /**
     * Add the index to the previous pages stack if {@link #recordPageInHistory} is set to true.
     * Also updates the previous page button visibility.
     *
     * @param index The index of the previous page displayed.
     */
    private void updatePreviousPageStack(int index) {
        // The current page is added to previous pages' stack :
        if (recordPageInHistory && readerDataHolder != null) {
            // The index is pushed only when recording is on; the previous-page button is refreshed
            // to match the stack.
            readerDataHolder.updatePreviousPageLIFO(index);
            updatePreviousPageButtonVisibility();
        }
        // Recording is switched back on after every page change, so one false setting, from the
        // back button or the initial restore, skips a single push.
        recordPageInHistory = true;
    }

    /**
     * Updates the previous page button visibility.
     */
    private void updatePreviousPageButtonVisibility() {
        // The data holder decides visibility, presumably from the state of the history stack.
        if (readerDataHolder.doPreviousPageButtonShouldBeDisplayed()) {
            readerMenuView.setPreviousPageButtonVisible(true);
        } else {
            readerMenuView.setPreviousPageButtonVisible(false);
        }
    }

    /**
     * Show the reflow button if a reflow data is available for this page.
     */
    private void checkIfReflowButtonShouldBeDisplayed() {
        // Is there reflow data for the displayed page ?
        if (readerDataHolder.isReflowAvailableAtPage(readerViewController.getDisplayedPageRealIndex())) {
            // Called after menu changes and page moves, so the button follows the page currently
            // displayed.
            readerMenuView.setReflowButtonShownAnimated(true);
        } else {
            readerMenuView.setReflowButtonShownAnimated(false);
        }
    }

    /**
     * Lock the screen rotation according to the reader orientation if necessary.
     */
    private void lockScreenRotation() {
        // ALL_AVAILABLE readers are pinned to their current orientation with the non-sensor
        // constants, while fixed policies simply re-apply their sensor setting.
        if (readerOrientation == ReaderOrientation.ALL_AVAILABLE) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    break;
            }
        } else {
            configureReaderOrientation();
        }
    }

    /**
     * Also read by initialiseReaderMenu to force single-page thumbnails.
     */
    public ReaderOrientation getReaderOrientation() {
        return readerOrientation;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the preview countdown while the screen is not in front; onResume restarts it.
        if (issuePlayMode == IssuePlayMode.PREVIEW) {
            previewManager.pausePreview();
        }
        // Bookmarks and the current page are saved on every pause, so a reopen or recreation
        // resumes where the user left off.
        bookmarksMenuViewController.saveBookmarkData();
        readerViewController.pauseMediaInCurrentPage();

        // The reader position is stored :
        int pageNum = readerViewController.getDisplayedPageRealIndex();
        preferencesEditor.putInt(pageNumberPrefName, pageNum);
        // commit writes synchronously, so the position is stored before the activity can be
        // stopped.
        preferencesEditor.commit();

        // Closes the timing of the current pages; onMoveToPageAtIndex or onCreate starts the next
        // count.
        readerEventsManager.tagMovedOffPages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Enrichments are cleared on stop and refilled in onRestart.
        readerViewController.clearEnrichementsInCurrentPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // initialiseReaderMenu reads this string back with ShownMenuElement.valueOf.
        state.putString("MENU_STATE", readerMenuView.getShownMenuElement().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In preview mode the countdown restarts 300 ms after resume, unless the purchase popup is
        // already up.
        if (issuePlayMode == IssuePlayMode.PREVIEW && !buyIssuePopupHandler.isPopupShowing()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    previewManager.startPreviewForContentId(issueContentId, previewDurationInSeconds);
                }
            }, 300);
        } else {
            // In every other case, including preview with the popup showing, the screenshot block
            // set in onCreate is lifted.
            getWindow().clearFlags(LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redisplay the enrichements of the displayed page.
        int realIndex = readerViewController.getDisplayedPageRealIndex();
        // The displayed real index is first converted to a document index, and the page positions
        // are then looked up from it.
        List<Integer> positionsList = readerDataHolder.getPositionsAtSelectedView(readerViewController.convertRealIndexToDocIndex(realIndex));
        readerViewController.fillSelectedPageWithEnrichements(positionsList);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the purchase popup; only a second press closes the reader.
        if (buyIssuePopupHandler != null && buyIssuePopupHandler.isPopupShowing()) {
            buyIssuePopupHandler.hidePopup();
        } else {
            finish(ReaderCloseAction.DEFAULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The reflow screen works in left-to-right numbering, so for right-to-left readers the
        // returned index is mirrored back. For example, with 10 pages a returned 2 becomes 10 - 2
        // - 1 = 7.
        if (requestCode == CLOSE_ON_EXIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int lastSelectedPageIndex = data.getIntExtra("LAST_SELECTED_PAGE", -1);
            if (readerDataHolder.getReaderDirection() == ReaderDirection.RIGHT_TO_LEFT) {
                lastSelectedPageIndex = readerDataHolder.getDocumentPagesCount() - lastSelectedPageIndex - 1;
            }
            readerViewController.goToPage(lastSelectedPageIndex);
        }
    }

    /**
     * Closes the reader with a result intent holding the close action, content id and play mode,
     * sends a statistics tag, and removes the data holder. It then calls the overridden finish().
     * The holder is destroyed only if the tagged fragment is still registered, and the field is
     * then set to null, so page callbacks that check it stop working.
     */
    public void finish(ReaderCloseAction readerCloseAction) {
        Intent returnIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("READER_CLOSE_ACTION", readerCloseAction.toString());
        extras.putString("CONTENT_ID", issueContentId);
        extras.putString("PLAY_MODE", issuePlayMode.toString());
        returnIntent.putExtras(extras);
        setResult(RESULT_OK, returnIntent);

        // A statistics tag for closing the reader is sent with the content name on each call.
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder
                (StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("exitReader").xityMessage
                ("contentPubName::lecture::fermeture_lecture")
                .contentName(contentName).xitiType(XitiType.navigation).xityLevel2(2).build());

        Fragment fragment = getFragmentManager().findFragmentByTag("reader_data_holder");
        if (fragment != null) {
            readerDataHolder.destroyData();
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        readerDataHolder = null;
        // Goes through the override below, which clears the thumbnail cache and tears down the
        // events manager.
        finish();
    }

    @Override
    public void finish() {
        // Every exit path passes through here, including onExitReaderClicked through
        // finish(ReaderCloseAction).
        thumbnailManager.clearCache();
        // Close paths that go through the override tear down both shared managers here.
        readerEventsManager.destroyEventsManager();
        super.finish();
        // The transition must be set after super.finish to take effect for the closing animation.
        overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
    }

    @Override
    public void onDestroy() {
        // The reader layout is torn down before the superclass, while the fragment view still
        // exists; a reader closed in onCreate has none.
        if (readerViewController != null) {
            // The layout is destroyed before the superclass runs while the fragment view still
            // exists; a reader closed in onCreate has no controller.
            readerViewController.destroyReaderLayout();
        }
        super.onDestroy();
    }

    /**
     * Callback for {@link ThumbnailManager}.
     */
    private ThumbnailManagerDelegate thumbnailManagerDelegate = new ThumbnailManagerDelegate() {

        @Override
        public Bitmap getThumbnailBitmap(String imagPath) {
            // Returns null when the thumbnail file does not exist yet, and otherwise the decrypted
            // bitmap.
            File mCachedBitmapFile = new File(imagPath);
            if (mCachedBitmapFile.exists()) {
                return FileProxy.readEncryptedBitmapFromFile(mCachedBitmapFile);
            }
            return null;
        }
    };

    /**
     * Callback for {@link ReaderViewController}.
     */
    private DocumentReaderViewCallback documentReaderViewCallback = new DocumentReaderViewCallback() {

        @Override
        public void onTapMainDocArea() {
            // A tap toggles the menu; the reflow button is rechecked only when closing.
            if (readerMenuView.isMenuVisible()) {
                closeMenuViewAndSendTag();
                checkIfReflowButtonShouldBeDisplayed();
            } else {
                showMenuViewAndSendTag(true);
            }
            // Non-permanent enrichments are hidden on every tap, whether the menu opens or closes.
            readerViewController.hideNonPermanentEnrichementsInCurrentPage();
        }

        @Override
        public void onMoveToPageAtIndex(int index) {
            // Skipped once finish(ReaderCloseAction) has cleared the data holder.
            if (readerDataHolder != null) {
                // New page is selected in thumbnail view :
                List<Integer> positionsList = readerDataHolder.getPositionsAtSelectedView(index);
                // The same position list drives the thumbnail selection, the enrichments and the
                // page timing.
                readerMenuView.setThumbSelectedAtIndex(positionsList);
                readerViewController.fillSelectedPageWithEnrichements(positionsList);
                checkIfReflowButtonShouldBeDisplayed();

                readerEventsManager.startCountingTimeForPages(positionsList);
            }
        }

        @Override
        public void onMovedOffPageAtIndex(int index) {
            // The page being left is pushed to the history before its enrichments are cleared and
            // its timing closed.
            updatePreviousPageStack(index);
            // We clean the previous page from all non-permanent enrichments :
            readerViewController.clearEnrichementsInCurrentPage();

            // Time counting finished.
            readerEventsManager.tagMovedOffPages();
        }

        @Override
        public void onDocMotion() {
            // Document motion only closes the menu and never opens it.
            if (readerMenuView.isMenuVisible()) {
                closeMenuViewAndSendTag();
                checkIfReflowButtonShouldBeDisplayed();
            }
        }
    };

    /**
     * Callback for {@link ReaderDataHolder}.
     */
    private ReaderDataHolderDelegate readerDataHolderDelegate = new ReaderDataHolderDelegate() {

        @Override
        public void performNonCancellableOperation() {
            // Captured once in a final local so the loop and the posted runnable use the same
            // holder for the whole pass.
            final ReaderDataHolder holder = readerDataHolder;
            // We will fill the thumbnail cache :
            for (int index = 0; index < holder.getDocumentPagesCount(); index++) {
                // At index 1 the cover, index 0, has already been processed, so it is posted to
                // the menu on the UI thread. A one-page document never reaches this branch here.
                if (index == 1) {
                    // The cover thumbnail has been processed, it is displayed in the menu :
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            readerMenuView.setCoverThumbFilePath(holder.getThumbnailPathAtIndex(0));
                        }
                    });
                }
                // Thumbnails already in memory or not yet written to disk are skipped; the rest
                // are decrypted and cached under their path.
                if (!thumbnailManager.isThumbCached(holder.getThumbnailPathAtIndex(index))) {
                    File mCachedBitmapFile = new File(holder.getThumbnailPathAtIndex(index));
                    if (mCachedBitmapFile.exists()) {
                        Bitmap thumbBitmap = FileProxy.readEncryptedBitmapFromFile(mCachedBitmapFile);
                        thumbnailManager.addBitmapToMemoryCache(holder.getThumbnailPathAtIndex(index),
                                thumbBitmap);
                    }
                }
            }
        }
    };

    /**
     * Callback for {@link BuyIssuePopupHandler}.
     */
    private BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopupCallback() {

        @Override
        public void onDialogDismissed() {
            // Dismissing the popup closes the reader with the default action, while the buy button
            // returns PURCHASE.
            finish(ReaderCloseAction.DEFAULT);
        }

        @Override
        public void onBuyIssueButtonClicked() {
            finish(ReaderCloseAction.PURCHASE);
        }
    };

    /**
     * Callback for {@link ReaderMenuView}.
     */
    private ReaderMenuView.ReaderMenuViewCallback menuViewCallback = new ReaderMenuView.ReaderMenuViewCallback() {

        @Override
        public void onPreviousPageButtonClicked() {
            // Recording is turned off first so that the jump back does not push the page being
            // left, and a result of -1 means the stack is empty, in which case no page change
            // happens.
            readerViewController.hideLinks();
            recordPageInHistory = false;
            if (readerMenuView.isBookmarksViewShown()) {
                readerMenuView.setBookmarksViewShownAnimated(false, true);
            }
            if (readerMenuView.isCheminDeFerViewShown()) {
                readerMenuView.setCheminDeFerViewShownAnimated(false, true);
            }
            int lastPageIndex = readerDataHolder.popLastPageIndexFromStack();
            if (lastPageIndex > -1) {
                readerViewController.goToPage(lastPageIndex);
                updatePreviousPageButtonVisibility();
                readerViewController.showLinks();
            }

            readerEventsManager.sendPreviousPageTag();
        }

        @Override
        public void onExitReaderClicked() {
            finish(ReaderCloseAction.DEFAULT);
        }

        @Override
        public void onToggleSinglePageButtonClicked() {
            // The current state is read from the holder and then negated for the view, the button
            // and the stored preference.
            boolean isSinglePageModeActivated = readerDataHolder.isSinglePageInLandscapeActivated(MuPDFActivity.this);
            closeMenuViewAndSendTag();
            checkIfReflowButtonShouldBeDisplayed();
            readerViewController.toggleSinglePageMode(!isSinglePageModeActivated);
            readerMenuView.setSinglePageModeButtonActivated(!isSinglePageModeActivated);
            // Stored under the per-issue key, which initialiseReaderData reads on the next launch.
            preferencesEditor.putBoolean(SINGLE_PAGE_PREF_NAME, !isSinglePageModeActivated);
            preferencesEditor.commit();
        }

        @Override
        public void onShowCheminDeFerButtonClicked() {
            // The thumbnail button toggles: when the strip is open it closes the whole menu, and
            // otherwise it opens the strip animated.
            if (readerMenuView.isCheminDeFerViewShown()) {
                closeMenuViewAndSendTag();
                checkIfReflowButtonShouldBeDisplayed();
            } else {
                readerMenuView.setCheminDeFerViewShownAnimated(true, true);
            }
            updatePreviousPageButtonVisibility();
            // The strip is centred on the displayed page after every toggle.
            centerPreviewAtPosition(readerViewController.getDisplayedPageRealIndex());

            readerEventsManager.sendCheminDeFerOpenedTag();
        }

        @Override
        public void onBookmarksButtonClicked() {
            if (readerMenuView.isBookmarksViewShown()) {
                closeMenuViewAndSendTag();
                checkIfReflowButtonShouldBeDisplayed();
            } else {
                readerMenuView.setBookmarksViewShownAnimated(true, true);
            }
            updatePreviousPageButtonVisibility();
        }

        @Override
        public void onPreviewClickedAtIndex(int index) {
            closeMenuViewAndSendTag();
            // The thumbnail index is passed to goToPage without any direction mirroring.
            readerViewController.goToPage(index);
        }

        @Override
        public void onCoverThumbClicked() {
            closeMenuViewAndSendTag();
            // Right-to-left documents jump to the last index here, since firstPageIndex was set to
            // it in onCreate.
            readerViewController.goToPage(firstPageIndex);
        }

        @Override
        public void onBookmarkClickedAtIndex(int index) {
            closeMenuViewAndSendTag();
            // Bookmark indexes are mirrored for right-to-left documents. For example, with 12
            // pages, index 0 gives page 11.
            int pageIndex = readerDataHolder.getReaderDirection() == ReaderDataHolder.ReaderDirection.RIGHT_TO_LEFT ?
                    readerDataHolder.getDocumentPagesCount() - index - 1 : index;
            readerViewController.goToPage(pageIndex);
        }

        @Override
        public void onOpenReflowButtonClicked() {
            readerEventsManager.sendReflowOpenedTag(contentName);

            Intent intent = new Intent(MuPDFActivity.this, ReflowScreenActivity.class);
            int pageNumber = readerViewController.getDisplayedPageRealIndex();
            if (readerDataHolder.getReaderDirection() == ReaderDirection.RIGHT_TO_LEFT) {
                // The reflow screen always receives left-to-right numbering, which matches the
                // LEFT_TO_RIGHT direction sent with it; onActivityResult mirrors the returned page
                // back.
                pageNumber = readerDataHolder.getDocumentPagesCount() - pageNumber - 1;
            }
            intent.putExtra("CURRENT_PAGE", pageNumber);

            intent.putExtra("CONTENT_ID", readerDataHolder.getIssueContentId());
            intent.putExtra("ISSUE_ROOTDIR", readerDataHolder.getIssueRootPath());
            intent.putExtra("READING_DIRECTION", MozzoIssue.ReadingDirection.LEFT_TO_RIGHT.toString());
            intent.putExtra("REFLOW_TYPE", reflowTypeValue);

            // onActivityResult handles the page chosen in the reflow screen.
            startActivityForResult(intent, CLOSE_ON_EXIT_REQUEST_CODE);
        }
    };

    /**
     * Callback for {@link PreviewManager}.
     */
    private PreviewManager.PreviewManagerCallback previewManagerCallback = new PreviewManager.PreviewManagerCallback() {
        @Override
        public void onPreviewPeriodHasFinished() {
            // 300 ms after the preview ends, the purchase popup is shown over the root view and
            // the rotation is locked so the popup stays in one orientation.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    buyIssuePopupHandler.showBuyIssuePopup(MuPDFActivity.this, MuPDFActivity.this.getWindow()
                            .getDecorView().getRootView());
                    lockScreenRotation();
                }
            }, 300);
        }
    };
}
