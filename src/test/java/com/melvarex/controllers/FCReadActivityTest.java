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
import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.host.Device;
import com.melvarex.billing.BillingManager;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderTestSupport;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.widget.reflow.ReflowScreenActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The stub server's FC issue 1004 (a .mz of three pages), downloaded by DownloadService and opened by
 * ReadIssueCommand in FCReadActivity, as the app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class FCReadActivityTest {

    private Device device;
    private Activity caller;

    @Before
    public void setUp() {
        device = new Device();
        // The application started DownloadService; the device runs it.
        device.settle(2000);
        // As StartupManager does; GenericMagDataHolder.onTerminate disposes of it.
        GenericMagDataHolder.getSharedInstance().setBillingManager(new BillingManager(GenericMagDataHolder.getSharedInstance()));
        // The facade is a process-wide singleton holding the service it first saw; each test has a new service.
        ReflectionHelpers.setStaticField(IssueAccessFacade.class, "downloadIssueManagerSharedInstance", null);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Issue 1004 of the catalogue, in the local map as the library has it, its document downloaded when asked. */
    private Issue issue1004(boolean download) throws Exception {
        String json;
        try (InputStream in = new URL("https://backend.example/api/fetchContents").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONArray contents = new JSONObject(json).getJSONArray("menus").getJSONObject(0).getJSONArray("contents");
        Issue issue = new Issue();
        for (int i = 0; i < contents.length(); i++) {
            if (contents.getJSONObject(i).getString("contentId").equals("1004")) issue.fillObjectFromJSON(contents.getJSONObject(i));
        }
        GenericMagDataHolder.getSharedInstance().addIssueToLocalIssueMap(issue);
        if (download) {
            issue.clearToBeDownloadedParts();
            issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
            issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
            IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
            File document = new File(issue.getLocalStoragePath(), issue.documentName);
            File reflow = new File(issue.getLocalStoragePath(), "reflow/reflow.json");
            for (int i = 0; i < 50 && !(document.exists() && reflow.exists()); i++) device.settle(1000);
            assertTrue("installed " + document, document.exists());
            assertTrue("installed " + reflow, reflow.exists());
        }
        return issue;
    }

    private FCReadActivity open(Issue issue, ReadIssueCommand.IssuePlayMode mode) {
        new ReadIssueCommand(caller).execute(issue, mode, null);
        for (int i = 0; i < 10 && !(device.top() instanceof FCReadActivity); i++) device.settle();
        assertEquals(103, shadowOf(caller).getNextStartedActivityForResult().requestCode);
        return (FCReadActivity) device.top();
    }

    private static void touch(Activity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, toX, 300, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstPageShowsSwipesTurnPagesAndReadsReachTheStatistics() throws Exception {
        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().initialiseCurrentTracker("UA-fc");
        Tracker tracker = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers.get(
                GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers.size() - 1);
        FCReadActivity reader = open(issue1004(true), ReadIssueCommand.IssuePlayMode.STANDARD);

        assertEquals(3, reader.controller.mzFile.getPageCount());
        assertEquals(0, reader.controller.getCurrentPage());
        touch(reader, 300, 40);
        touch(reader, 300, 40);
        assertEquals(2, reader.controller.getCurrentPage());
        touch(reader, 300, 40);
        assertEquals("no page after the last", 2, reader.controller.getCurrentPage());
        touch(reader, 40, 300);
        assertEquals(1, reader.controller.getCurrentPage());

        // Each page left is sent with its reading time.
        StringBuilder reads = new StringBuilder();
        for (Map<String, String> hit : tracker.hits) {
            if ("Read Page".equals(hit.get("&ea"))) reads.append(hit.get("&el")).append(' ');
        }
        assertEquals("Page:1 Page:2 Page:3 ", reads.toString());
    }

    @Test
    public void aBookmarkIsAddedGoneToAndDeletedAndKeptAfterClosing() throws Exception {
        Issue issue = issue1004(true);
        FCReadActivity reader = open(issue, ReadIssueCommand.IssuePlayMode.STANDARD);
        touch(reader, 300, 40);
        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        assertEquals("Page 2", ((TextView) device.find("Page 2")).getText().toString());
        ((EditText) reader.findViewById(R.id.favoris_edit_text)).setText("Sommaire");
        device.tap(reader.findViewById(R.id.add_favoris_button));
        // Quit, the bookmark is saved, and open again: it is listed.
        device.tap(reader.getString(R.string.back_home));
        reader = open(issue, ReadIssueCommand.IssuePlayMode.STANDARD);
        assertEquals(0, reader.controller.getCurrentPage());
        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        ListView list = reader.findViewById(R.id.favoris_list_view);
        assertEquals(1, list.getAdapter().getCount());
        device.tap("Sommaire");
        assertEquals(1, reader.controller.getCurrentPage());
        assertEquals("the menu closes", View.GONE, reader.findViewById(R.id.favoris_menu_panel).getVisibility());

        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        device.tap(list.getChildAt(0).findViewById(R.id.delete_favoris_image_view));
        assertEquals(0, list.getAdapter().getCount());
        device.tap(reader.getString(R.string.back_home));
        reader = open(issue, ReadIssueCommand.IssuePlayMode.STANDARD);
        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.bookmark_this_page));
        assertEquals(0, ((ListView) reader.findViewById(R.id.favoris_list_view)).getAdapter().getCount());
    }

    @Test
    public void theReflowScreenOpensOnThePagesArticleAndTheReaderGoesToThePageItReturns() throws Exception {
        FCReadActivity reader = open(issue1004(true), ReadIssueCommand.IssuePlayMode.STANDARD);
        touch(reader, 200, 200);
        device.tap(reader.getString(R.string.article_reading_mode));
        ReflowScreenActivity reflow = (ReflowScreenActivity) device.top();
        assertTrue(device.texts().toString(), device.texts().contains("Le lagon"));

        ViewPager pager = (ViewPager) reflow.findViewById(R.id.view_pager);
        ReaderTestSupport.drag(device, pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        assertTrue(device.texts().contains("Le volcan"));
        device.tap(reflow.getString(R.string.close));
        assertTrue(device.top() == reader);
        assertEquals("the volcan article's first page", 1, reader.controller.getCurrentPage());
    }

    @Test
    public void quitReturnsTheIssueAndModeToTheApp() throws Exception {
        FCReadActivity reader = open(issue1004(true), ReadIssueCommand.IssuePlayMode.STANDARD);
        touch(reader, 200, 200);
        reader.findViewById(R.id.reader_menu_quit).performClick();

        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals("DEFAULT", result.getStringExtra("READER_CLOSE_ACTION"));
        assertEquals("1004", result.getStringExtra("CONTENT_ID"));
        assertEquals("STANDARD", result.getStringExtra("PLAY_MODE"));
    }

    @Test
    public void aPreviewCountsDownThenShowsTheBuyPopup() throws Exception {
        Issue issue = issue1004(true);
        issue.previewDurationInSeconds = 3;
        new ReadIssueCommand(caller).execute(issue, ReadIssueCommand.IssuePlayMode.PREVIEW, null);
        device.settle();
        device.tap(caller.getString(R.string.validate_delition));
        for (int i = 0; i < 10 && !(device.top() instanceof FCReadActivity); i++) device.settle();
        FCReadActivity reader = (FCReadActivity) device.top();
        assertEquals("PREVIEW", reader.issuePlayMode.toString());

        device.wait(2000);
        assertFalse(reader.isFinishing());
        device.wait(2500);
        View buy = device.find(reader.getString(R.string.buy));
        assertNotNull("buy popup shown; texts: " + device.texts(), buy);
        device.tap(buy);
        assertTrue(reader.isFinishing());
        assertEquals("PURCHASE", shadowOf(reader).getResultIntent().getStringExtra("READER_CLOSE_ACTION"));
    }

    @Test
    public void aMissingDocumentShowsTheLoadErrorDialog() throws Exception {
        new ReadIssueCommand(caller).execute(issue1004(false), ReadIssueCommand.IssuePlayMode.STANDARD, null);
        device.settle();
        // Its reflow is missing too: the update offered is declined, the issue opens as it is.
        device.tap(caller.getString(R.string.no_thanks));
        for (int i = 0; i < 10 && !(device.top() instanceof FCReadActivity); i++) device.settle();
        FCReadActivity reader = (FCReadActivity) device.top();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("shown: " + device.texts(), dialog.isShowing());
        assertEquals(reader.getString(R.string.error_loading_mz), shadowOf((AlertDialog) dialog).getMessage().toString());
        device.tap(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(reader.isFinishing());
    }
}
