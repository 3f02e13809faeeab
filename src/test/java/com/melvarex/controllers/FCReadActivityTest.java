/*
 * Drives the FC reader end to end under Robolectric. Before each test, the shared device is
 * rebuilt with issue 1004 already in the library, and open() taps that issue to reach
 * FCReadActivity. Tests then act through synthetic touches, taps by text or by view, and back
 * presses. They assert on the controller's page index, the reader's views, the analytics tracker's
 * hits and the result intent the activity finishes with. Tests that close and reopen the issue
 * depend on the same device keeping bookmarks and files between openings. The nested shadow
 * records the result an Activity holds at its first finish, so the back test can read what would
 * reach the caller.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderTestSupport;
import com.melvarex.widget.readerMenu.FavorisMenuView;
import com.melvarex.widget.reflow.ReflowScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The stub server's FC issue 1004 (a .mz of three pages), downloaded by DownloadService and opened from the library,
 * through ReadIssueCommand, in FCReadActivity, as the app does (ReaderTestSupport).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class FCReadActivityTest {

    /**
     * Rebuilt by setUp before every test, so no test sees another's screens or bookmarks.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        // The returned device already lists the downloaded issue, so open() can tap it by its
        // library title.
        device = ReaderTestSupport.libraryWithIssue("1004");
    }

    /** Taps the issue in the library; the reader opens. */
    private FCReadActivity open() {
        device.tap("Avril 2024 (FC)");
        // The failure message lists every shown text, which reveals the screen that was reached
        // instead of the reader.
        assertTrue(device.texts().toString(), device.top() instanceof FCReadActivity);
        return (FCReadActivity) device.top();
    }

    /**
     * Sends a down at fromX and an up at toX, both at y 300 and 80 ms apart, then idles the main
     * looper so posted page changes run before the caller asserts. 300 to 40 moves forward a page
     * and 40 to 300 moves back. Equal x values make a tap, which the tests use before tapping menu
     * entries.
     */
    private static void touch(Activity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, toX, 300, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstPageShowsSwipesTurnPagesAndReadsReachTheStatistics() throws Exception {
        // The tracker is initialised before the reader opens, so the reader's page hits are
        // recorded in it.
        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().initialiseCurrentTracker("UA-fc");
        // Takes the last tracker in GoogleAnalytics' list as the one just initialised.
        Tracker tracker = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers.get(
                GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers.size() - 1);
        FCReadActivity reader = open();

        // The document's page count bounds the index at 0 to 2.
        assertEquals(3, reader.controller.mzFile.getPageCount());
        assertEquals(0, reader.controller.getCurrentPage());
        // Two forward swipes trace 0 to 1 to 2.
        touch(reader, 300, 40);
        touch(reader, 300, 40);
        assertEquals(2, reader.controller.getCurrentPage());
        // A third forward swipe at index 2 has no page to go to, so the index stays at 2.
        touch(reader, 300, 40);
        assertEquals("no page after the last", 2, reader.controller.getCurrentPage());
        touch(reader, 40, 300);
        assertEquals(1, reader.controller.getCurrentPage());

        // Each page left is sent with its reading time.
        StringBuilder reads = new StringBuilder();
        // Keeps the label of each hit whose action is Read Page. Trace: the first swipe leaves
        // index 0 (Page:1) and the second leaves index 1 (Page:2). The swipe past the end changes
        // nothing and sends nothing. The backward swipe leaves index 2 (Page:3). Labels are
        // 1-based.
        for (Map<String, String> hit : tracker.hits) {
            if ("Read Page".equals(hit.get("&ea"))) reads.append(hit.get("&el")).append(' ');
        }
        assertEquals("Page:1 Page:2 Page:3 ", reads.toString());
    }

    @Test
    public void aBookmarkIsAddedGoneToAndDeletedAndKeptAfterClosing() throws Exception {
        FCReadActivity reader = open();
        // Moving to index 1 makes the suggested bookmark name Page 2, since names are 1-based.
        touch(reader, 300, 40);
        // The tap shows the menu, whose bookmark entry is tapped next.
        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        assertEquals("Page 2", ((TextView) device.find("Page 2")).getText().toString());
        ((EditText) reader.findViewById(R.id.favoris_edit_text)).setText("Sommaire");
        // Saves the bookmark under the name typed in the edit text, not the suggested one.
        device.tap(reader.findViewById(R.id.add_favoris_button));
        // Quit, the bookmark is saved, and open again: it is listed.
        device.tap(reader.getString(R.string.back_home));
        reader = open();
        // Reopening starts at index 0, so reaching index 1 below can only come from the bookmark.
        assertEquals(0, reader.controller.getCurrentPage());
        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        ListView list = reader.findViewById(R.id.favoris_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The row is found by the name typed before closing, which shows the name itself was kept.
        device.tap("Sommaire");
        assertEquals(1, reader.controller.getCurrentPage());
        assertEquals("the menu closes", View.GONE, reader.findViewById(R.id.favoris_menu_panel).getVisibility());

        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        // Taps the delete icon in the first row, the only bookmark.
        device.tap(list.getChildAt(0).findViewById(R.id.delete_favoris_image_view));
        assertEquals(0, list.getAdapter().getCount());
        // Closing and reopening checks that the deletion was stored as well as shown.
        device.tap(reader.getString(R.string.back_home));
        reader = open();
        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        assertEquals(0, ((ListView) reader.findViewById(R.id.favoris_list_view)).getAdapter().getCount());
    }

    @Test
    public void aBookmarkWhoseThumbnailCantBeReadIsStillTappable() throws Exception {
        FCReadActivity reader = open();
        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        // A bookmark kept from an earlier edition of the issue: the document has no such page to draw.
        FavorisMenuView favoris = reader.findViewById(R.id.favoris_menu_panel);
        // Adds a bookmark to the panel's list directly, pointing at page index 7 in a three-page
        // document, without going through the add button.
        favoris.addFavorisViewAdapterToList("Ancienne page", 7);
        // The list view is rebuilt from the list so the new row can be found by its text.
        favoris.refreshListView();
        // Lets the row's layout and any thumbnail loading run before the tap.
        device.settle();
        device.tap("Ancienne page");
        // No page 7 exists, so the reader stays at index 0, yet the tap still closes the menu.
        assertEquals(0, reader.controller.getCurrentPage());
        assertEquals("the menu closes", View.GONE, favoris.getVisibility());
    }

    @Test
    public void theReflowScreenOpensOnThePagesArticleAndTheReaderGoesToThePageItReturns() throws Exception {
        FCReadActivity reader = open();
        touch(reader, 200, 200);
        // Opened from index 0, the reflow screen shows the article of that page, Le lagon.
        device.tap(reader.getString(R.string.article_reading_mode));
        ReflowScreenActivity reflow = (ReflowScreenActivity) device.top();
        assertTrue(device.texts().toString(), device.texts().contains("Le lagon"));

        ViewPager pager = (ViewPager) reflow.findViewById(R.id.view_pager);
        // A drag from 90 % to 10 % of the pager's width at mid height moves the pager to the next
        // article.
        ReaderTestSupport.drag(device, pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        assertTrue(device.texts().contains("Le volcan"));
        device.tap(reflow.getString(R.string.close));
        // Closing returns to the same reader instance, not a new one.
        assertTrue(device.top() == reader);
        assertEquals("the volcan article's first page", 1, reader.controller.getCurrentPage());
    }

    @Test
    public void quitReturnsTheIssueAndModeToTheApp() throws Exception {
        FCReadActivity reader = open();
        touch(reader, 200, 200);
        // The quit view is clicked directly rather than found by text.
        reader.findViewById(R.id.reader_menu_quit).performClick();

        assertTrue(reader.isFinishing());
        // The result carries the close action, the issue's content id and the play mode the reader
        // ran in.
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals("DEFAULT", result.getStringExtra("READER_CLOSE_ACTION"));
        assertEquals("1004", result.getStringExtra("CONTENT_ID"));
        assertEquals("STANDARD", result.getStringExtra("PLAY_MODE"));
    }

    /** As the OS does, keeps the result an activity had when it first finished: that one reaches its caller. */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        /**
         * The Activity this shadow wraps, used to tell its first finish from a later one.
         */
        @RealObject
        private Activity activity;
        /**
         * Null until the first finish. After it, it holds the result intent the activity had at
         * that moment.
         */
        private Intent delivered;

        @Implementation
        @Override
        protected void finish() {
            // Only the first call records. Later calls see isFinishing already true, so a result
            // set after the first finish does not replace the one that reached the caller.
            if (!activity.isFinishing()) delivered = getResultIntent();
            // The usual shadow finish still runs, so isFinishing and the shadow's own result stay
            // as without this class.
            super.finish();
        }
    }

    /**
     * The shadow replaces ShadowActivity for this test only.
     */
    @Test
    @Config(shadows = ResultAtFinish.class)
    public void backReturnsTheIssueAndModeToTheAppAsQuitDoes() throws Exception {
        FCReadActivity reader = open();
        device.back();
        assertFalse(device.top() instanceof FCReadActivity);
        // Shadow.extract returns the ResultAtFinish instance bound to this reader.
        Intent result = ((ResultAtFinish) Shadow.extract(reader)).delivered;
        // Null here means the reader finished before any result had been set.
        assertNotNull("no result when the reader finished", result);
        assertEquals("DEFAULT", result.getStringExtra("READER_CLOSE_ACTION"));
        assertEquals("1004", result.getStringExtra("CONTENT_ID"));
        assertEquals("STANDARD", result.getStringExtra("PLAY_MODE"));
    }

    @Test
    public void aPreviewCountsDownThenShowsTheBuyPopup() throws Exception {
        // Not bought, with a 3 s preview: the library opens a preview.
        GenericMagDataHolder.getSharedInstance().getIssueFromLocalIssueMap("1004").previewDurationInSeconds = 3;
        // The issue is not bought and has a preview duration, so the tap asks whether to open the
        // preview, and the next tap confirms it.
        device.tap("Avril 2024 (FC)");
        device.tap(device.top().getString(R.string.validate_delition));
        // Settles at most ten times while the reader has not yet come to the top, which bounds the
        // wait.
        for (int i = 0; i < 10 && !(device.top() instanceof FCReadActivity); i++) device.settle();
        FCReadActivity reader = (FCReadActivity) device.top();
        assertEquals("PREVIEW", reader.issuePlayMode.toString());

        // At 2 s of the 3 s preview, the reader is still open.
        device.wait(2000);
        assertFalse(reader.isFinishing());
        // At 4.5 s in total the preview has run out, and the buy popup is looked for.
        device.wait(2500);
        View buy = device.find(reader.getString(R.string.buy));
        assertNotNull("buy popup shown; texts: " + device.texts(), buy);
        device.tap(buy);
        // Buying closes the reader with PURCHASE as its close action.
        assertTrue(reader.isFinishing());
        assertEquals("PURCHASE", shadowOf(reader).getResultIntent().getStringExtra("READER_CLOSE_ACTION"));
    }

    @Test
    public void aMissingDocumentShowsTheLoadErrorDialog() throws Exception {
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1004");
        // Removes the issue's document file so the reader cannot load it.
        new File(issue.getLocalStoragePath(), issue.documentName).delete();
        try (Stream<Path> reflow = Files.walk(Paths.get(issue.getLocalStoragePath(), "reflow"))) {
            // Reverse order visits each path after its children, so files are deleted before the
            // directories that hold them.
            reflow.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        device.tap("Avril 2024 (FC)");
        // Its reflow is missing too: the update offered is declined, the issue opens as it is, even when memory is
        // reclaimed while the question shows.
        System.gc();
        // Declines the update that was offered because the reflow files are gone.
        device.tap(device.top().getString(R.string.no_thanks));
        for (int i = 0; i < 10 && !(device.top() instanceof FCReadActivity); i++) device.settle();
        FCReadActivity reader = (FCReadActivity) device.top();
        // The latest dialog the shadow recorded is expected to be the reader's load error.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("shown: " + device.texts(), dialog.isShowing());
        assertEquals(reader.getString(R.string.error_loading_mz), shadowOf((AlertDialog) dialog).getMessage().toString());
        // The dialog's neutral button closes the reader.
        device.tap(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(reader.isFinishing());
    }
}
