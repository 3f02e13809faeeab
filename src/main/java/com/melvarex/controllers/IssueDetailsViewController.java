/*
 * Drives the issue details screen by working out whether the selected issue is owned, configuring
 * the view through an adapter, and filling the large issue view and the supplements panel.
 * Purchase requests from those views, from dialogs or from the activity-result delegate all go to
 * SingleItemPurchaseHandler. When a purchase finishes, the issue's missing parts are queued for
 * download and the whole screen is refilled so the buy button disappears. The supplements panel
 * and the dimmed overlay are opened and closed together, and every callback reads the state that
 * fillIssueDetailsViewWithData sets.
 */
package com.melvarex.controllers;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.OnActivityResultDelegate;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.SingleItemPurchaseHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.IssueDetailsView;
import com.melvarex.widget.MaterialDialogController;

import java.util.Observable;
import java.util.Observer;

//Controller linking the issue view, the supplements view and the issue details UI

public class IssueDetailsViewController {

	/**
	 * Set on each fill; purchase callbacks and dialogs always act on this issue, never on the
	 * supplement that triggered them.
	 */
	private Issue selectedIssue;

	private IssueDetailsView issueDetailsView;
	private OnActivityResultDelegate onActivityResultDelegate;
	private SingleItemPurchaseHandler singleItemPurchaseHandler;
	private SecureDataHandler secureDataHandler;
	private IssueAccessFacade issueAccessFacade;
	private GenericMagDataHolder genericMagDataHolder;
	private MaterialDialogController materialDialogController;
	/**
	 * Recomputed on every fill; decides whether the buy button is hidden and whether opening the
	 * issue first offers the premium version.
	 */
	private boolean isIssueOwned;
	IssueViewXLController issueViewController;
	SupplementsViewController supplementsViewController;

	/**
	 * The view callback is registered before any data exists, so button clicks depend on a later
	 * fill having set selectedIssue.
	 */
	public IssueDetailsViewController(IssueDetailsView issueDetailsView)
	{
		this.issueDetailsView = issueDetailsView;
		issueDetailsView.setIssueDetailsViewCallback(issueDetailsViewCallback);
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
		issueViewController = new IssueViewXLController(issueDetailsView.issueLayout);
		supplementsViewController = new SupplementsViewController(issueDetailsView.supplementsLayout);
		singleItemPurchaseHandler = new SingleItemPurchaseHandler();
	}




	public void fillIssueDetailsViewWithData(Issue selectedIssue, boolean supplementsAreShownAfterInitialisation)
	{
		this.selectedIssue = selectedIssue;
		// A free issue counts as owned without asking the secure data store; otherwise ownership
		// is checked for the current menu action.
		isIssueOwned = selectedIssue.isFree || secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, selectedIssue);

		IssueDetailsView.IssueDetailsViewAdapter issueDetailsViewAdapter = issueDetailsView.new IssueDetailsViewAdapter();

		issueDetailsViewAdapter.showSupplement = !selectedIssue.supplementsList.isEmpty();

		// Only when the caller asks, the supplements panel opens on its own if any supplement is
		// downloading or queued; with three supplements where the second is pending, the panel
		// opens and the third is never checked.
		if(issueDetailsViewAdapter.showSupplement && supplementsAreShownAfterInitialisation) {
			for(Issue supplement : selectedIssue.supplementsList) {
				if(issueAccessFacade.isIssueDownloading(supplement) || issueAccessFacade.isIssueInPendingQueue(supplement)) {
					supplementsViewController.setSupplementsViewShown(true);
					issueDetailsView.showDimmedView();
					break;
				}
			}
		}

		issueDetailsViewAdapter.showAlreadyMemberButton = AppParameters.EDITOR_SUBSCRIPTION_ENABLED;
		issueDetailsViewAdapter.showSubscriptionButton = !genericMagDataHolder.subscriptionsList.isEmpty();

		// The view is configured from the adapter before the child controllers are filled, so
		// button visibility is in place first.
		issueDetailsView.fillIssueDetailsViewWithDataFromAdapter(issueDetailsViewAdapter);


		issueViewController.fillViewAdapterWithData(selectedIssue, false, isIssueOwned);
		issueViewController.setPurchaseIssueActionCallback(purchaseIssueActionCallback);


