/*
 * Turns the supplements of a selected issue into cover adapters for a SupplementsLayout and reacts
 * to taps on those covers. fillViewAdapterWithData stores the supplement list and the ownership
 * flag, sets the title and info text, then rebuilds the layout's adapter list through
 * fillOneIssueAdapterFromIssueModel, which asks the shared IssueAccessFacade for each supplement's
 * download state. A tap reads a supplement already on the device, cancels one that is downloading
 * or queued, queues a full download when the parent issue is owned, and otherwise hands it to the
 * purchase callback. A fill must happen before any tap, since taps index into the stored list.
 */
package com.melvarex.controllers;

import android.view.View;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.IssueViewCover;
import com.melvarex.views.SupplementsLayout;

import java.util.List;
import java.util.Observer;

public class SupplementsViewController {
    
    private SupplementsLayout supplementsLayout;
    /**
     * Ownership of the parent issue, set on each fill; it decides between downloading and buying a
     * supplement, and whether the "download" label can appear.
     */
    private boolean isIssueOwned;
    private IssueAccessFacade issueAccessFacade;
    /**
     * The same list the layout's adapters were built from, so a tapped index maps to the matching
     * Issue; null until the first fill.
     */
    private List<Issue> supplementsList;

    private IssueDetailsViewController.PurchaseIssueActionCallback purchaseIssueActionCallback;
    private Observer supplementLayoutObserver;

    public SupplementsViewController(SupplementsLayout supplementsLayout) {
        this.supplementsLayout = supplementsLayout;
        this.issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
        // The click callback is registered at construction, so taps can arrive before the purchase
        // callback or observer setters have been called.
        this.supplementsLayout.setSupplementsLayoutCallback(supplementsLayoutCallback);
    }

    public void setPurchaseIssueActionCallback(IssueDetailsViewController.PurchaseIssueActionCallback purchaseIssueActionCallback) {
        this.purchaseIssueActionCallback = purchaseIssueActionCallback;
    }

    public void setSupplementLayoutObserver(Observer supplementLayoutObserver) {
        this.supplementLayoutObserver = supplementLayoutObserver;
    }

    public void fillViewAdapterWithData(Issue selectedIssue, boolean isIssueOwned) {
        this.isIssueOwned = isIssueOwned;
        this.supplementsList = selectedIssue.supplementsList;

        // The plural form is chosen by the supplement count and then filled with that same count;
        // for 3 supplements the form for 3 is picked and its placeholder receives 3.
        String supplementLayoutTitle = String.format(supplementsLayout.getResources().getQuantityString(R.plurals.supplements_count , selectedIssue.supplementsList.size()), selectedIssue.supplementsList.size());
        supplementsLayout.setViewTitle(supplementLayoutTitle);
        
        // Owned issues hide the info icon and show a count-dependent invitation; otherwise the
        // icon is shown with a purchase hint.
        if (isIssueOwned) {
            supplementsLayout.setInfoIconViewShown(false);
            supplementsLayout.setInfoText(supplementsLayout.getResources().getQuantityString(R.plurals.discover_available_supplement , selectedIssue.supplementsList.size()));
        }
        else {
            supplementsLayout.setInfoIconViewShown(true);
            supplementsLayout.setInfoText(supplementsLayout.getContext().getString(R.string.buy_issue_to_access_supplement));
        }
        
        // The adapter list is cleared before refilling so a second fill with another issue does
        // not append to the previous covers.
        if (!supplementsLayout.issueViewAdaptersListFromModel.isEmpty())
            supplementsLayout.issueViewAdaptersListFromModel.clear();

        for (Issue currentSupplement : selectedIssue.supplementsList) {
            IssueViewCover.IssueViewAdapter issueViewAdapter = fillOneIssueAdapterFromIssueModel(currentSupplement);
            supplementsLayout.issueViewAdaptersListFromModel.add(issueViewAdapter);
        }
        // Drawn only after every adapter is in the list, one per supplement in list order.
        supplementsLayout.fillViewWithAdapterList();
    }

    /**
     * Builds one cover adapter from an issue's fields plus its live download state;
     * configureProgressOnCover also uses it to refresh a single cover.
     */
    protected IssueViewCover.IssueViewAdapter fillOneIssueAdapterFromIssueModel(Issue issue) {
        IssueViewCover.IssueViewAdapter issueViewAdapter = new IssueViewCover.IssueViewAdapter();
        
        issueViewAdapter.description = issue.issueName;
        issueViewAdapter.coverURL = issue.coverURL;
        issueViewAdapter.supplementsCount = issue.supplementsList.size();
        issueViewAdapter.coverTimestamp = issue.coverTimestamp;
        
        boolean parentIssueIsQueuedInDownload = issueAccessFacade.isIssueInPendingQueue(issue)
                || (issueAccessFacade.isIssueDownloading(issue));

        // isInProgress ends up true when the facade reports the issue either waiting in the queue
        // or currently downloading.
        boolean isIssueOrSupplementQueuedInDownload = parentIssueIsQueuedInDownload
                || (!issue.supplementsList.isEmpty() &&
                ((issueAccessFacade.isIssueInPendingQueue(issue)) || (issueAccessFacade.isIssueDownloading(issue))));
        
        issueViewAdapter.isInProgress = isIssueOrSupplementQueuedInDownload;

        putIssueStateInViewAdapter(issueViewAdapter, issue);

        // A downloading issue shows a progress bar with the facade's current progress; exactly 100
        // switches to installation mode, so 100 gives the installing text while 42 gives the
        // loading text. A queued issue shows no bar and the waiting text; an issue in neither
        // state keeps the adapter's defaults.
        if ((issueAccessFacade.isIssueDownloading(issue)) ||
                (!issue.supplementsList.isEmpty() && issueAccessFacade.isIssueDownloading(issue))) {
            issueViewAdapter.showProgressBar = true;
            issueViewAdapter.progress = issueAccessFacade.getCurrentlyDownloadedIssueProgress();
            issueViewAdapter.isInInstallationMode = issueViewAdapter.progress == 100;

            if (issueViewAdapter.isInInstallationMode)
                issueViewAdapter.progressMessage = supplementsLayout.getResources().getString(R.string.installing_issue);
            else
                issueViewAdapter.progressMessage = supplementsLayout.getResources().getString(R.string.loading_in_progress_small_caps);
        } else if ((issueAccessFacade.isIssueInPendingQueue(issue)) ||
                (!issue.supplementsList.isEmpty() && issueAccessFacade.isIssueInPendingQueue(issue))) {
            issueViewAdapter.showProgressBar = false;
            issueViewAdapter.progressMessage = supplementsLayout.getResources().getString(R.string.loading_waiting);
        }
        
        return issueViewAdapter;
    }

