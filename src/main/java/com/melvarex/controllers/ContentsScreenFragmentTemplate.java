/*
 * Abstract fragment base that shows a list of issue covers and a detail view for one selected
 * issue, and keeps each cover's state label and progress in step with downloads.
 * finishFragmentInitialisation wires the shared helpers and the view, and onStart builds one
 * IssueViewAdapter per issue into the view's shared adapter list, so adapter index i always
 * mirrors issuesArrayList index i. A click opens the detail view and records
 * selectedIssuePosition, which is saved in the bundle and reset to -1 when back returns to the
 * list. An anonymous IssueAccessFacade callback handles download start, progress, completion and
 * error by finding the matching cover index and refilling that adapter and cover view.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvarex.iledelareunion.DownloadService;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.IssueViewCover;

import java.util.List;

/**
 * Subclasses provide menuEntry, issuesArrayList, the ContentsTemplateView and the reaction to
 * installation errors; the view calls back into this class for cover clicks and the back button.
 */
public abstract class ContentsScreenFragmentTemplate extends ContentBaseFragment implements ContentsTemplateView.ContentsTemplateViewCallback{
	
		private IssueDetailsViewController issueDetailsViewController;
		private ContentsTemplateView contentsView;
		private SecureDataHandler secureDataHandler;
		
		private GenericMagDataHolder genericMagDataHolder;
		
		private LazyImageLoader lazyImageLoader;
		
		private IssueAccessFacade issueAccessFacade;
		
		protected MenuEntry menuEntry;
		protected List<Issue> issuesArrayList;
		
		/**
		 * -1 means no issue is selected and the list is showing; otherwise it is an index into
		 * both issuesArrayList and the view's adapter list.
		 */
		protected int selectedIssuePosition = -1;
		
		/**
		 * When false, supplement downloads and queue entries are ignored both for a parent cover's
		 * progress state and when matching a download to a cover index; it starts true.
		 */
		boolean supplementStateIsVisibleOnCover = true;
		
		protected void finishFragmentInitialisation(ContentsTemplateView contentsTemplateView, Bundle savedInstanceState){
			genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
			issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
			// Registering the callback here is what routes download events to this fragment's
			// cover and detail views.
			issueAccessFacade.setIssueAccessFacadeCallback(issueAccessFacadeCallback);
			
			secureDataHandler = SecureDataHandler.getSecureDataHandler();
			
			contentsView = contentsTemplateView;
			issueDetailsViewController = new IssueDetailsViewController(contentsTemplateView.getIssueDetailsView());
			contentsTemplateView.getIssueDetailsView().setBackButtonCallback(this);
			
			lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getActivity());
			//Restore detail view from saved state:
			