		// Supplement callbacks and the observer are attached only when supplements exist;
		// otherwise the supplements button is hidden.
		if(issueDetailsViewAdapter.showSupplement)
		{
			supplementsViewController.setPurchaseIssueActionCallback(purchaseIssueActionCallback);
			supplementsViewController.setSupplementLayoutObserver(supplementLayoutObserver);
			supplementsViewController.fillViewAdapterWithData(selectedIssue,isIssueOwned);
			issueDetailsView.showSupplementsButtonWithCount(selectedIssue.supplementsList.size());
		}
		else
		{			
			issueDetailsView.hideSupplementsButton();
		}

		if(isIssueOwned)
		{
			issueViewController.issueViewXL.hideBottomButton();
		}

		// A new delegate is created and registered on every fill, replacing the previous one; the
		// cast requires the view's context to be MainActivity.
		onActivityResultDelegate = new OnActivityResultDelegate();
		((MainActivity)issueDetailsView.getContext()).setHandleActivityResultDelegate(onActivityResultDelegate);
		onActivityResultDelegate.setOnActivityResultDelegateCallback(onActivityResultDelegateCallback);
		singleItemPurchaseHandler.setSingleItemPurchaseHandlerCallback(singleItemPurchaseHandlerCallback);

		issueDetailsView.animateIssueDetailsView(); 


