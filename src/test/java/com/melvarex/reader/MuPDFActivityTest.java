/*
 * Tests the PDF reader on issues that ReaderTestSupport places in the library and opens by their
 * library titles. Each test builds its own device with one issue, then drives pages with the
 * support class's swipe, tap and drag helpers. Assertions read DocumentReaderView's displayed
 * index, the reader menu's state, bookmarks across reopenings, the landscape page-mode preference,
 * the preview timer's buy popup, result intents and the handling of a damaged document.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.readerpdfproto.muPDF.DocumentReaderView;
import com.melvarex.utils.StatisticsTest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The PDF reader's jobs on an issue downloaded from the stub server and opened from the library as ReadIssueCommand
 * opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityTest
{
    @Test
    public void opensOnTheFirstPageTurnsPagesByASwipeAndReopensOnTheLastPageRead() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1003");
        MuPDFActivity reader = ReaderTestSupport.open(device, "Mars 2024");
        DocumentReaderView pages = ReaderTestSupport.pages(reader);
        assertEquals(0, pages.getDisplayedViewIndex());
        // The value read at the middle of the shown page, compared after the swipe to tell pages
        // apart.
        int firstPage = ReaderTestSupport.middleOfShownPage(reader);
        assertNotEquals(0xFFFFFFFF, firstPage);

        ReaderTestSupport.swipeToNextPage(device, pages);
        assertEquals(1, pages.getDisplayedViewIndex());
        // The second page's value differs, so the display changed along with the index.
        assertNotEquals(firstPage, ReaderTestSupport.middleOfShownPage(reader));

        device.back();
        reader = ReaderTestSupport.open(device, "Mars 2024");
        // Reopened after back, the reader shows index 1, the last page read.
        assertEquals(1, ReaderTestSupport.pages(reader).getDisplayedViewIndex());
    }

    @Test
    public void anIssueWhoseZoomIsOffOpensWithZoomingDisabled() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1001");
        // Zoom is turned off in the issue's reader properties after download and before opening.
        com.melvarex.iledelareunion.GenericMagDataHolder.getSharedInstance().getIssueFromLocalIssueMap("1001")
                .getReaderProperties().put("zoomEnabled", "0");
        MuPDFActivity reader = ReaderTestSupport.open(device, "Numéro découverte");
        // The reader's holder is a private field, read by reflection.
        com.melvarex.readerpdfproto.controller.ReaderDataHolder holder =
                org.robolectric.util.ReflectionHelpers.getField(reader, "readerDataHolder");
        assertTrue(holder.isZoomingDisabled());
    }

    @Test
    public void backClosesTheReaderWithItsResult() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1001");
        MuPDFActivity reader = ReaderTestSupport.open(device, "Numéro découverte");
        device.back();
        assertFalse(device.top() instanceof MuPDFActivity);
        // Back finishes with the same result keys that the FC reader gives on quit.
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals("DEFAULT", result.getStringExtra("READER_CLOSE_ACTION"));
        assertEquals("1001", result.getStringExtra("CONTENT_ID"));
        assertEquals("STANDARD", result.getStringExtra("PLAY_MODE"));
    }

    @Test
    public void aTapShowsTheTopBarTheCheminDeFerGoesToATappedPageAndThePreviousPageButtonGoesBack() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1001");
        MuPDFActivity reader = ReaderTestSupport.open(device, "Numéro découverte");
        DocumentReaderView pages = ReaderTestSupport.pages(reader);
        ReaderMenuView menu = (ReaderMenuView) reader.findViewById(R.id.reader_menu_view);
        // After 2.5 s the menu is not visible.
        device.wait(2500);
        assertFalse(menu.isMenuVisible());
        ReaderTestSupport.tapPage(device, pages);
        assertTrue(menu.isMenuVisible());
        // No jump has been made yet, so there is no previous page button.
        assertNull(device.find("Page précédente"));

        device.tap("Pages");
        assertTrue(menu.isCheminDeFerViewShown());
        RecyclerView strip = ((CheminDeFerView) reader.findViewById(R.id.chemin_de_fer_layout)).recycledView;
        // One thumbnail for each of the issue's three pages.
        assertEquals(3, strip.getAdapter().getItemCount());
        View third = strip.getChildAt(2);
        assertNotNull(((PDFPreviewView) third).getImageView().getDrawable());
        // A drag whose start and end x are equal acts as a tap on the third thumbnail.
        ReaderTestSupport.drag(device, strip, third.getLeft() + 5, third.getLeft() + 5, third.getTop() + third.getHeight() / 2f);
        assertEquals(2, pages.getDisplayedViewIndex());
        // Choosing a page closes the strip.
        assertFalse(menu.isCheminDeFerViewShown());

        ReaderTestSupport.tapPage(device, pages);
        // The previous page button returns to the page before the jump, index 0.
        device.tap("Page précédente");
        assertEquals(0, pages.getDisplayedViewIndex());
    }

    @Test
    public void inLandscapeTheToggleSwitchesBetweenSingleAndDoublePages() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1001");
        // The landscape qualifier is set before opening, so the reader starts in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        MuPDFActivity reader = ReaderTestSupport.open(device, "Numéro découverte");
        DocumentReaderView pages = ReaderTestSupport.pages(reader);
        // Single page is on by default: three pages, one a screen.
        assertEquals(3, pages.getAdapter().getCount());

        device.tap("Page simple ou double");
        // In double mode, the three pages fit two screens.
        assertEquals(2, pages.getAdapter().getCount());
        // The setting is stored per issue id, and the default of true passed here makes false
        // prove it was written.
        assertFalse(reader.getSharedPreferences("reader_prefs", 0).getBoolean("SinglePageInLandscapeActivated_1001", true));
    }

    @Test
    public void bookmarksAreAddedListedFollowedDeletedAndKeptAfterClosing() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1001");
        MuPDFActivity reader = ReaderTestSupport.open(device, "Numéro découverte");
        DocumentReaderView pages = ReaderTestSupport.pages(reader);
        ReaderTestSupport.swipeToNextPage(device, pages);
        ReaderTestSupport.tapPage(device, pages);
        device.tap("Signets");
        device.tap("Ajouter");
        // Added on the second page, the bookmark gets the default name and its page label.
        assertTrue(device.texts().containsAll(Arrays.asList("Nouveau signet", "Page 2")));

        device.back();
        reader = ReaderTestSupport.open(device, "Numéro découverte");
        pages = ReaderTestSupport.pages(reader);
        // Reopening lands on index 1, the last page read, and a drag from 10 % to 95 % of the
        // width moves back to index 0.
        ReaderTestSupport.drag(device, pages, pages.getWidth() * 0.1f, pages.getWidth() * 0.95f, pages.getHeight() / 2f);
        assertEquals(0, pages.getDisplayedViewIndex());
        ReaderTestSupport.tapPage(device, pages);
        device.tap("Signets");
        device.tap("Nouveau signet");
        // The bookmark brings the reader to index 1.
        assertEquals(1, pages.getDisplayedViewIndex());

        ReaderTestSupport.tapPage(device, pages);
        device.tap("Signets");
        device.tap("Supprimer");
        // Deleting removes the bookmark's row from the shown texts.
        assertFalse(device.texts().contains("Nouveau signet"));
    }

    @Test
    public void aPreviewCountsDownThenItsBlurredBuyPopupStartsThePurchaseOrClosesTheReader() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1007");
        device.tap("Juin 2024");
        // The issue is not bought, so the tap offers a preview, and Valider opens it.
        device.tap("Valider");
        MuPDFActivity reader = (MuPDFActivity) device.top();
        device.wait(55000);
        // At 55 s the popup has not appeared.
        assertNull(device.find("Acheter"));
        device.wait(6000);
        // By 61 s the preview has ended and the popup shows.
        View buy = device.find("Acheter");
        // The popup's parent has a bitmap background, drawn behind the buy button.
        assertTrue(((View) buy.getParent()).getBackground() instanceof BitmapDrawable);
        // Clearing the events ensures the ones checked next come from this purchase.
        FlurryAgent.events.clear();
        device.tap(buy);
        assertEquals("PURCHASE", shadowOf(reader).getResultIntent().getStringExtra("READER_CLOSE_ACTION"));
        assertFalse(device.top() instanceof MuPDFActivity);
        // The library buys the issue; the store does not take the payment.
        assertTrue(StatisticsTest.flurryEvents().containsAll(Arrays.asList("purchaseContent", "purchaseContentFailure")));

        // The preview time is spent: the popup comes back at once, and dismissing it closes the reader.
        reader = ReaderTestSupport.open(device, "Juin 2024");
        device.wait(1000);
        // The spent preview shows the popup within 1 s of reopening.
        assertNotNull(device.find("Acheter"));
        // Dismissing the popup closes the reader with DEFAULT, not PURCHASE.
        device.back();
        assertEquals("DEFAULT", shadowOf(reader).getResultIntent().getStringExtra("READER_CLOSE_ACTION"));
        assertFalse(device.top() instanceof MuPDFActivity);
    }

    @Test
    public void aDamagedDocumentClosesTheReaderBackToTheLibrary() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1001");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueFromLocalIssueMap("1001");
        // Replaces the document with bytes that are not a PDF.
        Files.write(Paths.get(issue.getLocalStoragePath(), issue.documentName), "damaged".getBytes("UTF-8"));
        device.tap("Numéro découverte");
        // The reader does not stay on top, and the library shows the issue's title again.
        assertFalse(device.top() instanceof MuPDFActivity);
        assertTrue(device.texts().toString(), device.texts().contains("Numéro découverte"));
    }
}