			if(savedInstanceState != null){
				// The saved index is used without a range check, so issuesArrayList must be set
				// and still hold that position before this runs; if the list is null, the position
				// is kept but the detail view is not reopened.
				selectedIssuePosition = savedInstanceState.getInt("selectedIssuePosition", -1);
				if(selectedIssuePosition != -1 && issuesArrayList != null){
					issueDetailsViewController.fillIssueDetailsViewWithData(issuesArrayList.get(selectedIssuePosition), false);
					contentsTemplateView.showDetailsView();
				}
			}
			//set Analytics screen name
			if(menuEntry != null)
			{
				// The menu entry's action doubles as the analytics screen name, and the same tag
				// is sent again when back returns to the list.
				genericMagDataHolder.getGoogleAnalyticsManager().sendScreenNameTag(menuEntry.entryAction);
			}
		}
		
		
		@Override
		public void onStart() {
			super.onStart();
			// Rebuilding on every start lets the covers pick up download and ownership changes
			// that happened while the fragment was stopped.
			fillAllIssueViewAdaptersWithDataFromModel();
		}
		
		
		/**
		 * Replaces, in place, the entry whose contentId matches the given issue, so adapter
		 * indexes stay aligned; with duplicate ids the last match wins, and with no match the list
		 * is left unchanged.
		 */
		void updateIssueDataAfterDeletion(Issue issue) {
			int indexToUpdate = -1;
			for(int i = 0; i < issuesArrayList.size(); i++){
				if(issuesArrayList.get(i).contentId.equals(issue.contentId)){
					indexToUpdate = i;
				}
			}
			if(indexToUpdate != -1){
				issuesArrayList.remove(indexToUpdate);
				issuesArrayList.add(indexToUpdate, issue);
			}
		}
		
		
		/**
		 * Clears and refills the view's shared adapter list, then hands that same list to the
		 * view; a null issue list leaves the current covers untouched.
		 */
		void fillAllIssueViewAdaptersWithDataFromModel() {
			if(issuesArrayList != null){
				if(contentsView.issueViewAdaptersListFromModel.isEmpty() == false){
				 	contentsView.issueViewAdaptersListFromModel.clear();
				}
				for(int i = 0; i < issuesArrayList.size(); i++){
					IssueViewCover.IssueViewAdapter issueViewAdapter = new IssueViewCover.IssueViewAdapter();
					fillOneIssueAdapterFromIssueModel(issueViewAdapter, issuesArrayList.get(i), i);		
					contentsView.issueViewAdaptersListFromModel.add(issueViewAdapter);
				}
				contentsView.fillContentListWithData(contentsView.issueViewAdaptersListFromModel);
			}
		}


		protected void fillOneIssueAdapterFromIssueModel(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue, int position) {
			//load data into adapter
			issueViewAdapter.description = issue.issueName;
			// The HD cover is used only for the first cover of an "à la une" menu holding at least
			// the configured minimum of issues, e.g. with a minimum of 3 and 5 issues only
			// position 0 gets it; an empty or null HD URL falls back to coverURL. menuEntry is
			// only dereferenced when position is 0.
			if(position == 0 && menuEntry.isALaUneMenu && (issuesArrayList.size() >= getResources().getInteger(R.integer.minimum_number_of_issues_to_show_header))){
				if(issue.coverURLHD != null && !issue.coverURLHD.isEmpty()){
					issueViewAdapter.coverURL = issue.coverURLHD;
				}else{
					issueViewAdapter.coverURL = issue.coverURL;
				}
			}else{
				issueViewAdapter.coverURL = issue.coverURL;
			}
				
			issueViewAdapter.supplementsCount = issue.supplementsList.size();
			issueViewAdapter.hideIssueState = AppParameters.HIDE_ISSUES_PRICES;
			issueViewAdapter.coverTimestamp = issue.coverTimestamp;
			issueViewAdapter.isIssueBlurred = !issue.isEnabled;
			// A cover counts as in progress if the issue or any of its supplements is queued or
			// downloading; the block below narrows this to the issue alone when supplement state
			// is hidden.
			issueViewAdapter.isInProgress = issueAccessFacade.isIssueInPendingQueue(issue)||
											isOneOfSupplementsInPendingQueue(issue) ||
											issueAccessFacade.isIssueDownloading(issue) ||
											isOneOfSupplementsDownloading(issue);
			
			if(supplementStateIsVisibleOnCover == false){
				issueViewAdapter.isInProgress = issueAccessFacade.isIssueInPendingQueue(issue) ||
						 						issueAccessFacade.isIssueDownloading(issue);	
			}
			putIssueStateInViewAdapter(issueViewAdapter, issue);
			boolean progressBarIsVisible = false;
			boolean pendingMessageIsVisible = false;
			// Progress bar and pending message follow the same pattern: first include supplements,
			// then overwrite with issue-only values when supplement state is hidden.
			if(issueAccessFacade.isIssueDownloading(issue) || isOneOfSupplementsDownloading(issue)){
				progressBarIsVisible = true;
			}
			
			if(supplementStateIsVisibleOnCover == false){
				progressBarIsVisible = issueAccessFacade.isIssueDownloading(issue);
			}
			
			if(issueAccessFacade.isIssueInPendingQueue(issue) == true || isOneOfSupplementsInPendingQueue(issue)){
				pendingMessageIsVisible = true;
			}
			
			if(supplementStateIsVisibleOnCover == false){
				pendingMessageIsVisible = issueAccessFacade.isIssueInPendingQueue(issue);
			}
			
			// Downloading takes precedence over pending. Progress 100 means the download finished
			// and the issue is being installed, so the message changes. When neither applies,
			// the progress bar, message and installation mode are cleared.
			if(progressBarIsVisible){
				issueViewAdapter.showProgressBar = true;
				issueViewAdapter.progressMessage = getResources().getString(R.string.loading_in_progress);
				// The facade reports one progress value for the current download, not per issue,
				// so this is only meaningful for the issue that is actually downloading.
				issueViewAdapter.progress  = issueAccessFacade.getCurrentlyDownloadedIssueProgress();
				issueViewAdapter.isInInstallationMode = (issueViewAdapter.progress == 100);
				if(issueViewAdapter.isInInstallationMode){
					issueViewAdapter.progressMessage = getResources().getString(R.string.installing);
				}
			}else if (pendingMessageIsVisible){
				issueViewAdapter.showProgressBar = false;
				issueViewAdapter.progressMessage = getResources().getString(R.string.loading_waiting);
			}else{
				issueViewAdapter.showProgressBar = false;
				issueViewAdapter.isInInstallationMode = false;
				issueViewAdapter.progressMessage = null;
			}
		}
		
		
		/**
		 * Returns true on the first supplement the facade reports as downloading; an issue with no
		 * supplements yields false.
		 */
		private boolean isOneOfSupplementsDownloading(Issue issue) {
			for(Issue supplement : issue.supplementsList){
				if(issueAccessFacade.isIssueDownloading(supplement)){
					return true;
				}
			}
			return false;
		}


		/**
		 * Same scan as the downloading check, but against the facade's pending queue.
		 */
		private boolean isOneOfSupplementsInPendingQueue(Issue issue) {
			for(Issue supplement: issue.supplementsList){
				if(issueAccessFacade.isIssueInPendingQueue(supplement)){
					return true;
				}
			}
			return false;
		}


		/**
		 * Label priority: an issue on the device reads as read, then free, then the store price
		 * when it is not owned under the currently selected menu action, and otherwise (owned but
		 * not on the device) download.
		 */
		private void putIssueStateInViewAdapter(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue) {
			if(issueAccessFacade.isIssueOnDevice(issue)){
				issueViewAdapter.issueState = getString(R.string.read);
			}else if(issue.isFree){
				issueViewAdapter.issueState = getString(R.string.free);				
			}else if(issue.isFree == false && !secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, issue)){
				issueViewAdapter.issueState = secureDataHandler.getPriceForProductId(issue.productId);
			}else{
				issueViewAdapter.issueState = getString(R.string.download);
			}
		}

		
		@Override
		public void onIssueClicked(int position) {
			// Stored before opening the detail view so that back and saved state know which cover
			// to refresh or restore.
			selectedIssuePosition = position;
			Issue issue = issuesArrayList.get(position);
			openDetailViewForIssue(position, issue, false);
		}
		
		
		/**
		 * Fills the detail controller first, then switches the view; the tracking tag's content
		 * name is read from the list entry at position rather than from the issue argument.
		 */
		void openDetailViewForIssue(int position, Issue issue, boolean supplementsAreShownAfterInitialisation) {
			issueDetailsViewController.fillIssueDetailsViewWithData(issue, supplementsAreShownAfterInitialisation);
			contentsView.showDetailsView();
		
			//tracking
			StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
																   .flurryMessage("edition")
																   .xityMessage("contentPubName::fiche_parution::accueil_parution")
																   .contentName(issuesArrayList.get(position).idForPublisher)
																   .xityLevel2(2)
																   .xitiType(StatisticConstants.XitiType.navigation)
																   .build());			
		}
		
		
		/**
		 * Returns the first index whose issue has the same contentId, or which has a supplement
		 * with that contentId, else -1. For example a download of supplement S belonging to the
		 * issue at index 2 returns 2, but returns -1 when supplement state is hidden on covers.
		 * TextUtils.equals tolerates null ids.
		 */
		private int getMatchingIssueIndex(Issue downloadedIssue) {
			for(int i = 0; i < issuesArrayList.size(); i++){
				Issue supplement = getIssueSupplementByContentId(issuesArrayList.get(i), downloadedIssue.contentId);
				boolean conditionForUpdate = (TextUtils.equals(downloadedIssue.contentId, issuesArrayList.get(i).contentId) || (supplement != null) && TextUtils.equals(downloadedIssue.contentId, supplement.contentId));
				if(supplementStateIsVisibleOnCover == false){
					conditionForUpdate = TextUtils.equals(downloadedIssue.contentId, issuesArrayList.get(i).contentId);
				}
				if(conditionForUpdate){
					return i;
				}
			}
			return -1;
		}
		
		
		private Issue getIssueSupplementByContentId(Issue issue, String contentId) {
			for(Issue supplement : issue.supplementsList){
				if(TextUtils.equals(supplement.contentId, contentId)){
					return supplement;
				}
			}
			return null;
		}


		//Saving current state for restoring it when the fragment is recreated
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Stores -1 while the list is showing, so a recreated fragment restores the detail
			// view only if one was open.
			outState.putInt("selectedIssuePosition", selectedIssuePosition);
		}
		
		
		/**
		 * Method that handles back button events
		 * @return true if event was handled
		 */
		@Override
		public boolean onBackButtonPressedEventHandled(){
			boolean handled = true;
			// Index 1 is the detail view; on any other index the event is passed to the parent
			// class.
			if(contentsView.getShowingViewIndex() == 1){
				IssueViewCover aLaUneCoverView = contentsView.getIssueViewAtPosition(0);
				if(aLaUneCoverView!= null){
					// The first cover's image is reinitialised before the list is shown again.
					aLaUneCoverView.getCoverImageView().reinitialise();
				}
				contentsView.showPrevious();

				//tracking : open list of issues
				GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag(menuEntry.entryAction);
				
				//adjust the view displaying the issue which was in process of purchasing / downloading
				if(selectedIssuePosition < contentsView.issueViewAdaptersListFromModel.size()){
					// Refills the selected cover from the detail controller's issue, because a
					// purchase or download started in the detail view may have changed its label
					// or progress; only the upper bound of the index is checked.
					IssueViewCover.IssueViewAdapter issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(selectedIssuePosition);
					fillOneIssueAdapterFromIssueModel(issueViewAdapter, issueDetailsViewController.getSelectedIssue(), selectedIssuePosition);
					if(contentsView.getIssueViewAtPosition(selectedIssuePosition) != null)
						contentsView.getIssueViewAtPosition(selectedIssuePosition).fillViewWithData(issueViewAdapter, lazyImageLoader);
				}
				selectedIssuePosition = -1;
			}else{
				handled = super.onBackButtonPressedEventHandled();
			}
			return handled;
		}

	    /**
	     * Called after every download error reported to this fragment, once the covers have been
	     * refreshed.
	     */
	    abstract void onIssueInstallationError();
				
		private IssueAccessFacade.IssueAccessFacadeCallback issueAccessFacadeCallback = new  IssueAccessFacade.IssueAccessFacadeCallback() {
			
			// These fields cache the last cover view, adapter and index touched, shared between
			// the callback methods below.
			IssueViewCover downloadingIssueView;
			IssueViewCover.IssueViewAdapter issueViewAdapter;
			private int downloadingIssuePosition = -1;
			
			@Override
			public void issueStartDownloading(Issue startedIssue) {
				// The index is computed before the detail view is updated, and the cover is then
				// refilled and its progress set from the facade's current download.
				downloadingIssuePosition = getMatchingIssueIndex(startedIssue);
				if(contentsView.getShowingViewIndex() == 1) {
					if (startedIssue.isSupplement)
						issueDetailsViewController.supplementsViewController.configureProgressOnCover(startedIssue);
					else
						issueDetailsViewController.issueViewController.onIssueStartDownloading();
				}
					
				downloadingIssueView = contentsView.getIssueViewAtPosition(downloadingIssuePosition);
				fillDownloadedIssueCoverViewWithData(startedIssue);
				updateProgressOnCover();
			}
			
			@Override
			public void reportDownloadProgress() {
				// isAdded is checked before getActivity so that progress reports arriving after
				// the fragment is detached do nothing; the view work is posted to the UI thread.
				if(isAdded()){
					getActivity().runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							Issue currentDownloadingIssue = issueAccessFacade.getCurrentlyDownloadedIssue();
							updateProgressOnCover();
							if(currentDownloadingIssue != null && currentDownloadingIssue.isSupplement)
								issueDetailsViewController.supplementsViewController.configureProgressOnCover(currentDownloadingIssue);
						}
					});
				}
			}
			
			// Works from the facade's current download rather than an argument, and updates only
			// the progress fields of the matching adapter; reaching 100 switches it to
			// installation mode with the installing message.
			void updateProgressOnCover() {
				Issue currentDownloadingIssue = issueAccessFacade.getCurrentlyDownloadedIssue();
				
				if(currentDownloadingIssue != null){
					downloadingIssuePosition = getMatchingIssueIndex(currentDownloadingIssue);
					if(issueDetailsViewController.getSelectedIssue() != null)
						issueDetailsViewController.updateProgressBars();
					downloadingIssueView = contentsView.getIssueViewAtPosition(getMatchingIssueIndex(currentDownloadingIssue));
					if(downloadingIssueView != null && contentsView.issueViewAdaptersListFromModel.isEmpty() == false){
						if(downloadingIssuePosition != -1){
							issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(downloadingIssuePosition);
							issueViewAdapter.progress = issueAccessFacade.getCurrentlyDownloadedIssueProgress();
							issueViewAdapter.isInInstallationMode = (issueViewAdapter.progress == 100);
							if(issueViewAdapter.isInInstallationMode){
								issueViewAdapter.progressMessage = getResources().getString(R.string.installing);
							}
							downloadingIssueView.fillViewWithData(issueViewAdapter, lazyImageLoader);
						}
					}
				}
			}
			
			@Override
			public void issueHasBeenDownloaded(Issue downloadedIssue) {
				// Replaces list entries with the same contentId but a different documentName by
				// the downloaded object, so later lookups see its new data; entries with an equal
				// document name keep their existing object.
				for (int i = 0; i < issuesArrayList.size(); i++) {
					Issue issue = issuesArrayList.get(i);
					if (issue.contentId.equals(downloadedIssue.contentId) && !issue.documentName.equals(downloadedIssue.documentName)) {
						issuesArrayList.remove(i);
						issuesArrayList.add(i, downloadedIssue);
					}
				}
				
				if (contentsView.getShowingViewIndex() == 1 ) {
					if (downloadedIssue.isSupplement)
						issueDetailsViewController.supplementsViewController.configureProgressOnCover(downloadedIssue);
					else
						issueDetailsViewController.issueViewController.showProgressBarsAndSetButtonState();
				}
				fillDownloadedIssueCoverViewWithData(downloadedIssue);
			}

			// Refills one cover from the model after a download event, doing nothing once the
			// fragment is detached.
			private void fillDownloadedIssueCoverViewWithData(Issue downloadedIssue) {
				if(isAdded()){
					int currentlyDownloadedIssueIndex = getMatchingIssueIndex(downloadedIssue);

					Issue displayedIssue = downloadedIssue;
					
					// For a supplement the parent issue is drawn, since covers show parents, when
					// a matching parent exists.
					if(downloadedIssue.isSupplement && currentlyDownloadedIssueIndex != -1)
						displayedIssue = issuesArrayList.get(currentlyDownloadedIssueIndex);
					
					// The lookup may receive -1; the null check and the index check below both
					// have to pass before the adapter is touched.
					downloadingIssueView = contentsView.getIssueViewAtPosition(currentlyDownloadedIssueIndex);
					if(downloadingIssueView != null){
						if(currentlyDownloadedIssueIndex >= 0){
							issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(currentlyDownloadedIssueIndex);
							fillOneIssueAdapterFromIssueModel(issueViewAdapter, displayedIssue, currentlyDownloadedIssueIndex);
							downloadingIssueView.fillViewWithData(issueViewAdapter, lazyImageLoader);
						}
					}	
				}
				 
			}
			
			@Override
			public void issueDownloadError(Issue downloadedIssue, DownloadService.DownloadStatus downloadStatus ) {
				// The detail view is refreshed only while it is showing, through the supplement
				// controller for supplements and the issue controller otherwise.
				if(contentsView.getShowingViewIndex() == 1) {
					if(downloadedIssue.isSupplement)
						issueDetailsViewController.supplementsViewController.configureProgressOnCover(downloadedIssue);
					else
						issueDetailsViewController.issueViewController.showProgressBarsAndSetButtonState();
				}
				
				//show the info given as param
				if(downloadStatus == DownloadService.DownloadStatus.FAILED){
					// Only a FAILED status shows the no-network message; other statuses just
					// refresh the views. The shared data holder serves as the Toast context.
					Toast.makeText(genericMagDataHolder, genericMagDataHolder.getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
				}
				
				fillDownloadedIssueCoverViewWithData(downloadedIssue);
				// The subclass hook runs last, after the cover reflects the failed state.
				onIssueInstallationError();
			}
			
		};
		

}