    /**
     * Picks the action label in priority order: on device gives "read", downloading or queued
     * gives "cancel", free gives "free", owned gives "download". An issue matching none, such as a
     * paid supplement of an unowned issue, keeps the adapter's default label.
     */
    private void putIssueStateInViewAdapter(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue) {
        if (issueAccessFacade.isIssueOnDevice(issue))
            issueViewAdapter.issueState = supplementsLayout.getResources().getString(R.string.read);
        else if (issueAccessFacade.isIssueDownloading(issue) || (issueAccessFacade.isIssueInPendingQueue(issue)))
            issueViewAdapter.issueState = supplementsLayout.getResources().getString(R.string.cancel);
        else if (issue.isFree)
            issueViewAdapter.issueState = supplementsLayout.getResources().getString(R.string.free);
        else if (isIssueOwned)
            issueViewAdapter.issueState = supplementsLayout.getResources().getString(R.string.download);
    }
    
    private void downloadCompleteIssue(Issue issue) {
        // Previously chosen parts are cleared first so only the parts picked here are downloaded;
        // the document is always included, enrichments and reflow only when the issue has them.
        issue.clearToBeDownloadedParts();

        issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
        if (issue.hasEnrichments)
            issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
        if (issue.hasReflow)
            issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);

        issueAccessFacade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);

        // Refreshes the tapped cover at once so it shows its queued state.
        configureProgressOnCover(issue);
    }

    public void configureProgressOnCover(Issue issue) {
        IssueViewCover.IssueViewAdapter issueViewAdapter = fillOneIssueAdapterFromIssueModel(issue);

        // Updates only after a fill, and only while the layout is visible or the issue is on the
        // device; the cover position comes from the issue's index in the stored list.
        if (supplementsList != null && (isSupplementsViewVisible() || issueAccessFacade.isIssueOnDevice(issue)) )
            supplementsLayout.updateSupplementProgressAtIndex(issueViewAdapter, supplementsList.indexOf(issue));
    }

    public void setSupplementsViewShown(boolean shown) {
        if (shown)
            supplementsLayout.showSupplementsLayout();
        else
            supplementsLayout.hideSupplementsLayout();
    }

    public boolean isSupplementsViewVisible() {
        return supplementsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Passed to ReadIssueCommand when opening a supplement; it does nothing when the command
     * reports an update.
     */
    private ReadIssueCommand.ReadIssueCommandCallback readIssueCommandCallback = new ReadIssueCommand.ReadIssueCommandCallback() {

        @Override
        public void issueWillBeUpdated() {
            // nothing to do
        }
    };

    private SupplementsLayout.SupplementsLayoutCallback supplementsLayoutCallback = new SupplementsLayout.SupplementsLayoutCallback() {

        @Override
        public void onCloseButtonClicked() {
            // Notifies the observer with a null Observable and a null argument; the observer must
            // be set before the close button is tapped.
            supplementLayoutObserver.update(null, null);
        }

        @Override
        public void onSupplementsClickedAtIndex(int index) {
            Issue selectedSupplement = supplementsList.get(index);

            // Taps follow the same priority as the labels from putIssueStateInViewAdapter, so the
            // action matches the text on the cover.
            if (issueAccessFacade.isIssueOnDevice(selectedSupplement))   {
                ReadIssueCommand readIssueCommand = new ReadIssueCommand(supplementsLayout.getContext());
                readIssueCommand.execute(selectedSupplement, ReadIssueCommand.IssuePlayMode.STANDARD, readIssueCommandCallback);
            }
            else  {
                if (issueAccessFacade.isIssueDownloading(selectedSupplement) || (issueAccessFacade.isIssueInPendingQueue(selectedSupplement)))  {
                    issueAccessFacade.cancelOneDownload(selectedSupplement);
                    // The cover is rebuilt after cancelling so its progress and label reflect the
                    // cancelled state.
                    configureProgressOnCover(selectedSupplement);
                }
                else    {
                    // is downloadable
                    if (isIssueOwned)
                        downloadCompleteIssue(selectedSupplement);
                    else
                        purchaseIssueActionCallback.onPurchaseIssue(selectedSupplement);
                }
            }
        }
    };
}
