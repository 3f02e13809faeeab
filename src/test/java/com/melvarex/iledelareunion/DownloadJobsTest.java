/*
 * Tests issue downloads end to end. setUp starts the download service, loads the catalogue,
 * selects menu action "10" and registers a facade callback that records each event as a string.
 * Each test queues an issue through the test helper and uses waitFor until an expected event
 * appears. It then checks the issue folder, the facade's lists and the notifications. The events
 * list is the shared record, and its order shows when a download starts, progresses, fails or
 * ends. The cases are a full download, resuming from an already fetched document, cancellation,
 * and an update asked for by ReadIssueCommand.
 */
package com.melvarex.iledelareunion;

import static com.melvarex.iledelareunion.DownloadTestSupport.waitFor;
import static com.melvarex.reader.ReaderTestSupport.queueCompleteIssue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.host.Device;
import com.melvarex.model.Issue;
import com.melvarex.reader.MuPDFActivity;
import com.melvarex.utils.IssueAccessFacade;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads queued in DownloadService through IssueAccessFacade, installed by IssueSetUpHandler. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private Device device;
    private GenericMagDataHolder holder;
    private IssueAccessFacade facade;
    /**
     * Holds one entry per callback ("progress", "start <id>", "<status> <id>" on error, "done
     * <id>"), which the tests wait on and compare by position.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = DownloadTestSupport.startServiceAndLoadCatalogue();
        holder = GenericMagDataHolder.getSharedInstance();
        holder.currentlySelectedMenuAction = "10";
        facade = IssueAccessFacade.getIssueAccessFacade();
        facade.setIssueAccessFacadeCallback(new IssueAccessFacade.IssueAccessFacadeCallback() {
            public void reportDownloadProgress() { events.add("progress"); }
            public void issueStartDownloading(Issue issue) { events.add("start " + issue.contentId); }
            public void issueDownloadError(Issue issue, DownloadService.DownloadStatus status) { events.add(status + " " + issue.contentId); }
            public void issueHasBeenDownloaded(Issue issue) { events.add("done " + issue.contentId); }
        });
    }

    @Test
    public void anIssueIsDownloadedWithProgressAndANotificationThenInstalled() throws Exception {
        Issue issue = queueCompleteIssue("1003");
        // The issue counts as downloading as soon as it is queued, before any event arrives.
        assertTrue(facade.isIssueDownloading(issue));

        waitFor(() -> events.contains("done 1003"));

        // start must be the first event, before any progress or done.
        assertEquals("start 1003", events.get(0));
        assertTrue(events.contains("progress"));
        File folder = new File(issue.getLocalStoragePath());
        assertTrue(new File(folder, "1003.pdf").isFile());
        // Once installed, no _tmp document remains beside the final PDF, the zip is gone while
        // enrichements and reflow hold files, and the thumbnail cache and JSON exist.
        assertFalse(new File(folder, "1003.pdf_tmp").exists());
        assertTrue(new File(folder, "enrichements").list().length > 0);
        assertTrue(new File(folder, "reflow").list().length > 0);
        assertFalse(new File(folder, "1003_1.zip").exists());
        assertTrue(new File(folder, "thumbCache/0.bin").isFile());
        assertTrue(new File(folder, "1003.json").isFile());
        assertTrue(facade.isIssueOnDevice(issue));
        // The pending list is empty once the download is installed.
        assertTrue(facade.getPendingIssuesList().isEmpty());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted must read Téléchargement terminé.
        Notification last = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Téléchargement terminé", shadowOf(last).getContentText().toString());
    }

    @Test
    public void aDocumentFetchedBeforeARestartIsInstalledAndTheIssueCompletes() throws Exception {
        Issue issue = holder.getIssueByContentId("1003");
        File folder = new File(issue.getLocalStoragePath());
        folder.mkdirs();
        // A complete PDF is placed under the _tmp name, as if fetched before the app stopped; the
        // queued download must turn it into 1003.pdf and still report done.
        Files.copy(Paths.get("stubs/server/data/files/docs/magazine/magazine.pdf"), new File(folder, "1003.pdf_tmp").toPath());
        queueCompleteIssue("1003");

        waitFor(() -> events.contains("done 1003"));

        assertTrue(new File(folder, "1003.pdf").isFile());
        assertTrue(facade.getPendingIssuesList().isEmpty());
    }

    @Test
    public void aDownloadInProgressIsCancelledAndItsFilesRemoved() throws Exception {
        Issue issue = queueCompleteIssue("1001");
        // Cancelled right after queuing; the callback then reports the CANCELLED status with the
        // id, which is what the test waits for.
        facade.cancelOneDownload(issue);

        waitFor(() -> events.contains("CANCELLED 1001"));

        assertFalse(facade.isIssueDownloading(issue));
        assertTrue(facade.getPendingIssuesList().isEmpty());
        // Cancelling removes the partial document and leaves the issue neither downloading, nor
        // pending, nor on the device.
        assertFalse(new File(issue.getLocalStoragePath(), "1001.pdf_tmp").exists());
        assertFalse(facade.isIssueOnDevice(issue));
    }

    @Test
    public void anIssueChangedOnTheServerAsksToUpdateAndYesDownloadsTheNewDocument() throws Exception {
        queueCompleteIssue("1001");
        waitFor(() -> events.contains("done 1001"));
        Issue onDevice = holder.getIssueFromLocalIssueMap("1001");
        // The server's timestamp is kept so the test can check that the update brings it back.
        long serverTimestamp = onDevice.documentTimestamp;
        // The document on the server is newer than the one held.
        onDevice.documentTimestamp = 1;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] willBeUpdated = new boolean[1];

        // The third argument runs when the issue is going to be updated; willBeUpdated is an array
        // so the lambda can set it.
        new ReadIssueCommand(activity).execute(onDevice, ReadIssueCommand.IssuePlayMode.STANDARD, () -> willBeUpdated[0] = true);
        // The update question is a dialog, so the test waits until its Oui button can be found.
        waitFor(() -> device.find("Oui") != null);
        assertTrue(device.texts().contains("Mise à jour"));
        device.tap("Oui");

        assertTrue(willBeUpdated[0]);
        // lastIndexOf greater than indexOf means a second "done 1001" arrived after the first,
        // that is, the new document's download ended.
        waitFor(() -> events.lastIndexOf("done 1001") > events.indexOf("done 1001"));
        Issue updated = holder.getIssueFromLocalIssueMap("1001");
        assertEquals(serverTimestamp, updated.documentTimestamp);

        // Up to date now: reading opens the PDF reader at once.
        new ReadIssueCommand(activity).execute(updated, ReadIssueCommand.IssuePlayMode.STANDARD, null);
        // peek is used while waiting so the started intent is not consumed before get reads it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MuPDFActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
