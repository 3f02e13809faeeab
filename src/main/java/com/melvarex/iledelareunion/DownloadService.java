/*
 * Downloads a queue of issues one at a time, where the head of the queue is the issue in progress
 * and each issue has up to three parts: document, enrichments and reflow. Parts run in that order,
 * each in a DownloadFileTask on the thread pool, and each finished part is passed to
 * IssueSetUpHandler to install. A CountDownLatch sized to the selected parts counts the installs;
 * when it reaches zero the issue's metadata is saved, the head is removed and the next issue
 * starts. The queue is written as encrypted JSON after changes and re-queued in onStartCommand.
 * Progress goes to a weakly held listener and to one notification.
 */
package com.melvarex.iledelareunion;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.melvarex.model.Issue;
import com.melvarex.utils.DownloadFileTask;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.StatisticManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

    /**
     * File name of the persisted queue, stored in the directory held by queueDumpFilePath.
     */
    public static String QUEUE_DUMP_FILE_NAME = "download_queue";
    /**
     * Assigned in onCreate so other components can reach the running instance through
     * getDownloadService; it is null until the service has been created.
     */
    private static DownloadService downloadService;
    /**
     * FIFO of pending issues whose head is the issue being downloaded. A HIGH priority insert
     * replaces the whole queue object, so code should not keep its own reference to it.
     */
    private Queue<Issue> issuesToDownloadQueue;
    /**
     * Byte counts received per part of the current issue. downloadIssue resets them to zero; task
     * callbacks or the length of a file already on disk then set them.
     */
    private long downloadedDataOfMz;
    private long downloadedDataOfEnrichments;
    private long downloadedDataOfReflow;
    /**
     * Running tasks are kept so that cancelDownload can cancel whichever part is in flight.
     */
    private DownloadFileTask downloadMZTask;
    private DownloadFileTask downloadEnrichementsTask;
    private DownloadFileTask downloadReflowTask;
    /**
     * Held weakly so the service does not keep the listener alive; every use checks both the
     * reference and its target.
     */
    private WeakReference<DownloadServiceCallback> downloadServiceCallbackWeakReference;
    private NotificationManager notificationManager;
    private int notificationId;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Reused by each save: convertDownloadQueueToJSON overwrites its "issue_queue" key.
     * onStartCommand replaces it with an empty object before loading.
     */
    private JSONObject queueDumpJSONObject;
    /**
     * Issues read from the dump are staged here before onStartCommand re-queues them.
     */
    private Queue<Issue> dumpedIssuesQueue;
    private String queueDumpFilePath;
    /**
     * Queue size after the last add. The completion notification uses it to pick its plural text
     * and then resets it to zero.
     */
    private int numberOfInitialDownloads;
    /**
     * Last percentage reported for the current issue; only a higher value triggers listener and
     * notification updates.
     */
    private int previousProgress;
    private IssueSetUpHandler issueSetUpHandler;
    /**
     * Has one count per selected part of the current issue and is rebuilt for each issue.
     */
    private CountDownLatch countDownLatch;

    public static DownloadService getDownloadService() {
        return downloadService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance for the static getter.
        downloadService = this;
        issuesToDownloadQueue = new ConcurrentLinkedQueue<>();
        dumpedIssuesQueue = new ConcurrentLinkedQueue<>();
        // Directory of the queue dump, under Android/data/<package> on external storage.
        queueDumpFilePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getApplicationContext().getPackageName() + "/.json";
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is stable across runs, so every update replaces the same notification instead of
        // stacking new ones.
        notificationId = getNotificationId();
        issueSetUpHandler = new IssueSetUpHandler();
        // Wired here, before any download, so installs that finish right away can still count down
        // the latch.
        issueSetUpHandler.setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback);
    }

    /**
     * Returns an id stored in the app's private preferences. An id is generated on first use and
     * reused after that.
     */
    private int getNotificationId() {
        int notificationId;
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        String notificationIdPrefName = "notificationId";
        notificationId = prefs.getInt(notificationIdPrefName, 0);
        // Zero means no id has been stored yet. nextInt(100) + 1 gives 1 to 100, so a generated id
        // is never 0 and is never taken for "unset" on a later run.
        if (notificationId == 0) {
            Random rng = new Random();
            notificationId = rng.nextInt(100) + 1;
            // commit writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putInt(notificationIdPrefName, notificationId).commit();
        }
        return notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts from an empty object, so the reused dump object is fresh even if loading fails.
        queueDumpJSONObject = new JSONObject();
        loadDumpedQueueFromLocalStorage();

        for (Issue currentIssue : dumpedIssuesQueue)
            addIssueToDownloadQueue(currentIssue, IssueAccessFacade.DownloadPriority.NORMAL);

        // Cleared so that a later start command does not queue the same issues again.
        dumpedIssuesQueue.clear();

        // The system does not restart the service on its own; the queue comes back from the dump
        // on the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; clients reach it through getDownloadService instead.
        return null;
    }

    public void setDownloadServiceCallback(DownloadServiceCallback downloadServiceCallback) {
        this.downloadServiceCallbackWeakReference = new WeakReference<>(downloadServiceCallback);
    }

    /**
     * Adds an issue unless an equal one is already queued, then persists the queue and records its
     * size.
     */
    public void addIssueToDownloadQueue(Issue issue, IssueAccessFacade.DownloadPriority downloadPriority) {
        if (!issuesToDownloadQueue.contains(issue)) {
            // With an empty queue the new issue becomes the head and its download starts right
            // away.
            if (issuesToDownloadQueue.isEmpty()) { // 0 length queue
                issuesToDownloadQueue.add(issue);
                downloadIssue(issue);
            } else {
                if (downloadPriority == IssueAccessFacade.DownloadPriority.NORMAL) {
                    issuesToDownloadQueue.add(issue);
                } else if (downloadPriority == IssueAccessFacade.DownloadPriority.HIGH) {
                    // HIGH priority goes to index 1, just behind the running head, so it runs next
                    // without interrupting the current download. For example, [A, B, C] with HIGH
                    // D becomes [A, D, B, C]. The queue is rebuilt because ConcurrentLinkedQueue
                    // has no indexed insert.
                    List<Issue> issuesToDownloadList = new ArrayList<>(issuesToDownloadQueue);
                    issuesToDownloadList.add(1, issue);
                    issuesToDownloadQueue = new ConcurrentLinkedQueue<>(issuesToDownloadList);
                }
            }
            saveDownloadQueueToLocalStorage();
            numberOfInitialDownloads = issuesToDownloadQueue.size();
        }
    }

    /**
     * Starts the parts of an issue that must be the queue head, since the launch helpers and
     * callbacks read the issue through getCurrentlyDownloadedIssue.
     */
    private void downloadIssue(Issue issue) {
        previousProgress = 0;
        downloadedDataOfMz = 0;
        downloadedDataOfEnrichments = 0;
        downloadedDataOfReflow = 0;

        if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
            downloadServiceCallbackWeakReference.get().onIssueStartDownloading(issue);

        setUpNotificationBuilder();
        // Sends a statistics request for the issue as each download starts.
        StatisticManager.getStatisticManagerSingelton().requestOJD(issue);
        File destinationDirectory = new File(issue.getLocalStoragePath());
        if (!destinationDirectory.exists())
            destinationDirectory.mkdirs();

        // Sized before any part runs, because parts already on disk are installed synchronously
        // below and count down right away.
        configureCountDownLatch(issue);

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            File mzTmpOutputFile = new File(issue.getLocalStoragePath(), issue.documentName + "_tmp");
            // A partial "_tmp" file shorter than documentSize is downloaded again; one at least
            // documentSize long is counted as already fetched and no task is started; it is
            // installed directly so the latch for this part is still counted down.
            if (!mzTmpOutputFile.exists() || (mzTmpOutputFile.exists() && mzTmpOutputFile.length() < issue.documentSize)) {
                downloadMZTask = new DownloadFileTask(this, issue.documentURL, issue.documentName + "_tmp", issue.getLocalStoragePath());
                downloadMZTask.setResponseCallback(mzDownloadFileTaskCallback);
                downloadMZTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The remaining parts start from mzDownloadFileTaskCallback once the document
                // finishes.
                return;
            } else {
                downloadedDataOfMz = mzTmpOutputFile.length();
                issueSetUpHandler.installMZOnDevice(this, issue);
            }
        }
        // If enrichments are selected and a task was started, reflow waits for the enrichments
        // callback. If the enrichments file was already complete, or enrichments are not selected,
        // reflow starts here.
        if (!(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT) && lauchEnrichementsDownload()) && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
            lauchReflowDownload();
    }

    /**
     * One count per selected part, from zero to three. For example, document plus reflow gives a
     * count of 2.
     */
    private void configureCountDownLatch(Issue issue) {
        int numberOfParts = 0;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT))
            numberOfParts++;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT))
            numberOfParts++;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
            numberOfParts++;

        countDownLatch = new CountDownLatch(numberOfParts);
    }

    /**
     * Returns true only when a task was started. A file at least enrichmentsSize long is counted
     * as done and installed in place, and the method returns false.
     */
    private boolean lauchEnrichementsDownload() {
        boolean enrichmentsNeedToBeDownloaded = false;
        File enrichementsFile = new File(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().enrichementsFileName);
        if (!enrichementsFile.exists() || (enrichementsFile.exists() && enrichementsFile.length() < getCurrentlyDownloadedIssue().enrichmentsSize)) {
            downloadEnrichementsTask = new DownloadFileTask(this, getCurrentlyDownloadedIssue().enrichementsURL, getCurrentlyDownloadedIssue().enrichementsFileName, getCurrentlyDownloadedIssue().getLocalStoragePath());
            downloadEnrichementsTask.setResponseCallback(enrichementsDownloadFileTaskCallback);
            downloadEnrichementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            enrichmentsNeedToBeDownloaded = true;
        } else {
            downloadedDataOfEnrichments = enrichementsFile.length();
            issueSetUpHandler.installEnrichementsOnDevice(this, getCurrentlyDownloadedIssue());
        }
        return enrichmentsNeedToBeDownloaded;
    }

    /**
     * Same check as for enrichments: a missing file or one shorter than reflowFileSize is fetched,
     * and a complete file is installed at once.
     */
    private void lauchReflowDownload() {
        File reflowFile = new File(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().reflowFileName);
        if (!reflowFile.exists() || (reflowFile.exists() && reflowFile.length() < getCurrentlyDownloadedIssue().reflowFileSize)) {
            downloadReflowTask = new DownloadFileTask(this, getCurrentlyDownloadedIssue().reflowURL, getCurrentlyDownloadedIssue().reflowFileName, getCurrentlyDownloadedIssue().getLocalStoragePath());
            downloadReflowTask.setResponseCallback(reflowDownloadFileTaskCallback);
            downloadReflowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            downloadedDataOfReflow = reflowFile.length();
            issueSetUpHandler.installReflowOnDevice(getCurrentlyDownloadedIssue());
        }
    }

    /**
     * Each issue gets a new builder, so text left over from the previous issue's notification is
     * not carried over.
     */
    private void setUpNotificationBuilder() {
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.primary));
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front rather than
        // stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notificationBuilder.setContentIntent(intent);
        // Tapping the notification dismisses it.
        notificationBuilder.setAutoCancel(true);
    }

    /**
     * Percentage of bytes received over the total size of the selected parts only.
     */
    public int getCurrentlyDownloadedIssueProgress() {
        int totalIssueSize = 0;
        if (getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT))
            totalIssueSize += getCurrentlyDownloadedIssue().documentSize;
        if (getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT))
            totalIssueSize += getCurrentlyDownloadedIssue().enrichmentsSize;
        if (getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
            totalIssueSize += getCurrentlyDownloadedIssue().reflowFileSize;

        // The multiplication is done in long before the integer division, which truncates.
        // Example: document 800 and enrichments 200 give a total of 1000; 300 document bytes and 0
        // enrichment bytes give 30.
        return (int) (((downloadedDataOfMz + downloadedDataOfEnrichments + downloadedDataOfReflow) * 100) / totalIssueSize);
    }

    public long getDownloadedDataOfMz() {
        return downloadedDataOfMz;
    }

    public long getDownloadedDataOfEnrichments() {
        return downloadedDataOfEnrichments;
    }

    public long getDownloadedDataOfReflow() {
        return downloadedDataOfReflow;
    }

    public Issue getCurrentlyDownloadedIssue() {
        return issuesToDownloadQueue.peek();
    }

    public boolean isIssueInPendingQueue(Issue issue) {
        return issuesToDownloadQueue.contains(issue);
    }

    public List<Issue> getPendingIssuesList() {
        // Returns a copy, so callers cannot change the live queue.
        return new ArrayList<>(issuesToDownloadQueue);
    }

    /**
     * Called for every size report from a task, but it only notifies when the percentage rises
     * above the last reported value.
     */
    private void reportIssueDownloadProgress() {
        if (getCurrentlyDownloadedIssue() != null) {
            int progress = getCurrentlyDownloadedIssueProgress();

            if (progress > previousProgress) {
                if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                    downloadServiceCallbackWeakReference.get().reportDownloadProgress();

                showDownloadProgressNotification(NotificationType.RUNNING);
                previousProgress = progress;
            }
        }
    }

    /**
     * Deletes the head issue's temporary document and its enrichments and reflow files, then drops
     * the issue. It must run while the cancelled issue is still the head, because the paths come
     * from getCurrentlyDownloadedIssue.
     */
    private void cleanUpIssueTmpFilesAfterCancellation() {
        File mzTmpFile = new File(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().documentName + "_tmp");
        if (mzTmpFile.exists())
            mzTmpFile.delete();

        FileProxy.deleteFileIfExists(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().enrichementsFileName);
        FileProxy.deleteFileIfExists(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().reflowFileName);

        dumpQueueAndLaunchNextDownload();
    }

    /**
     * Removes the head, persists the shorter queue, then moves on. This is the shared exit for
     * failed and cancelled issues.
     */
    private void dumpQueueAndLaunchNextDownload() {
        issuesToDownloadQueue.remove(getCurrentlyDownloadedIssue());
        saveDownloadQueueToLocalStorage();
        continueDownloadsIfAnyLeft();
    }

    /**
     * Starts the new head, or shows the completion notification once the queue is empty.
     */
    private void continueDownloadsIfAnyLeft() {
        if (issuesToDownloadQueue.peek() != null)
            downloadIssue(issuesToDownloadQueue.peek());
        else
            showDownloadProgressNotification(NotificationType.COMPLETE);
    }

    /**
     * Runs when the latch reaches zero. It saves the issue's JSON as encrypted <contentId>.json in
     * its own folder. The whole step is skipped when the issue has no storage path.
     */
    private void reportIssueDownloadSuccess() {

        if (getCurrentlyDownloadedIssue().getLocalStoragePath() != null) {
            FileProxy.saveEncyptedDataInLocalFile(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().contentId + ".json", getCurrentlyDownloadedIssue().parseToJSON().toString());

            // Notified before poll, while the finished issue is still the head.
            if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                downloadServiceCallbackWeakReference.get().onIssueDownloadComplete(getCurrentlyDownloadedIssue());

            issuesToDownloadQueue.poll();
            continueDownloadsIfAnyLeft();

            // Saved after the next download has started; the saved queue then holds the new head
            // and the issues behind it.
            saveDownloadQueueToLocalStorage();
        }
    }

    /**
     * Shows one of three notification variants under the same id, so each call replaces the
     * previous one.
     */
    private void showDownloadProgressNotification(NotificationType notificationType) {
        if (notificationType == NotificationType.COMPLETE) {
            // A max of 0 removes the progress bar.
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_completed, numberOfInitialDownloads));
            numberOfInitialDownloads = 0;
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else if (notificationType == NotificationType.PENDING) {
            notificationBuilder.setProgress(0, 0, false);
            // Pending text is chosen by how many issues are still waiting.
            notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_pending, issuesToDownloadQueue.size()));
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else if (notificationType == NotificationType.RUNNING) {
            int progress = getCurrentlyDownloadedIssueProgress();
            if (getCurrentlyDownloadedIssue() != null && notificationBuilder != null) {
                String notificationTitle = String.format(getResources().getQuantityString(R.plurals.download_active, issuesToDownloadQueue.size()), issuesToDownloadQueue.size());
                notificationBuilder.setContentTitle(notificationTitle);
                // Content text reads as "<issue name> : 42%", while the title carries the plural
                // count of queued issues.
                String notificationText = String.format(Locale.getDefault(), "%s : %d%%", getCurrentlyDownloadedIssue().issueName, progress);
                notificationBuilder.setContentText(notificationText);
                notificationBuilder.setProgress(100, progress, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    /**
     * Matches by equals and then uses the queued instance itself for the later comparisons.
     */
    public void cancelDownload(Issue cancelledIssue) {
        if (issuesToDownloadQueue.contains(cancelledIssue)) {
            List<Issue> issuesArrayList = new ArrayList<>();
            issuesArrayList.addAll(issuesToDownloadQueue);
            cancelledIssue = issuesArrayList.get(issuesArrayList.indexOf(cancelledIssue));

            // For the head, only its running tasks are cancelled. Removal and file clean-up follow
            // in that task's onFileDownloadCancelled callback. Other issues are simply removed and
            // the queue is saved.
            if (issuesToDownloadQueue.peek().equals(cancelledIssue)) {
                if (downloadMZTask != null && downloadMZTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadMZTask.cancel(true);
                if (downloadEnrichementsTask != null && downloadEnrichementsTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadEnrichementsTask.cancel(true);
                if (downloadReflowTask != null && downloadReflowTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadReflowTask.cancel(true);
            } else {
                issuesToDownloadQueue.remove(cancelledIssue);
                saveDownloadQueueToLocalStorage();
            }
        }
    }

    /**
     * Cancels the head, which its task callback later removes, and removes every other issue at
     * once. Removing while iterating works because ConcurrentLinkedQueue iterators are weakly
     * consistent.
     */
    public void cancelAllDownloads() {
        cancelDownload(getCurrentlyDownloadedIssue());
        for (Issue currentIssue : issuesToDownloadQueue)
            if (!currentIssue.equals(getCurrentlyDownloadedIssue()))
                issuesToDownloadQueue.remove(currentIssue);
        saveDownloadQueueToLocalStorage();
    }

    /**
     * Read or parse failures are printed and leave the staging queue empty. If parsing throws,
     * queueDumpJSONObject keeps the empty object set in onStartCommand.
     */
    private void loadDumpedQueueFromLocalStorage() {
        try {
            String data = FileProxy.readEncryptedDataFromLocalFile(queueDumpFilePath, QUEUE_DUMP_FILE_NAME);
            queueDumpJSONObject = new JSONObject(data);
            fillDownloadQueueFromJSON(queueDumpJSONObject);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds each saved entry as a new Issue. If entry i fails to parse, the entries before it
     * stay staged and the rest are skipped.
     */
    private void fillDownloadQueueFromJSON(JSONObject jsonObject) {
        try {
            JSONArray downloadQueueJsonArray = jsonObject.getJSONArray("issue_queue");
            for (int i = 0; i < downloadQueueJsonArray.length(); i++) {
                JSONObject downloadJsonObject = downloadQueueJsonArray.getJSONObject(i);
                Issue issue = new Issue();
                issue.fillObjectFromJSON(downloadJsonObject);
                dumpedIssuesQueue.add(issue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every change to the queue goes through here. The encrypted write runs asynchronously, so the
     * caller does not wait for it.
     */
    private void saveDownloadQueueToLocalStorage() {
        FileProxy.saveEncyptedDataInLocalFileAsynchronously(queueDumpFilePath, QUEUE_DUMP_FILE_NAME, convertDownloadQueueToJSON().toString());
    }

    /**
     * Only issues stored directly under an "issues" directory are persisted.
     */
    private JSONObject convertDownloadQueueToJSON() {
        JSONObject queueDumpJSONObject = null;

        try {
            JSONArray downloadQueueJsonArray = new JSONArray();

            for (Issue currentIssue : issuesToDownloadQueue) {
                // For example, ".../issues/1234" splits into [..., "issues", "1234"], and the
                // second-to-last segment is "issues", so the issue is written. split drops a
                // trailing empty segment, so a path ending in "/" gives the same result.
                String[] stringsArray = currentIssue.getLocalStoragePath().split("/");
                if (TextUtils.equals(stringsArray[stringsArray.length - 2], "issues"))
                    downloadQueueJsonArray.put(currentIssue.parseToJSON());
            }

            this.queueDumpJSONObject.put("issue_queue", downloadQueueJsonArray);
            queueDumpJSONObject = this.queueDumpJSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return queueDumpJSONObject;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed while issues remain, a notification shows how many are
        // still pending.
        if (!issuesToDownloadQueue.isEmpty())
            showDownloadProgressNotification(DownloadService.NotificationType.PENDING);
        super.onTaskRemoved(rootIntent);
    }

    private DownloadFileTask.DownloadFileTaskCallback reflowDownloadFileTaskCallback = new DownloadFileTask.DownloadFileTaskCallback() {
        @Override
        public void reportDownloadedDataSize(long downloadedDataSize) {
            // The reported size replaces the stored value rather than being added to it.
            downloadedDataOfReflow = downloadedDataSize;
            reportIssueDownloadProgress();
        }

        @Override
        public void onFileDownloadComplete() {
            // The latch is counted down through the installation callback, not here.
            issueSetUpHandler.installReflowOnDevice(getCurrentlyDownloadedIssue());
        }

        @Override
        public void onFileDownloadCancelled() {
            if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);

            // Removes the head's files, drops it from the queue and starts the next issue.
            cleanUpIssueTmpFilesAfterCancellation();
        }

        @Override
        public void onFileDownloadError() {
            if (getCurrentlyDownloadedIssue() != null) {
                if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                    downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);

                // On failure the issue is dropped without deleting its files. On a later attempt,
                // files that are already full length are treated as done.
                dumpQueueAndLaunchNextDownload();
            }
        }
    };

    private DownloadFileTask.DownloadFileTaskCallback enrichementsDownloadFileTaskCallback = new DownloadFileTask.DownloadFileTaskCallback() {
        @Override
        public void reportDownloadedDataSize(long downloadedDataSize) {
            downloadedDataOfEnrichments = downloadedDataSize;
            reportIssueDownloadProgress();
        }

        @Override
        public void onFileDownloadComplete() {
            issueSetUpHandler.installEnrichementsOnDevice(DownloadService.this, getCurrentlyDownloadedIssue());

            // Reflow is the last part, so it starts only after enrichments are installed, and only
            // when the issue has reflow and reflow is selected.
            if (getCurrentlyDownloadedIssue().hasReflow && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
                lauchReflowDownload();
        }

        @Override
        public void onFileDownloadCancelled() {
            if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);

            cleanUpIssueTmpFilesAfterCancellation();
        }

        @Override
        public void onFileDownloadError() {
            if (getCurrentlyDownloadedIssue() != null) {
                if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                    downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);

                dumpQueueAndLaunchNextDownload();
            }
        }
    };

    private DownloadFileTask.DownloadFileTaskCallback mzDownloadFileTaskCallback = new DownloadFileTask.DownloadFileTaskCallback() {
        @Override
        public void reportDownloadedDataSize(long downloadedDataSize) {
            downloadedDataOfMz = downloadedDataSize;
            reportIssueDownloadProgress();
        }

        @Override
        public void onFileDownloadComplete() {

            // Installs from the finished "_tmp" document file; IssueSetUpHandler reports back
            // through the callback below.
            issueSetUpHandler.installMZOnDevice(DownloadService.this, getCurrentlyDownloadedIssue());

            // After the document, enrichments take precedence; reflow then follows from the
            // enrichments callback, or at once when the enrichments were already on disk.
            if (!(getCurrentlyDownloadedIssue().hasEnrichments && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT) && lauchEnrichementsDownload())
                    && getCurrentlyDownloadedIssue().hasReflow && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
                lauchReflowDownload();
        }

        @Override
        public void onFileDownloadCancelled() {
            if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);

            cleanUpIssueTmpFilesAfterCancellation();
        }

        @Override
        public void onFileDownloadError() {
            if (getCurrentlyDownloadedIssue() != null) {
                if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                    downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);

                dumpQueueAndLaunchNextDownload();
            }
        }
    };

    /**
     * Each install report takes one count off the latch, whichever part it is for.
     */
    private IssueSetUpHandler.IssueSetUpHandlerCallback IssueSetUpHandlerCallback = new IssueSetUpHandler.IssueSetUpHandlerCallback() {
        @Override
        public void reportMzInstallationComplete() {
            reportDownloadSuccessIfCompleteIssueDownloaded();
        }

        @Override
        public void reportEnrichementsInstallationComplete() {
            reportDownloadSuccessIfCompleteIssueDownloaded();
        }

        @Override
        public void reportReflowInstallationComplete() {
            reportDownloadSuccessIfCompleteIssueDownloaded();
        }

        private void reportDownloadSuccessIfCompleteIssueDownloaded() {
            // Success fires on the report that brings the count to zero. For example, with
            // document and reflow the latch starts at 2, the document install leaves 1, and the
            // reflow install leaves 0, which triggers success.
            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0)
                reportIssueDownloadSuccess();
        }
    };

    /**
     * Status codes passed to listeners, for example in onIssueDownloadError.
     */
    public enum DownloadStatus {
        COMPLETE,
        FAILED,
        CANCELLED
    }

    /**
     * Selects which variant showDownloadProgressNotification builds.
     */
    private enum NotificationType {
        RUNNING,
        PENDING,
        COMPLETE
    }

    /**
     * Listener for download events. It is held only weakly, so the implementer must keep its own
     * strong reference to keep receiving calls.
     */
    public interface DownloadServiceCallback {
        void onIssueStartDownloading(Issue issue);

        void onIssueDownloadComplete(Issue issue);

        void onIssueDownloadError(Issue issue, DownloadStatus errorCode);

        void reportDownloadProgress();
    }
}
