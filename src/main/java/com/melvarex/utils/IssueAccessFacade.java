/*
 * Gives the app one shared entry point for issue downloads and for issues kept on the device.
 * Queueing, cancelling and progress queries go to the shared DownloadService, while storage
 * questions go to an IssuesOnStorageManager that reads and rebuilds the local issue map held by
 * GenericMagDataHolder. Once a listener is set, the service's events come back through an internal
 * adapter. The adapter sends a statistics tag, rebuilds the local map on a background thread when
 * a download ends, and then forwards the event to the listener. updateDeviceOnStorage tidies the
 * issue folders before rebuilding that map.
 */
package com.melvarex.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.melvarex.iledelareunion.DownloadService;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;

import java.util.ArrayList;
import java.util.List;

public class IssueAccessFacade {

    /**
     * Created on the first getIssueAccessFacade call and returned by every later call.
     */
    private static IssueAccessFacade downloadIssueManagerSharedInstance;

    /**
     * Listener that receives forwarded download events; it may be null, and every forward checks
     * for that.
     */
    private IssueAccessFacadeCallback issueAccessFacadeCallback;

    /**
     * Adapter registered with the DownloadService by setIssueAccessFacadeCallback; until that
     * call, download events do not reach the facade.
     */
    private DownloadService.DownloadServiceCallback downloadServiceCallback = new DownloadService.DownloadServiceCallback() {
        @Override
        public void onIssueStartDownloading(final Issue startedIssue) {
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("downloadContent")
                    .xityMessage("contentPubName::fiche_parution::telechargement")
                    .contentName(startedIssue.idForPublisher)
                    .contentDate(startedIssue.publicationDate)
                    .xitiType(StatisticConstants.XitiType.navigation).xityLevel2(2)
                    .build());
            if (issueAccessFacadeCallback != null)
                issueAccessFacadeCallback.issueStartDownloading(startedIssue);
        }

        @Override
        public void reportDownloadProgress() {
            if (issueAccessFacadeCallback != null) {
                issueAccessFacadeCallback.reportDownloadProgress();
            }
        }

