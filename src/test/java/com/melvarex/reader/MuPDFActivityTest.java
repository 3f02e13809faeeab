package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.melvarex.commands.ReadIssueCommand.IssuePlayMode;
import com.melvarex.model.Issue;
import com.melvarex.readerpdfproto.muPDF.DocumentReaderView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PDF reader's jobs on an issue downloaded from the stub server and opened as ReadIssueCommand opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityTest
{
    private final AtomicReference<Issue> issue = new AtomicReference<>();

    @Test
    public void opensOnTheFirstPageTurnsPagesByASwipeAndReopensOnTheLastPageRead() throws Exception
    {
        Activity host = ReaderTestSupport.hostWithIssue("1003", issue);
        MuPDFActivity reader = ReaderTestSupport.open(host, issue.get(), IssuePlayMode.STANDARD);
        DocumentReaderView pages = ReaderTestSupport.pages(reader);
        assertEquals(0, pages.getDisplayedViewIndex());
        int firstPage = ReaderTestSupport.middleOfShownPage(reader);
        assertNotEquals(0xFFFFFFFF, firstPage);

        ReaderTestSupport.swipeToNextPage(pages);
        assertEquals(1, pages.getDisplayedViewIndex());
        assertNotEquals(firstPage, ReaderTestSupport.middleOfShownPage(reader));

        reader.onBackPressed();
        ReaderTestSupport.closed(reader, host, 103);
        reader = ReaderTestSupport.open(host, issue.get(), IssuePlayMode.STANDARD);
        assertEquals(1, ReaderTestSupport.pages(reader).getDisplayedViewIndex());
    }
}
