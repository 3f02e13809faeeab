package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvarex.host.Device;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.readerpdfproto.muPDF.DocumentReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        int firstPage = ReaderTestSupport.middleOfShownPage(reader);
        assertNotEquals(0xFFFFFFFF, firstPage);

        ReaderTestSupport.swipeToNextPage(device, pages);
        assertEquals(1, pages.getDisplayedViewIndex());
        assertNotEquals(firstPage, ReaderTestSupport.middleOfShownPage(reader));

        device.back();
        reader = ReaderTestSupport.open(device, "Mars 2024");
        assertEquals(1, ReaderTestSupport.pages(reader).getDisplayedViewIndex());
    }

    @Test
    public void backClosesTheReaderWithItsResult() throws Exception
    {
        Device device = ReaderTestSupport.libraryWithIssue("1001");
        MuPDFActivity reader = ReaderTestSupport.open(device, "Numéro découverte");
        device.back();
        assertFalse(device.top() instanceof MuPDFActivity);
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals("DEFAULT", result.getStringExtra("READER_CLOSE_ACTION"));
        assertEquals("1001", result.getStringExtra("CONTENT_ID"));
        assertEquals("STANDARD", result.getStringExtra("PLAY_MODE"));
    }
}
