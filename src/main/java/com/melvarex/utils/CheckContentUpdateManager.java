/*
 * Checks with the content server whether a locally stored issue's document, enrichments and reflow
 * parts are current, then deletes, schedules downloads or leaves them as they are.
 * checkIfIssueIsUpToDate snapshots the issue, sends its part timestamps, and starts a 3-second
 * timer alongside the web call. Whichever comes first, the response or the timeout, reaches the
 * shared webserviceProxyCallback. That callback applies the server's per-part actions to the
 * shared issue and shows a dialog when needed. Every path ends by telling the caller, through the
 * callback, either issueIsUpToDate (open the local copy) or issueWillBeUpdated, and every path
 * that abandons changes first restores the snapshot.
 */
package com.melvarex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.widget.MaterialDialogController;
import com.melvarex.widget.MaterialDialogView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckContentUpdateManager {

    /**
     * UPDATE dialogs ask whether to queue downloads and offer yes and no; DELETION dialogs report
     * parts already removed and offer only yes.
     */
    enum PopupType {UPDATE, DELETION;}

    /**
     * Result of one check: issueIsUpToDate lets the caller open the issue as stored;
     * issueWillBeUpdated follows a yes in either dialog.
     */
    public interface IssueUpdateManagerCallback {
        public void issueIsUpToDate();
        public void issueWillBeUpdated();
    }

    private Context context;
    private GenericMagDataHolder genericMagDataHolder;
    private IssueAccessFacade issueAccessFacade;
    private SecureDataHandler secureDataHandler;
    private ProgressDialog progressDialog;
    private WebserviceProxy webserviceProxy;
    private MaterialDialogController materialDialogController;
    /**
     * The issue under check, shared by the callback, the dialog listeners and cancelUpdate; its
     * fields are changed in place while the check runs.
     */
    private Issue issue;
    /**
     * Fixed once per check; when false, enrichment and reflow actions may be suppressed.
     */
    private boolean isIssueOwned;
    /**
     * Every use checks get() for null first. The callers' callback is a local variable, so the
     * strong field below keeps it alive while this manager runs the check and shows its question.
     */
    private WeakReference<IssueUpdateManagerCallback> issueUpdateManagerCallbackWeakReference;
    private IssueUpdateManagerCallback issueUpdateManagerCallback;
    private Timer timer;

    /**
     * Per-part action codes as returned by the server; any other value matches none of them and so
     * triggers nothing.
     */
    private static int NO_OP = 0;
    private static int UPDATE = 1;
    private static int DELETE = -1;

    /**
     * Takes the shared singletons and builds one progress dialog and one timer per manager.
     */
    public CheckContentUpdateManager(Context context) {
        this.context = context;
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.progressDialog = new ProgressDialog(context);
        this.timer = new Timer();
    }

    public void setIssueUpdateManagerCallback (IssueUpdateManagerCallback issueUpdateManagerCallback) {
        this.issueUpdateManagerCallbackWeakReference = new WeakReference<>(issueUpdateManagerCallback);
        this.issueUpdateManagerCallback = issueUpdateManagerCallback;
    }

    /**
     * Caller must set the callback first, since every outcome dereferences the weak reference
     * field.
     */
    public void checkIfIssueIsUpToDate(Issue issueFromLocalFile) {
        this.issue = issueFromLocalFile;
        // The snapshot is taken before the timestamps below are zeroed, so cancelUpdate and the
        // dialog listeners can undo those edits.
        issue.saveStateToInternalMemento();
        // Free issues count as owned without asking the secure handler, which checks ownership for
        // the currently selected menu action.
        isIssueOwned = issue.isFree || secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction,
                                                                      issue);

        progressDialog.setTitle(context.getString(R.string.app_name));
        progressDialog.setMessage(context.getString(R.string.opening_issue));
        progressDialog.setIcon(R.drawable.ic_launcher);
        // Style 0 is the spinner style; with indeterminate set, it shows no percentage.
        progressDialog.setProgressStyle(0);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("documentTimestamp", Long.toString(issue.documentTimestamp));
        // A part missing on disk is reported with timestamp 0, so the server compares against
        // nothing downloaded rather than a stale stored value.
        if (!issueAccessFacade.areEnrichementsDownloadedForIssue(issueFromLocalFile)) {
            issue.enrichmentsTimestamp = 0;
        }
        parameters.put("enrichmentTimestamp", Long.toString(issue.enrichmentsTimestamp));
        if (!issueAccessFacade.isReflowDownloadedForIssue(issueFromLocalFile)) {
            issue.reflowTimestamp = 0;
        }
        parameters.put("reflowTimestamp", Long.toString(issue.reflowTimestamp));
        parameters.put("contentId", issue.contentId);
        // Sends the extension after the last dot, e.g. "book.pdf" gives "pdf"; with no dot,
        // lastIndexOf returns -1 and the whole name is sent.
        parameters.put("documentFileType", issue.documentName.substring(issue.documentName.lastIndexOf(".") + 1,
                                                                        issue.documentName.length()));

        webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(
                "https://content-platform.example/api/checkContentUpdate")
                .withParameters(parameters)
                .responseCallback(webserviceProxyCallback)
                .build();

        // Scheduled before the call starts, so a call that never answers is still cut off after
        // 3000 ms by timerTask.
        timer.schedule(timerTask, 3000);
        webserviceProxy.callWebservice();
    }

    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, boolean dataFromLocalFile, JSONObject responseJsonObject) {
            // Stopping the timer first keeps timerTask from firing onError after a real response
            // has arrived.
            timer.cancel();
            progressDialog.dismiss();
            try {
                // getInt throws if a key is missing, which sends control to the catch below.
                int actionOnMZFile = responseJsonObject.getInt("documentUpdated");
                int actionOnEnrichementsFolder = responseJsonObject.getInt("enrichmentUpdated");
                int actionOnReflowFolder = responseJsonObject.getInt("reflowUpdated");

                // An issue the user does not own keeps its enrichments and reflow untouched when
                // billing delivers enrichments or the issue has a preview duration; only the
                // document action still applies.
                if (!isIssueOwned && (AppParameters.BILLING_DELIVERS_ENRICHEMENTS ||
                    issue.previewDurationInSeconds > 0)) {
                    actionOnEnrichementsFolder = NO_OP;
                    actionOnReflowFolder = NO_OP;
                }

                //What should be deleted?
                if (actionOnMZFile == DELETE &&
                    actionOnEnrichementsFolder == DELETE &&
                    actionOnReflowFolder == DELETE) {
                    // Only when all three parts are marked for deletion is the whole on-device
                    // issue removed; otherwise the parts are handled one by one.
                    issueAccessFacade.deleteOnDeviceIssue(issue);
                }
                else {
                    // Deletions run before updates, and the updates step always runs, clearing the
                    // pending download list even after a full deletion.
                    determineIssuePartsToBeDeleted(responseJsonObject, actionOnMZFile, actionOnEnrichementsFolder,
                                                   actionOnReflowFolder);
                }

                //What should be downloaded?
                determineIssuePartsToBeUpdated(responseJsonObject, actionOnMZFile, actionOnEnrichementsFolder,
                                               actionOnReflowFolder);

                //Update or Delete popups
                showUpdateOrDeletePopup(actionOnMZFile, actionOnEnrichementsFolder, actionOnReflowFolder);
            }
            catch (JSONException e) {
                // A missing action key restores the saved issue state and lets the caller open the
                // current local issue.
                e.printStackTrace();
                cancelUpdate();
            }
        }

        // Rebuilds the download list from scratch and copies the server's new timestamps and sizes
        // into the issue; a missing key throws to the outer catch, which restores the snapshot.
        private void determineIssuePartsToBeUpdated(JSONObject responseJsonObject, int actionOnMZFile,
                                                    int actionOnEnrichementsFolder, int actionOnReflowFolder)
                throws JSONException {

            issue.clearToBeDownloadedParts();
            if (actionOnMZFile == UPDATE) {
                issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
                issue.documentTimestamp = responseJsonObject.getLong("newDocumentTimestamp");
                issue.documentSize = responseJsonObject.getLong("newDocumentSize");
                // A new document can change the cover, so the cached cover is dropped.
                removeIssueCoverFromCache();
            }

            if (actionOnEnrichementsFolder == UPDATE) {
                issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
                issue.enrichmentsTimestamp = responseJsonObject.getLong("newEnrichmentTimestamp");
                issue.enrichmentsSize = responseJsonObject.getLong("newEnrichmentSize");
                issue.hasEnrichments = true;
            }

            if(actionOnReflowFolder == UPDATE) {
                issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
                issue.reflowTimestamp = responseJsonObject.getLong("newReflowTimestamp");
                issue.reflowFileSize = responseJsonObject.getLong("newReflowSize");
                issue.hasReflow = true;
            }
        }

        // Each part is handled in its own try block, so a missing new timestamp for one part does
        // not stop the others; the folder is already deleted before that timestamp is read.
        private void determineIssuePartsToBeDeleted(JSONObject responseJsonObject, int actionOnMZFile,
                                                    int actionOnEnrichementsFolder, int actionOnReflowFolder) {

            if (actionOnMZFile == DELETE) {
                try {
                    FileProxy.deleteFolderIfExists(issue.getLocalStoragePath() + File.separator + issue.documentName);
                    issue.documentTimestamp = responseJsonObject.getLong("newDocumentTimestamp");
                    removeIssueCoverFromCache();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (actionOnEnrichementsFolder == DELETE) {
                try {
                    FileProxy.deleteFolderIfExists(issue.getLocalStoragePath() + File.separator
                                                           + "enrichements");
                    issue.enrichmentsTimestamp = responseJsonObject.getLong("newEnrichmentTimestamp");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (actionOnReflowFolder == DELETE) {
                try {
                    FileProxy.deleteFolderIfExists(issue.getLocalStoragePath() + File.separator
                                                           + "reflow");
                    issue.reflowTimestamp = responseJsonObject.getLong("newReflowTimestamp");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The description file is rewritten once, after all deletions, so it records every
            // changed timestamp.
            if (actionOnMZFile == DELETE || actionOnEnrichementsFolder == DELETE || actionOnReflowFolder == DELETE) {
                storeDownloadedIssueDescriptionFile(issue);
            }
        }

        // Any update takes precedence: a mix of updates and deletions shows only the UPDATE
        // dialog.
        private void showUpdateOrDeletePopup(int actionOnMZFile, int actionOnEnrichementsFolder,
                                             int actionOnReflowFolder) {

            if (actionOnMZFile == UPDATE || actionOnEnrichementsFolder == UPDATE || actionOnReflowFolder == UPDATE) {
                showUpdateDialog(PopupType.UPDATE, context.getString(R.string.update_issue_title),
                                 context.getString(R.string.update_issue_message));
            }
            else {
                // For deletions, issueIsUpToDate is reported right after the dialog is shown,
                // without waiting for the button; pressing yes then also reports
                // issueWillBeUpdated.
                if (actionOnMZFile == DELETE || actionOnEnrichementsFolder == DELETE || actionOnReflowFolder == DELETE) {
                    showUpdateDialog(PopupType.DELETION, context.getString(R.string.update_issue_title),
                                     context.getString(R.string.update_issue_message));
                }
                // When no part changes, the caller is simply told to open the issue.
                if (issueUpdateManagerCallbackWeakReference.get() != null) {
                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                }
            }
        }

        private void removeIssueCoverFromCache() {
            // Both extensions are tried because the cached cover may be stored as either.
            FileProxy.deleteFileIfExists(AppParameters.COVERS_FILES_PATH, issue.contentId + ".png");
            FileProxy.deleteFileIfExists(AppParameters.COVERS_FILES_PATH, issue.contentId + ".jpg");
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
            timer.cancel();
            progressDialog.dismiss();
            if (issueUpdateManagerCallbackWeakReference.get() != null) {
                issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
            }
        }
    };

    /**
     * Stores the issue's JSON description as contentId plus ".json" in the issue's own folder,
     * encrypted and written asynchronously.
     */
    private void storeDownloadedIssueDescriptionFile(Issue updatedIssue) {
        FileProxy.saveEncyptedDataInLocalFileAsynchronously(updatedIssue.getLocalStoragePath(),
                                                            updatedIssue.contentId + ".json",
                                                            updatedIssue.parseToJSON().toString());
    }

    /**
     * Runs on the Timer's own thread 3 seconds after scheduling, unless cancelled; it aborts the
     * web call and reuses the error path.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            webserviceProxy.cancelWebserviceCall();
            webserviceProxyCallback.onError(null, 0, 0);
        }
    };

    private void showUpdateDialog(final PopupType popupType, String title, String message) {
        // The listeners below read materialDialogController only when clicked, by which time the
        // build at the end of this method has assigned it.
        MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(
                context)
                .withTitle(title)
                .withMessage(message);

        materialDialogControllerBuilder.setPositiveButton(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupType == PopupType.UPDATE) {
                    // Marking the state POSITIVE before dismissal keeps the detach listener from
                    // restoring the snapshot, so the queued issue keeps the new timestamps and
                    // pending parts.
                    materialDialogController.setDialogState(MaterialDialogController.DialogState.POSITIVE);
                    issueAccessFacade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.HIGH);
                    if (issueUpdateManagerCallbackWeakReference.get() != null) {
                        issueUpdateManagerCallbackWeakReference.get().issueWillBeUpdated();
                    }
                } else if (popupType == PopupType.DELETION) {
                    if (issueUpdateManagerCallbackWeakReference.get() != null) {
                        issueUpdateManagerCallbackWeakReference.get().issueWillBeUpdated();
                    }
                }
                materialDialogController.dismissPopup();
            }
        });

        // Only UPDATE dialogs get a no button, cancel handling and the detach check; DELETION
        // changes are already on disk and have nothing to undo.
        if (popupType == PopupType.UPDATE) {
            materialDialogControllerBuilder.setNegativeButton(R.string.no_thanks, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialogController.setDialogState(MaterialDialogController.DialogState.NEGATIVE);
                    cancelUpdate();
                    materialDialogController.dismissPopup();
                }
            });

            materialDialogControllerBuilder.setCancelDialogListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    materialDialogController.setDialogState(MaterialDialogController.DialogState.CANCELLED);
                    cancelUpdate();
                }
            });

            materialDialogControllerBuilder.setOnViewDetachedListener(new MaterialDialogView.MaterialDialogViewCallback() {
                @Override
                public void onViewDetachedFromWindow() {
                    // If the dialog leaves the window while still in DEFAULT state, with no button
                    // pressed and no cancel, the snapshot is restored so the issue's pending edits
                    // are dropped.
                    if (materialDialogController.getDialogState() == MaterialDialogController.DialogState.DEFAULT) {
                        issue.restoreStateFromInternalMemento();
                    }
                }
            });
        }
        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }

    /**
     * Used for a bad response, a declined update and a cancelled dialog: it undoes all edits since
     * the snapshot, then sends the caller to the local copy.
     */
    private void cancelUpdate() {
        issue.restoreStateFromInternalMemento();
        if (issueUpdateManagerCallbackWeakReference.get() != null) {
            issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
        }
    }
}
