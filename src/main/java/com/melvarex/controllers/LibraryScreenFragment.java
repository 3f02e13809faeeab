/*
 * Shows the user's local library: issues waiting in the download queue merged with the locally
 * held issues, without duplicates, sorted by latest update, and lets the user open, buy or delete
 * them. A tap either toggles a deletion check while in deletion mode, or sends the issue to
 * reading, a premium purchase popup or its detail view, depending on whether it is on the device,
 * being updated and owned. fillLibraryArrayListWithIssues rebuilds the list on start, after
 * deletions, back presses, installation errors and pending updates, and each rebuild also
 * re-registers the activity result delegate and the purchase callback. Positions checked in
 * deletion mode collect in issuesToBeDeletedPositions until the user confirms or cancels.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.commands.ReadIssueCommand.IssuePlayMode;
import com.melvarex.commands.ReadIssueCommand.ReadIssueCommandCallback;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.OnActivityResultDelegate;
import com.melvarex.iledelareunion.OnActivityResultDelegate.OnActivityResultDelegateCallback;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.Issue.PartToDownload;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.IssueAccessFacade.DownloadPriority;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.SingleItemPurchaseHandler;
import com.melvarex.utils.SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.IssueViewCover;
import com.melvarex.views.IssueViewCover.IssueViewAdapter;
import com.melvarex.views.LibraryView;
import com.melvarex.widget.MaterialDialogController;
import com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LibraryScreenFragment extends ContentsScreenFragmentTemplate {

    //Attributs---------------------------------------------------------------------------------------------------------
    private LibraryView libraryView;
    /**
     * True while the delete button has switched the covers into selection mode, where taps toggle
     * deletion checks instead of opening issues; cancel, confirmation, back press and installation
     * errors reset it.
     */
    private boolean isInDelitionMode;
    //model instances
    private IssueAccessFacade issueAccessFacade;
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Holds whichever popup was built last, the deletion confirmation or the premium offer, so
     * that its button listeners can dismiss it; each new popup overwrites it.
     */
    private MaterialDialogController materialDialogController;

    private SecureDataHandler secureDataHandler;
    private SingleItemPurchaseHandler singleItemPurchaseHandler;
    //return activity handling
    private OnActivityResultDelegate onActivityResultDelegate;

    private StatisticManager statisticManager;

    /**
     * Indexes into issuesArrayList of the covers checked for deletion, in tap order; tapping a
     * checked cover removes its index again.
     */
    private List<Integer> issuesToBeDeletedPositions;

    //Overrides---------------------------------------------------------------------------------------------------------
    @Override
    public LibraryView onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        libraryView = (LibraryView) inflater.inflate(R.layout.library_layout, container, false);

        return libraryView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        libraryView.setContentsViewCallback(this);

        // Turns off the inherited supplement state display for library covers.
        supplementStateIsVisibleOnCover = false;

        // One listener serves both the delete and the cancel label of this button and tells them
        // apart by the view's tag.
        libraryView.getDeleteButton().setOnClickListener(deleteButtonOnClickListener);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        singleItemPurchaseHandler = new SingleItemPurchaseHandler();
        // Created here so that taps and the delete button always find a list to update.
        issuesToBeDeletedPositions = new ArrayList<Integer>();

        statisticManager = StatisticManager.getStatisticManagerSingelton();


        // Reports the library screen once per activity creation.
        StatisticTag statisticTag = new StatisticTag
                .StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
                .flurryMessage("library")
                .xityMessage("accueil_bibliothèque")
                .xitiType(XitiType.navigation)
                .xityLevel2(3)
                .build();
        statisticManager.sendTag(statisticTag);


        // The title comes from the menu entry with action "openLibrary"; if no such entry exists
        // the view keeps its layout title.
        menuEntry = genericMagDataHolder.getMenuEntryByAction("openLibrary");
        if (menuEntry != null) {
            libraryView.setViewTitle(menuEntry.entryName);
        }


        // Runs last, once the view callback, the button listener and all helpers are set up.
        finishFragmentInitialisation(libraryView, savedInstanceState);
    }

    @Override
    public void onStart() {

        // Rebuilds the list on every start, before super.onStart(), so downloads and deletions
        // made while the fragment was stopped show up.
        fillLibraryArrayListWithIssues();

        super.onStart();
    }

    @Override
    protected void fillOneIssueAdapterFromIssueModel(IssueViewAdapter issueViewAdapter, Issue issue, int position) {

        super.fillOneIssueAdapterFromIssueModel(issueViewAdapter, issue, position);

        // Library covers hide the issue state and the supplement count that the template fills in.
        issueViewAdapter.hideIssueState = true;
        issueViewAdapter.hideSpplementsCount = true;
    }

    @Override
    public void onIssueClicked(int position) {

        final boolean isIssueOnDevice = issueAccessFacade.isIssueOnDevice(issuesArrayList.get(position));
        // An issue counts as being updated when it is queued or currently downloading; such an
        // issue goes to its detail view even when a copy is already on the device.
        final boolean isIssueBeingUpdated = issueAccessFacade.isIssueInPendingQueue(issuesArrayList.get(position))
                || issueAccessFacade.isIssueDownloading(issuesArrayList.get(position));

        if (isInDelitionMode) {

            IssueViewCover issueView = libraryView.getIssueViewAtPosition(position);

            // The check shown on the cover is the toggle state: a checked cover is unchecked and
            // its index dropped, an unchecked one is checked and its index added.
            if (issueView.isDeletionCheckShown()) {

                issueView.showDeletionCheck(false);
                removePositionFromDeletionList(position);
            } else {

                issueView.showDeletionCheck(true);
                issuesToBeDeletedPositions.add(position);
            }

            // The button reads DELETE while at least one cover is checked and CANCEL otherwise;
            // checking two covers and unchecking both returns it to CANCEL.
            if (!issuesToBeDeletedPositions.isEmpty()) {
                libraryView.setDelitionButtonState(LibraryView.DelitionState.DELETE);
            } else {
                libraryView.setDelitionButtonState(LibraryView.DelitionState.CANCEL);
            }

        } else {

            // Only an issue that is on the device and idle opens directly; anything missing,
            // queued or downloading falls through to the detail view.
            if (isIssueOnDevice && !isIssueBeingUpdated) {

                selectedIssuePosition = position;
                boolean isIssueOwned;

                // Supplements and free issues count as owned without a lookup; any other issue is
                // checked against the currently selected menu action.
                if (issuesArrayList.get(position).isSupplement || issuesArrayList.get(position).isFree ||
                        secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction,
                                issuesArrayList.get(position))) {
                    isIssueOwned = true;
                } else {
                    isIssueOwned = false;
                }

                // Owned issues open in full; an unowned one gets the premium popup when billing
                // delivers enrichments, otherwise a preview, or the full issue when it has no
                // preview.
                if (isIssueOwned) {

                    launchIssue(issuesArrayList.get(position), IssuePlayMode.STANDARD);

                } else if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS) {

                    showBuyPremiumVersionPopup(issuesArrayList.get(position));
                } else {

                    // A previewDurationInSeconds of 30 opens in PREVIEW mode; 0 or less opens in
                    // STANDARD mode.
                    if (issuesArrayList.get(position).previewDurationInSeconds > 0) {

                        launchIssue(issuesArrayList.get(position), IssuePlayMode.PREVIEW);

                    } else {

                        launchIssue(issuesArrayList.get(position), IssuePlayMode.STANDARD);
                    }
                }
            } else {

                selectedIssuePosition = position;

                Issue issue = issuesArrayList.get(position);

                // A supplement opens the detail view of its parent issue, looked up by
                // parentContentId, with the flag set to true.
                if (issue.isSupplement) {

                    issue = genericMagDataHolder.getIssueByContentId(issue.parentContentId);

                    openDetailViewForIssue(position, issue, true);
                } else {

                    openDetailViewForIssue(position, issue, false);
                }
            }
        }
    }

    @Override
    void onIssueInstallationError() {

        // Leaves deletion mode and drops the selection before rebuilding, because stored positions
        // index the old list and may point at other issues afterwards.
        if (isInDelitionMode) {

            issuesToBeDeletedPositions.clear();
            libraryView.hideDelitionViewMode();
            isInDelitionMode = false;
        }

        fillLibraryArrayListWithIssues();
        fillAllIssueViewAdaptersWithDataFromModel();
    }

    @Override
    public boolean onBackButtonPressedEventHandled() {

        boolean backPressEventIsHandled;

        // In deletion mode the back press only leaves that mode and returns true, so the caller
        // does not navigate away.
        if (isInDelitionMode) {

            issuesToBeDeletedPositions.clear();
            libraryView.hideDelitionViewMode();
            isInDelitionMode = false;

            StatisticTag statisticTag = new StatisticTag
                    .StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
                    .flurryMessage("libraryCancelRemoval")
                    .xityMessage("suppression_contenu_annulation")
                    .xitiType(XitiType.action)
                    .xityLevel2(3)
                    .build();
            statisticManager.sendTag(statisticTag);

            backPressEventIsHandled = true;

        } else {

            // Otherwise the template decides, and the list is rebuilt whatever it returns.
            backPressEventIsHandled = super.onBackButtonPressedEventHandled();

            fillLibraryArrayListWithIssues();
            fillAllIssueViewAdaptersWithDataFromModel();
        }

        return backPressEventIsHandled;
    }

    //Methods-----------------------------------------------------------------------------------------------------------
    private View.OnClickListener deleteButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button's tag holds its current label string; comparing it with getString of the
            // same resource decides whether this is a delete or a cancel press.
            if (TextUtils.equals(v.getTag().toString(), getString(R.string.delete))) {

                // The first delete press enters deletion mode; a delete press while already in it
                // asks for confirmation.
                if (isInDelitionMode) {

                    showConfirmDeletionPopup();

                } else {

                    StatisticTag statisticTag = new StatisticTag
                            .StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
                            .flurryMessage("deleteLibrary")
                            .xityMessage("suppression_contenu")
                            .xitiType(XitiType.action)
                            .xityLevel2(3)
                            .build();
                    statisticManager.sendTag(statisticTag);

                    libraryView.showDelitionViewMode();
                    isInDelitionMode = true;
                }
            } else if (TextUtils.equals(v.getTag().toString(), getString(R.string.cancel))) {

                // Cancel reports the aborted removal and leaves deletion mode.
                StatisticTag statisticTag = new StatisticTag
                        .StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
                        .flurryMessage("libraryCancelRemoval")
                        .xityMessage("suppression_contenu_annulation")
                        .xitiType(XitiType.action)
                        .xityLevel2(3)
                        .build();
                statisticManager.sendTag(statisticTag);

                libraryView.hideDelitionViewMode();
                isInDelitionMode = false;
            }
        }
    };

    /**
     * Fills issuesArrayList with the pending issues followed by the local ones, sorted by latest update
     */
    private void fillLibraryArrayListWithIssues() {

        List<Issue> issuesOnQueue = issueAccessFacade.getPendingIssuesList();
        // A new list is built on every call instead of clearing the old one in place.
        issuesArrayList = new ArrayList<Issue>();

        issuesArrayList.addAll(issuesOnQueue);

        for (Issue issue : genericMagDataHolder.getLocalIssuesList()) {

            // contains uses Issue.equals, so a local issue already listed as queued is skipped and
            // only its queued entry is kept.
            if (!issuesArrayList.contains(issue)) {
                issuesArrayList.add(issue);
            }
        }
        // The sort option is a shared static on Issue, set here before sorting the merged list.
        Issue.sortOption = Issue.SortOption.LATEST_UPDATE;
        if (issuesArrayList.isEmpty()) {

            libraryView.showEmptyLibraryMessage();
        } else {

            // reverseOrder inverts the natural order of Issue, and the sort covers the whole
            // merged list, queued and local issues together; an empty list shows the empty library
            // message instead.
            Collections.sort(issuesArrayList, Collections.reverseOrder());
        }

        // A new delegate is registered on every rebuild and replaces the earlier one; the view's
        // context is cast to MainActivity.
        onActivityResultDelegate = new OnActivityResultDelegate();
        ((MainActivity) libraryView.getContext()).setHandleActivityResultDelegate(onActivityResultDelegate);

        OnActivityResultDelegateCallback callback = new OnActivityResultDelegateCallback() {

            @Override
            public void onPurchaseCancelled() {


                // A cancelled purchase is reported with the publisher id of the issue at
                // selectedIssuePosition.
                StatisticTag statisticTag = new StatisticTag
                        .StatisticTagBuilder(StatisticType.XITI)
                        .xityMessage("contentPubName::fiche_parution::annulation_achat")
                        .contentName(issuesArrayList.get(selectedIssuePosition).idForPublisher)
                        .xitiType(XitiType.navigation)
                        .xityLevel2(2)
                        .build();

                statisticManager.sendTag(statisticTag);
            }

            @Override
            public void onPurchaseActivated(String issueContentId) {

                // An activated purchase buys the issue at selectedIssuePosition in the current
                // list.
                singleItemPurchaseHandler.purchaseIssue(issuesArrayList.get(selectedIssuePosition));
            }
        };

        onActivityResultDelegate.setOnActivityResultDelegateCallback(callback);

        singleItemPurchaseHandler.setSingleItemPurchaseHandlerCallback(singleItemPurchaseHandlerCallback);
    }


    /**
     * Reacts to a finished purchase by queuing whatever the issue still needs, or opening it when
     * it needs nothing.
     */
    private SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback = new SingleItemPurchaseHandlerCallback() {

        @Override
        public void onIssueConsumptionStarted() {
        }

        @Override
        public void onIssuePurchaseFinished(Issue issue) {

            // The parts list is rebuilt from scratch: the document only when no copy is on the
            // device, plus enrichments and reflow when the issue has them.
            issue.clearToBeDownloadedParts();

            if (!issueAccessFacade.isIssueOnDevice(issue)) {
                issue.addPartToBeDownloaded(PartToDownload.DOCUMENT);
            }

            if (issue.hasEnrichments) {
                issue.addPartToBeDownloaded(PartToDownload.ENRICHEMENT);
            }

            if (issue.hasReflow) {
                issue.addPartToBeDownloaded(PartToDownload.REFLOW);
            }

            // An issue on the device with neither enrichments nor reflow has no parts left and
            // opens at once in STANDARD mode; otherwise it joins the download queue at NORMAL
            // priority.
            if (issue.issueHasPartsToBeDownloaded()) {

                issueAccessFacade.addIssueToDownloadQueue(issue, DownloadPriority.NORMAL);

            } else {

                launchIssue(issue, IssuePlayMode.STANDARD);
            }
        }
    };

    /**
     * Reports the read, then hands the issue and play mode to a ReadIssueCommand built on the
     * library's context, passing a callback that refreshes the library.
     */
    private void launchIssue(Issue issue, IssuePlayMode issuePlayMode) {

        StatisticTag statisticTag = new StatisticTag
                .StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
                .flurryMessage("readLibrary")
                .xityMessage("contentPubName::fiche_parution::lancement_lecture")
                .contentName(issue.idForPublisher)
                .xitiType(XitiType.navigation)
                .xityLevel2(3)
                .build();

        statisticManager.sendTag(statisticTag);

        ReadIssueCommand readIssueCommand = new ReadIssueCommand(libraryView.getContext());
        readIssueCommand.execute(issue, issuePlayMode, readIssueCommandCallback);
    }

    private ReadIssueCommandCallback readIssueCommandCallback = new ReadIssueCommandCallback() {

        @Override
        public void issueWillBeUpdated() {

            // Rebuilds the list and covers so that an issue about to be updated shows its new
            // queued or downloading state.
            fillLibraryArrayListWithIssues();
            fillAllIssueViewAdaptersWithDataFromModel();
        }
    };

    /**
     * Removes every stored entry equal to position. The iterator avoids the remove(int) overload,
     * which would treat the value as an index, and allows removal during the loop.
     */
    private void removePositionFromDeletionList(int position) {

        for (Iterator<Integer> iter = issuesToBeDeletedPositions.iterator(); iter.hasNext(); ) {

            Integer storedPosition = iter.next();

            if (storedPosition == position) {
                iter.remove();
            }
        }
    }

    private void showConfirmDeletionPopup() {

        // The count picks the plural form and also fills the message; three checked covers give
        // the plural text for 3 with 3 in it.
        String delitionMessage = getResources().getQuantityString(R.plurals.popup_message, issuesToBeDeletedPositions.size(), issuesToBeDeletedPositions.size());

        MaterialDialogControllerBuilder materialDialogControllerBuilder =
                new MaterialDialogControllerBuilder(libraryView.getContext())
                        .withTitle(getString(R.string.popup_title))
                        .withMessage(delitionMessage);

        // Confirming deletes the checked issues, leaves deletion mode and closes the popup.
        materialDialogControllerBuilder.setPositiveButton(R.string.validate_delition, new OnClickListener() {

            @Override
            public void onClick(View v) {

                deleteSelectedIssues();

                isInDelitionMode = false;
                libraryView.hideDelitionViewMode();
                materialDialogController.dismissPopup();
            }
        });

        // Declining only closes the popup; deletion mode and the checks stay as they were.
        materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new OnClickListener() {

            @Override
            public void onClick(View v) {

                materialDialogController.dismissPopup();
            }
        });

        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }

    private void deleteSelectedIssues() {

        // The "reader_prefs" file holds a saved page number per issue, which is removed along with
        // each deleted local issue.
        SharedPreferences issuePageNumberPrefs =
                getActivity().getSharedPreferences("reader_prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = issuePageNumberPrefs.edit();

        // One summary event: multiple for two or more checked issues, unitary for exactly one,
        // none for an empty selection.
        if (issuesToBeDeletedPositions.size() > 1) {

            StatisticTag statisticTag = new StatisticTag
                    .StatisticTagBuilder(StatisticType.XITI)
                    .xityMessage("suppression_contenu_multiples")
                    .xitiType(XitiType.action)
                    .xityLevel2(3)
                    .build();
            statisticManager.sendTag(statisticTag);
        } else if (issuesToBeDeletedPositions.size() == 1) {

            StatisticTag statisticTag = new StatisticTag
                    .StatisticTagBuilder(StatisticType.XITI)
                    .xityMessage("suppression_contenu_unitaire")
                    .xitiType(XitiType.action)
                    .xityLevel2(3)
                    .build();
            statisticManager.sendTag(statisticTag);
        }

        // The stored positions index the current issuesArrayList, so the list is rebuilt only
        // after this loop. Local issues are deleted from the device; any other checked issue has
        // its pending download cancelled.
        for (Integer issueToBeDeletedPosition : issuesToBeDeletedPositions) {

            Issue issueToBeDeleted = issuesArrayList.get(issueToBeDeletedPosition);

            if (issueAccessFacade.isIssueOnDevice(issueToBeDeleted)) {

                issueAccessFacade.deleteOnDeviceIssue(issueToBeDeleted);

                // The preference key is page_number_preference_name formatted with the issue's
                // contentId.
                editor.remove(
                        String.format(getString(R.string.page_number_preference_name), issueToBeDeleted.contentId));
            } else {

                issueAccessFacade.cancelOneDownload(issueToBeDeleted);
            }
        }

        // All key removals are written in one synchronous commit after the loop.
        editor.commit();

        if (!issuesToBeDeletedPositions.isEmpty()) {

            issuesToBeDeletedPositions.clear();
        }

        // Rebuilt only after the selection is cleared, so no stale position survives into the new
        // list.
        fillLibraryArrayListWithIssues();
        fillAllIssueViewAdaptersWithDataFromModel();

        StatisticTag statisticTag = new StatisticTag
                .StatisticTagBuilder(StatisticType.FLURRY)
                .flurryMessage("deleteLibraryActionSuccess")
                .build();
        statisticManager.sendTag(statisticTag);
    }

    /**
     * Offers the purchase of an unowned issue: accepting starts the single item purchase,
     * declining opens the issue in NO_ENRICHEMENTS mode; both buttons close the popup.
     */
    private void showBuyPremiumVersionPopup(final Issue issue) {

        MaterialDialogControllerBuilder materialDialogControllerBuilder =
                new MaterialDialogControllerBuilder(libraryView.getContext())
                        .withTitle(libraryView.getContext().getString(R.string.app_name))
                        .withMessage(libraryView.getContext().getString(R.string.opening_free_version_message));

        materialDialogControllerBuilder.setPositiveButton(R.string.I_benefit, new OnClickListener() {

            @Override
            public void onClick(View v) {

                singleItemPurchaseHandler.purchaseIssue(issue);

                materialDialogController.dismissPopup();
            }
        });

        materialDialogControllerBuilder.setNegativeButton(R.string.no_thanks, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                launchIssue(issue, IssuePlayMode.NO_ENRICHEMENTS);

                materialDialogController.dismissPopup();
            }
        });

        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }
}
