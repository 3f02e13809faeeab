/*
 * Gives reader tests one route to an issue in the library and helpers for touching the reader.
 * libraryWithIssue clears the static singletons, launches and closes the interstitial. It then
 * queues the issue's parts on the download facade and settles the device so the download and
 * installation can finish, then opens the library. open then taps the issue's title. The gesture
 * helpers build raw MotionEvent sequences sent straight to a view, and middleOfShownPage reads the
 * page view's private bitmap.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.readerpdfproto.muPDF.DocumentReaderView;
import com.melvarex.readerpdfproto.view.ReaderPageLayout;
import com.melvarex.utils.IssueAccessFacade;

import org.robolectric.util.ReflectionHelpers;

/**
 * What the reader tests share: the app started on the device, an issue of the stub server's catalogue queued by the
 * test's own call (no purchase is made), downloaded through DownloadService and installed by IssueSetUpHandler, then
 * opened from the library, which opens it through ReadIssueCommand (request 103).
 */
public final class ReaderTestSupport
{
    /** The app's singletons, dropped before each test as a new process starts without them. */
    private static final String[][] SINGLETONS = {
            {"com.melvarex.utils.IssueAccessFacade", "downloadIssueManagerSharedInstance"},
            {"com.melvarex.utils.PreviewManager", "previewManager"},
            {"com.melvarex.utils.BookmarksManager", "bookmarksManager"},
            {"com.melvarex.readerpdfproto.utils.ThumbnailManager", "instance"}};

    private ReaderTestSupport()
    {
    }

    /** Starts the app, downloads the whole issue (document, enrichments, reflow) and opens the library. */
    public static Device libraryWithIssue(String contentId) throws Exception
    {
        // Runs before new Device() so the app creates fresh instances. A misspelt class or field
        // name throws here, before the app starts.
        for (String[] singleton : SINGLETONS)
        {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
        Device device = new Device();
        device.launch();
        // Closes the interstitial so that the later taps reach the main screen and its menu.
        device.tap("Fermer");
        queueCompleteIssue(contentId);
        // Settling after queuing lets the download and installation run before the library is
        // opened.
        device.settle();
        device.tap("Menu");
        device.tap("Bibliothèque");
        return device;
    }

    /** Queues every part the issue has, as IssueViewXLController.downloadCompleteIssue does. */
    public static Issue queueCompleteIssue(String contentId)
    {
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        // Clears the part list, always adds DOCUMENT, and adds ENRICHEMENT and REFLOW only when
        // the issue's flags say it has them. For example, an issue with enrichments but no reflow
        // queues two parts.
        issue.clearToBeDownloadedParts();
        issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
        if (issue.hasEnrichments)
        {
            issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
        }
        if (issue.hasReflow)
        {
            issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
        }
        IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
        return issue;
    }

    /** Taps the issue in the library; the reader opens. */
    public static MuPDFActivity open(Device device, String issueName)
    {
        device.tap(issueName);
        // The failure message lists the visible texts, showing what was on screen when the reader
        // did not open.
        assertTrue(device.texts().toString(), device.top() instanceof MuPDFActivity);
        return (MuPDFActivity) device.top();
    }

    public static DocumentReaderView pages(MuPDFActivity reader)
    {
        // The document view is the root view of the fragment held in reader_fragment.
        return (DocumentReaderView) reader.getFragmentManager().findFragmentById(R.id.reader_fragment).getView();
    }

    /** The colour of the middle of the displayed page as rendered (the host's canvas does not paint). */
    public static int middleOfShownPage(MuPDFActivity reader)
    {
        View page = ((ReaderPageLayout) pages(reader).getDisplayedView()).getPageView();
        // mEntireBm is the page view's private full-page bitmap. Its centre pixel is read; on a
        // 600x800 bitmap that is (300, 400).
        Bitmap rendered = ReflectionHelpers.getField(page, "mEntireBm");
        return rendered.getPixel(rendered.getWidth() / 2, rendered.getHeight() / 2);
    }

    /** A finger dragged across the view at height y from x0 to x1 (a swipe), or a tap when they are equal. */
    public static void drag(Device device, View view, float x0, float x1, float y)
    {
        // Every event shares the down time. The moves are stamped 10 ms apart and the up 60 ms
        // after the down, all at the same y.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Five moves at fifths of the way; for x0 900 and x1 100 they fall at 740, 580, 420, 260
        // and 100. When x0 equals x1 no move is sent, so the view gets a down and an up at one
        // point: a tap.
        for (int step = 1; step <= 5 && x0 != x1; step++)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x1, y, 0));
        // Waits 500 so the view can finish reacting, for example with a page change, before the
        // caller checks.
        device.wait(500);
    }

    /** Taps the page in its right margin, where no enrichment lies. */
    public static void tapPage(Device device, View pages)
    {
        // A zero-length drag at 95% of the width and mid-height.
        drag(device, pages, pages.getWidth() * 0.95f, pages.getWidth() * 0.95f, pages.getHeight() / 2f);
    }

    /** Swipes the displayed page on to the next one. */
    public static void swipeToNextPage(Device device, View view)
    {
        // Right to left, from 95% to 10% of the width, at mid-height.
        drag(device, view, view.getWidth() * 0.95f, view.getWidth() * 0.1f, view.getHeight() / 2f);
    }
}