        @Override
        public void onIssueDownloadError(final Issue finishedIssue, final DownloadService.DownloadStatus status) {
            // Puts the issue back to the state it saved before the download, so it no longer looks
            // partly downloaded.
            finishedIssue.restoreStateFromInternalMemento();
            // Only a FAILED status is tagged; other error statuses skip the tag but still refresh
            // the map and notify the listener.
            if (status == DownloadService.DownloadStatus.FAILED)
                statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                        .flurryMessage("editionDownloadFailure")
                        .xityMessage("contentPubName::fiche_parution::echec_telechargement")
                        .contentName(finishedIssue.idForPublisher)
                        .xitiType(StatisticConstants.XitiType.navigation).xityLevel2(2)
                        .build());
            // The map is rebuilt by scanning issue folders on disk, so this runs on a pool thread;
            // the listener is notified only in onPostExecute, once the map already reflects the
            // files left behind.
            final AsyncTask<Void, Void, Void> refreshIssuesOnDeviceTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    issuesOnStorageManager.refreshIssuesOnDeviceMap();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The listener is read again at this point, so whichever listener is set when
                    // the refresh finishes gets the event.
                    if (issueAccessFacadeCallback != null)
                        issueAccessFacadeCallback.issueDownloadError(finishedIssue, status);
                }
            };
            refreshIssuesOnDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onIssueDownloadComplete(final Issue downloadedIssue) {
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("editionDownloadSuccess")
                    .xityMessage("contentPubName::fiche_parution::succes_telechargement")
                    .contentName(downloadedIssue.idForPublisher)
                    .xitiType(StatisticConstants.XitiType.navigation).xityLevel2(2)
                    .build());
            // Same refresh-then-notify order as the error path, so a listener asking
            // isIssueOnDevice for the new issue gets true if its .mz file was found.
            final AsyncTask<Void, Void, Void> refreshIssuesOnDeviceTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    issuesOnStorageManager.refreshIssuesOnDeviceMap();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (issueAccessFacadeCallback != null)
                        issueAccessFacadeCallback.issueHasBeenDownloaded(downloadedIssue);
                }
            };
            refreshIssuesOnDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    GenericMagDataHolder genericMagDataHolder;

    private IssuesOnStorageManager issuesOnStorageManager;

    private DownloadService downloadService;

    private StatisticManager statisticManager;

    public enum DownloadPriority {
        NORMAL, HIGH
    }

    public interface IssueAccessFacadeCallback {

        void reportDownloadProgress();

        void issueStartDownloading(Issue downloadedIssue);

        void issueDownloadError(Issue finishedIssue, DownloadService.DownloadStatus status);

        void issueHasBeenDownloaded(Issue downloadedIssue);
    }

    public interface UpdateIssueStorageOnDeviceCallback {
        void issueOnStorageAreUpdated();
    }

    /**
     * Creating the storage manager only grabs the shared data holder; no disk work happens until
     * one of its methods is called.
     */
    private IssueAccessFacade() {

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        issuesOnStorageManager = new IssuesOnStorageManager();
        downloadService = DownloadService.getDownloadService();
        statisticManager = StatisticManager.getStatisticManagerSingelton();
    }

    public static IssueAccessFacade getIssueAccessFacade() {
        if (downloadIssueManagerSharedInstance == null)
            downloadIssueManagerSharedInstance = new IssueAccessFacade();
        return downloadIssueManagerSharedInstance;
    }

    /**
     * Each call replaces the previous listener and registers the same adapter with the service
     * again.
     */
    public void setIssueAccessFacadeCallback(IssueAccessFacadeCallback issueAccessFacadeCallback) {
        this.issueAccessFacadeCallback = issueAccessFacadeCallback;
        if (downloadService != null)
            downloadService.setDownloadServiceCallback(downloadServiceCallback);
    }

    /**
     * @return the download progress of the currently downloaded issue
     */
    public int getCurrentlyDownloadedIssueProgress() {
        return downloadService.getCurrentlyDownloadedIssueProgress();
    }


    public void updateDeviceOnStorage(final IssueAccessFacade.UpdateIssueStorageOnDeviceCallback callback) {
        // The steps run in order on a pool thread. First, tmp or .zip files at least 72 whole
        // hours old are deleted; a file modified 80 hours ago gives 80 and is deleted, while one
        // modified 71.9 hours ago truncates to 71 and is kept. Next, the old flat layout is moved
        // into per-issue folders. Downloads are cancelled after a version migration. The map is
        // rebuilt last, so it sees the final layout.
        AsyncTask<Void, Void, Void> refreshIssuesOnDeviceTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                issuesOnStorageManager.cleanIncompletedDownloadsInDirectory(AppParameters.ISSUE_FILES_PATH);
                issuesOnStorageManager.updateOldIssuesDirectories();
                if (Utils.hasApplicationMigratedToANewVersion(genericMagDataHolder)) {
                    downloadService.cancelAllDownloads();
                }
                issuesOnStorageManager.refreshIssuesOnDeviceMap();
                return null;
            }

            // Runs on the main thread after the rebuild; a null callback is allowed and just
            // skipped.
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (null != callback)
                    callback.issueOnStorageAreUpdated();
            }
        };
        refreshIssuesOnDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public long getDownloadedDataOfMz() {
        return downloadService.getDownloadedDataOfMz();
    }

    public long getDownloadedDataOfEnrichments() {
        return downloadService.getDownloadedDataOfEnrichments();
    }

    public long getDownloadedDataOfReflow() {
        return downloadService.getDownloadedDataOfReflow();
    }
    /**
     * add issue to download queue send based on priority
     *
     * @param issue            the issue to download
     * @param downloadPriority the priority.
     */
    public void addIssueToDownloadQueue(Issue issue, DownloadPriority downloadPriority) {
        // The time is stamped after queueing; a later map refresh overwrites it with the .mz
        // file's modification time.
        downloadService.addIssueToDownloadQueue(issue, downloadPriority);
        issue.localStorageTimestamp = System.currentTimeMillis();
    }

    public boolean isIssueDownloading(Issue issue) {
        // Returns false when nothing is downloading; otherwise it matches on contentId with
        // TextUtils.equals, so two null ids count as equal.
        return (downloadService.getCurrentlyDownloadedIssue() == null) ? false : TextUtils.equals(issue.contentId, downloadService.getCurrentlyDownloadedIssue().contentId);
    }

    public Issue getCurrentlyDownloadedIssue() {
        return downloadService.getCurrentlyDownloadedIssue();
    }

    public List<Issue> getPendingIssuesList() {
        List<Issue> pendingIssuesList;
        // An empty list stands in when the service is null, so callers can iterate without a null
        // check.
        if (downloadService != null)
            pendingIssuesList = downloadService.getPendingIssuesList();
        else
            pendingIssuesList = new ArrayList<>();
        return pendingIssuesList;
    }

    public boolean isIssueInPendingQueue(Issue issue) {
        return downloadService.isIssueInPendingQueue(issue);
    }

    /**
     * will cancel the download of the given issue
     *
     * @param canceledIssue the issue to cancel
     */
    public void cancelOneDownload(Issue canceledIssue) {
        // Only the tag is sent here; unlike cancelAllDownloads, the issue's saved state is not
        // restored.
        downloadService.cancelDownload(canceledIssue);
        sendTagForDownloadCancellation(canceledIssue);
    }

    /**
     * will cancel the current download and pending ones that is scheduled to be downloaded
     */
    public void cancelAllDownloads() {
        // The pending list is read after the cancel call, so only issues the service still reports
        // as pending are restored and tagged.
        downloadService.cancelAllDownloads();
        for (Issue canceledIssue : getPendingIssuesList()) {
            canceledIssue.restoreStateFromInternalMemento();
            sendTagForDownloadCancellation(canceledIssue);
        }
    }

    private void sendTagForDownloadCancellation(Issue canceledIssue) {
        // One tag goes out to both the Flurry and XiTi channels, named by the issue's
        // idForPublisher.
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("editionDownloadCancel")
                .xityMessage("contentPubName::fiche_parution::annulation_telechargement")
                .contentName(canceledIssue.idForPublisher)
                .xitiType(StatisticConstants.XitiType.navigation).xityLevel2(2)
                .build());
    }

    /**
     * @param issue the issue to check
     * @return true if the issue is on the local storage, false otherwise
     */
    public boolean isIssueOnDevice(Issue issue) {
        // Looks the contentId up in the local issue map, so the answer is only as fresh as the
        // last refreshIssuesOnDeviceMap.
        return issuesOnStorageManager.isIssueOnDevice(issue);
    }

    /**
     * check if enrichments are downloaded for an issue
     *
     * @param issue the issue to check
     * @return true if enrichments are downloaded, false otherwise
     */
    public boolean areEnrichementsDownloadedForIssue(Issue issue) {
        // True only when the enrichments folder for the issue's document type exists and has at
        // least one entry.
        return issuesOnStorageManager.areEnrichementsDownloadedForIssue(issue);
    }

    /**
     * check if reflow directory is downloaded for an issue
     *
     * @param issue the issue to check
     * @return true if reflow directory exists and is not empty, false otherwise
     */
    public boolean isReflowDownloadedForIssue(Issue issue) {
        // Checks the issue's "reflow" subfolder for existence and at least one entry.
        return issuesOnStorageManager.isReflowDownloadedForIssue(issue);
    }

    /**
     * delete the issue from the device
     *
     * @param toBeDeletedIssue the issue to be deleted
     */
    public void deleteOnDeviceIssue(Issue toBeDeletedIssue) {
        // Deletes the issue's folder first, then removes it from the local map, so isIssueOnDevice
        // returns false right away without a refresh.
        issuesOnStorageManager.deleteOnDeviceIssue(toBeDeletedIssue);
    }

    public void refreshIssuesOnDeviceMap() {
        // Runs on the calling thread: it clears the map and rescans the issue folders, plus the
        // private kiosk folder when connected. Callers on the main thread block on disk reads.
        issuesOnStorageManager.refreshIssuesOnDeviceMap();
    }
}
