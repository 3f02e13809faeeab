/*
 * Each test builds a library holding issue "1003" through ReaderTestSupport, opens it in
 * MuPDFActivity and taps the reader's article reading mode label, after which the Device shows
 * ReflowScreenActivity on top. The tests drive the ViewPager by dragging and use the article list,
 * the A+ and A- buttons, the header image, back and close. They read state from the pager's
 * current item, from views found by tag and from the result intent. Two tests change the issue
 * before the tap, with a truncated reflow.json or with reflowType WEB, and then check what the
 * reader does.
 */
package com.melvarex.widget.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.reader.MuPDFActivity;
import com.melvarex.reader.ReaderTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reflow screen as the PDF reader's reflow button opens it, on the stub server's issue with native reflow.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflowScreenActivityTest
{
    /**
     * Set by openReflow or by the test itself, because the tests need the device and the reader
     * after the reflow screen is open.
     */
    private Device device;
    private MuPDFActivity reader;

    /** Opens the issue and its reflow screen from the reader's reflow button. */
    private ReflowScreenActivity openReflow() throws Exception
    {
        device = ReaderTestSupport.libraryWithIssue("1003");
        reader = ReaderTestSupport.open(device, "Mars 2024");
        // The reflow button must be shown before its label is tapped.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.open_reflow_image_view).getVisibility());
        device.tap(reader.getString(R.string.article_reading_mode));
        // tap settles, which starts the activity the reader asked for, so the top is now the
        // reflow screen.
        return (ReflowScreenActivity) device.top();
    }

    private static TextView shownArticleText(ViewPager pager)
    {
        // Article text views are tagged "content_" plus their page index, so this finds the text
        // of the current page only.
        return (TextView) pager.findViewWithTag("content_" + pager.getCurrentItem());
    }

    @Test
    public void opensOnThePagesArticleSwipesToTheNextPicksFromTheListAndZooms() throws Exception
    {
        ReflowScreenActivity reflow = openReflow();
        ViewPager pager = (ViewPager) reflow.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(device.texts().containsAll(Arrays.asList("Le lagon", "Sous la barrière de corail")));

        // A drag from 90 % to 10 % of the width at mid-height is a right-to-left swipe, which
        // moves to the next article.
        ReaderTestSupport.drag(device, pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(device.texts().contains("Le volcan"));

        // Opens the article list; tapping a title then jumps straight to its page, here back to 0.
        device.tap("Articles");
        device.tap("Le lagon");
        assertEquals(0, pager.getCurrentItem());

        float size = shownArticleText(pager).getTextSize();
        device.tap("A+");
        assertTrue(shownArticleText(pager).getTextSize() > size);
        device.tap("A-");
        // One step up and one step down restore the size; the 0.01 tolerance absorbs float
        // rounding.
        assertEquals(size, shownArticleText(pager).getTextSize(), 0.01f);
    }

    @Test
    public void anArticlesPhotoOpensTheGalleryWithItsCaptionAndBackClosesIt() throws Exception
    {
        ReflowScreenActivity reflow = openReflow();
        ViewPager pager = (ViewPager) reflow.findViewById(R.id.view_pager);
        View page = shownArticleText(pager);
        // Climbs from the shown text view through its parents until one holds a header image, so
        // the image tapped is the shown page's, not a neighbouring page's.
        while (page.findViewById(R.id.reflow_header_image) == null)
        {
            page = (View) page.getParent();
        }
        device.tap(page.findViewById(R.id.reflow_header_image));
        View gallery = reflow.findViewById(R.id.reflow_gallery_popup_layout);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // The texts on screen become the message if the caption is missing.
        assertTrue(device.texts().toString(), device.texts().contains("Le lagon de l'Ermitage"));

        // Back only closes the gallery popup; the reflow activity stays on top.
        device.back();
        assertEquals(View.GONE, gallery.getVisibility());
        assertTrue(device.top() instanceof ReflowScreenActivity);
    }

    @Test
    public void closingReturnsToThePdfReaderAtTheFirstPageOfTheLastArticleRead() throws Exception
    {
        ReflowScreenActivity reflow = openReflow();
        ViewPager pager = (ViewPager) reflow.findViewById(R.id.view_pager);
        // One swipe to the second article, whose first page has index 1 here, so both the result
        // extra and the reader's displayed page must be 1.
        ReaderTestSupport.drag(device, pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        device.tap(reflow.getString(R.string.close));
        // getResultIntent returns what the activity passed to setResult; the default -1 shows a
        // missing extra.
        assertEquals(1, shadowOf(reflow).getResultIntent().getIntExtra("LAST_SELECTED_PAGE", -1));
        // An identity check: the same reader instance comes back, not a new one.
        assertTrue(device.top() == reader);
        assertEquals(1, ReaderTestSupport.pages(reader).getDisplayedViewIndex());
    }

    @Test
    public void aBrokenArticlesFileClosesTheReflowScreenBackToTheReader() throws Exception
    {
        device = ReaderTestSupport.libraryWithIssue("1003");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueFromLocalIssueMap("1003");
        reader = ReaderTestSupport.open(device, "Mars 2024");
        // "[{" is cut-short JSON, so parsing it fails; it is written after the reader opens and
        // before the reflow button is tapped.
        Files.write(new File(issue.getLocalStoragePath(), "reflow/reflow.json").toPath(), "[{".getBytes());
        device.tap(reader.getString(R.string.article_reading_mode));
        // The reader is still on top after the tap settles, so no reflow screen remains open.
        assertTrue(device.top() == reader);
    }

    @Test
    public void aWebReflowShowsTheArticlesWebPages() throws Exception
    {
        device = ReaderTestSupport.libraryWithIssue("1003");
        // Changed on the issue held in the shared local map before the reader opens it.
        GenericMagDataHolder.getSharedInstance().getIssueFromLocalIssueMap("1003").reflowType = Issue.ReflowType.WEB;
        reader = ReaderTestSupport.open(device, "Mars 2024");
        device.tap(reader.getString(R.string.article_reading_mode));
        ViewPager pager = (ViewPager) device.top().findViewById(R.id.view_pager);
        // In web mode the pages are tagged with their Integer index rather than a "content_"
        // string.
        WebView article = (WebView) pager.findViewWithTag(0);
        // The regex accepts one or more slashes before reflow, so a doubled slash after the issue
        // folder also matches; the loaded URL is the message.
        assertTrue(shadowOf(article).getLastLoadedUrl(), shadowOf(article).getLastLoadedUrl().matches("file://.*/issues/1003/+reflow/html/lagon.html"));
    }
}