		// The screen name joins the menu action and the publisher id with a colon, for example
		// action "X" and id "42" give "X:42".
		genericMagDataHolder.getGoogleAnalyticsManager().sendScreenNameTag(String.format("%s:%s", genericMagDataHolder.currentlySelectedMenuAction, selectedIssue.idForPublisher));

	}

	public Issue getSelectedIssue()
	{
		return selectedIssue;
	}
	
	
	private OnActivityResultDelegate.OnActivityResultDelegateCallback onActivityResultDelegateCallback = new OnActivityResultDelegate.OnActivityResultDelegateCallback() {

		@Override
		public void onPurchaseCancelled() {
			
			// Records a navigation statistic for a cancelled purchase, tagged with the selected
			// issue's publisher id.
			StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI)
			.xityMessage("contentPubName::fiche_parution::annulation_achat")
			.contentName(selectedIssue.idForPublisher)
			.xitiType(StatisticConstants.XitiType.navigation)
			.xityLevel2(2)
			.build());
			
			
		}

		@Override
		public void onPurchaseActivated(String issueContentId) {
			// The received content id is not used; the purchase always targets selectedIssue.
			singleItemPurchaseHandler.purchaseIssue(selectedIssue);
		}

	};
	
	


	/**
	 * Notified when the supplements layout closes itself, so the overlay is hidden together with
	 * the panel.
	 */
	private Observer supplementLayoutObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			supplementsViewController.setSupplementsViewShown(false);
			issueDetailsView.hideDimmedView();
		}
	};



	private PurchaseIssueActionCallback purchaseIssueActionCallback = new PurchaseIssueActionCallback()
	{

		@Override
		public void onPurchaseIssue(Issue issueToBeDownloaded) {
			// TextUtils.equals also treats two null ids as equal; a request for any other issue,
			// such as a supplement, first prompts the user to buy the main issue.
			if(TextUtils.equals(selectedIssue.contentId, issueToBeDownloaded.contentId))
			{
				singleItemPurchaseHandler.purchaseIssue(selectedIssue);
			}
			else
			{
				showBuyIssueBeforeDownloadingSupplementPopup();
			}
		}


		//Method returns true if dialog is shown to the user

		@Override
		public boolean showDialogBeforeLaunchingIssue() 
		{
			boolean dialogIsShown = false;
			
			// The popup appears only when billing delivers enrichments and the issue is not owned;
			// returning true tells the caller a dialog has taken over instead of launching.
			if(AppParameters.BILLING_DELIVERS_ENRICHEMENTS && !isIssueOwned) 
			{
				showBuyPremiumVersionPopup();
				dialogIsShown = true;
			}
			
			
			return dialogIsShown;
		}
	};
	

	

	private IssueDetailsView.IssueDetailsViewCallback issueDetailsViewCallback = new IssueDetailsView.IssueDetailsViewCallback()
	{

		@Override
		public void onSupplementsButtonClicked() {
			// Guard keeps a second click from reopening the panel and dimming again while it is
			// already visible.
			if(!supplementsViewController.isSupplementsViewVisible())
			{
				supplementsViewController.setSupplementsViewShown(true);
				issueDetailsView.showDimmedView();
			}


		}

		@Override
		public void onDimmedViewClicked() {
			supplementsViewController.setSupplementsViewShown(false);
			issueDetailsView.hideDimmedView();

		}

		@Override
		public void onSubscriptionButtonClicked() {
			new SubscriptionCommand(issueDetailsView.getContext(), SubscriptionCommand.SubscriptionSection.STORE).executeAfterMenuClosed(false);
		}

		@Override
		public void onAlreadyMemeberButtonClicked() {
			new SubscriptionCommand(issueDetailsView.getContext(), SubscriptionCommand.SubscriptionSection.EDITOR).executeAfterMenuClosed(false);
		}
	};




	private SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback = new SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback() {
		// Shared between consumption start and purchase end so the dialog opened by one can be
		// cancelled by the other.
		ProgressDialog progressDialog;
		@Override
		public void onIssuePurchaseFinished(Issue issuePurchased) 
		{
			// Null when the purchase finishes without a consumption step having started.
			if(progressDialog != null)
				progressDialog.cancel();

			// The parts list is rebuilt from scratch: the document only if it is not on the
			// device, plus enrichments and reflow when the issue has them.
			issuePurchased.clearToBeDownloadedParts();

			if(!issueAccessFacade.isIssueOnDevice(issuePurchased))
				issuePurchased.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);						

			if(issuePurchased.hasEnrichments)
				issuePurchased.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);

			if(issuePurchased.hasReflow)
				issuePurchased.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);


			// An issue already on the device with no enrichments or reflow has no parts and is not
			// queued.
			if(issuePurchased.issueHasPartsToBeDownloaded())
			{
				issueAccessFacade.addIssueToDownloadQueue(issuePurchased, IssueAccessFacade.DownloadPriority.NORMAL);
			}

			//This is done to hide buy button
			fillIssueDetailsViewWithData(selectedIssue, false);
		}

		@Override
		public void onIssueConsumptionStarted() 
		{
			// Not cancelable, so the user cannot dismiss it until the purchase finishes.
			progressDialog = new ProgressDialog(issueDetailsView.getContext());
			progressDialog.setMessage(issueDetailsView.getContext().getString(R.string.finalising_paiement));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	};


	/**
	 * LOGIC PART
	 */

	private void showBuyPremiumVersionPopup()
	{

		MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(issueDetailsView.getContext())
		.withTitle(issueDetailsView.getContext().getString(R.string.app_name))
		.withMessage(issueDetailsView.getContext().getString(R.string.opening_free_version_message));


		//We declare the callback listener

		materialDialogControllerBuilder.setPositiveButton(R.string.I_benefit, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				singleItemPurchaseHandler.purchaseIssue(selectedIssue);
				// Dismisses through the field, which holds the dialog most recently built by
				// either popup method.
				materialDialogController.dismissPopup();
			}
		});

		materialDialogControllerBuilder.setNegativeButton(R.string.no_thanks, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining still opens the issue, but without enrichments.
				issueViewController.launchIssue(ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS);				
				materialDialogController.dismissPopup();
			}
		});

		// Assigned before showing so the button listeners can dismiss this dialog.
		materialDialogController = materialDialogControllerBuilder.build();
		materialDialogController.showDialog();

	}

	private void showBuyIssueBeforeDownloadingSupplementPopup()
	{

		MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(issueDetailsView.getContext())
		.withTitle(issueDetailsView.getContext().getString(R.string.app_name))
		.withMessage(issueDetailsView.getContext().getString(R.string.buy_issue_to_access_supplement));


		//We declare the callback listener

		materialDialogControllerBuilder.setPositiveButton(R.string.I_benefit, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				singleItemPurchaseHandler.purchaseIssue(selectedIssue);
				materialDialogController.dismissPopup();
			}
		});

		materialDialogController = materialDialogControllerBuilder.build();
		materialDialogController.showDialog();

	}
	

	/**
	 * Only the issue view's progress bars are refreshed; the supplements panel is not touched
	 * here.
	 */
	public void updateProgressBars()
	{
		issueViewController.updateProgressBars();
	}
	
	/**
	 * Implemented above; issue and supplement views call it to request a purchase or to ask
	 * whether a dialog should replace launching.
	 */
	public interface PurchaseIssueActionCallback
	{
		public void onPurchaseIssue(Issue issueToBePurchased);
		public boolean showDialogBeforeLaunchingIssue();
	}

}
