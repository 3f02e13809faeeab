/*
 * Drives one large issue view: it fills the view with an issue's name and cover, then works out
 * the top and bottom button states from ownership, build flags and the download facade's queue.
 * Clicks read those stored states and turn into a purchase request, a download (sometimes after a
 * web-service authorization check), a cancel, or a reading launch, and each of these then
 * refreshes the buttons and progress bars. fillViewAdapterWithData must run before any click,
 * because it sets the issue and the button states the handlers switch on. The purchase callback
 * must be set before a BUY click or a bottom-button READ click.
 */
package com.melvarex.controllers;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.commands.ReadIssueCommand.IssuePlayMode;
import com.melvarex.commands.ReadIssueCommand.ReadIssueCommandCallback;
import com.melvarex.controllers.IssueDetailsViewController.PurchaseIssueActionCallback;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.Issue.PartToDownload;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.IssueAccessFacade.DownloadPriority;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.utils.WebserviceProxy.WebserviceProxyBuilder;
import com.melvarex.utils.WebserviceProxy.WebserviceProxyCallback;
import com.melvarex.views.IssueViewXL;
import com.melvarex.views.IssueViewXL.ButtonColor;
import com.melvarex.views.IssueViewXL.IssueViewXLAdapter;
import com.melvarex.views.IssueViewXL.IssueViewXLCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueViewXLController 
{
	IssueViewXL issueViewXL;
	
	private PurchaseIssueActionCallback purchaseIssueActionCallback;

    private String categoryName;
	private Issue issue;
	private boolean isIssueOwned; 
	private IssueAccessFacade issueAccessFacade;
	private SecureDataHandler secureDataHandler;
	/**
	 * Written only by determineTopButtonState; a click before the first refresh would switch on a
	 * null value and throw.
	 */
	private ButtonState topButtonState;
	private ButtonState bottomButtonState;
	private GoogleAnalyticsManager googleAnalyticsManager;
	private StatisticManager statisticManager;
	/**
	 * Set by the click handlers just before a download starts, and read later by
	 * onIssueStartDownloading as the analytics event label; it keeps its last value between
	 * downloads.
	 */
	private String googleAnalyticsDownloadLabel;

	/**
	 * Created anew for each authorization request and dismissed by whichever web-service callback
	 * fires.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Handles the download-authorization reply: the content of a successful JSON reply is not
	 * inspected, so any returned object counts as permission to download.
	 */
	private WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxyCallback() 
	{
		@Override
		public void onJSONObjectReturned(int taskCode, boolean dataFromLocalFile, JSONObject responseJsonObject) 
		{
			// The dialog exists only if launchIssueDownload went through the authorization branch.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}

			// the issue can be downloaded. Put it into the download manager
			issueAccessFacade.addIssueToDownloadQueue(issue, DownloadPriority.NORMAL);
			
			// Refreshes the view so the top button turns into CANCEL and the waiting overlay or
			// progress bars appear.
			showProgressBarsAndSetButtonState();
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) 
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
			// -1 means that no network is available
			if (errorCode == WebserviceProxy.SYSTEM_ERROR)
			{
				// Uses the application context for this toast.
				Toast.makeText(issueViewXL.getContext().getApplicationContext(), issueViewXL.getContext().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
			}
			else
			{
				// Shows the server's own errorMessage; if that key is absent, the JSONException is
				// only printed and no toast appears.
				try {
					String errormessage = errorJsonObject.getString("errorMessage");
					Toast.makeText(issueViewXL.getContext(), errormessage, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};
	
	/**
	 * ReadIssueCommand calls this when the issue is about to be re-downloaded, so the buttons and
	 * bars are refreshed to show that.
	 */
	private ReadIssueCommandCallback readIssueCommandCallback = new ReadIssueCommandCallback() 
	{
		@Override
		public void issueWillBeUpdated() 
		{
			showProgressBarsAndSetButtonState();
		}
	};
	
	private IssueViewXLCallback issueViewXLCallback = new IssueViewXLCallback()
	{
		@Override
		public void onImageViewClicked() 
		{
			// Tapping the cover does the same as the top button, except that in the CANCEL state
			// it does nothing (the default case).
			switch (topButtonState)
			{
			case BUY:
				purchaseIssueActionCallback.onPurchaseIssue(issue);
				break;
				
			case DOWNLOAD:
				// We consider that downloading a publication consumes it.
				if(AppParameters.IS_FREE_DEVICE)
				{
					// On free devices the content id is recorded as consumed before the download
					// is queued.
					secureDataHandler.addConsumableProductContentId(issue.contentId);
				}
				googleAnalyticsDownloadLabel = "Full Issue";
				downloadCompleteIssue();
				break;
				
			case READ:
				launchIssue(IssuePlayMode.STANDARD);
				break;
				
			default:
				break;
			}
		}

		@Override
		public void onTopButtonClicked() 
		{
			switch (topButtonState)
			{
			case BUY:
				purchaseIssueActionCallback.onPurchaseIssue(issue);
				break;
				
			case DOWNLOAD:
				// We consider that downloading a publication consumes it.
				if(AppParameters.IS_FREE_DEVICE)
				{
					secureDataHandler.addConsumableProductContentId(issue.contentId);
				}
				googleAnalyticsDownloadLabel = "Full Issue";
				downloadCompleteIssue();
				break;
				
			case READ:
				launchIssue(IssuePlayMode.STANDARD);
				break;
				
			case CANCEL:
				cancelIssueDownload();
				break;
				
			default:
				break;
			}
		}

		@Override
		public void onBottomButtonClicked() 
		{
			// The bottom button fetches only the DOCUMENT part, a lighter download than the full
			// issue set up by downloadCompleteIssue.
			switch (bottomButtonState)
			{
			case DOWNLOAD:
				if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS)
				{
					googleAnalyticsDownloadLabel = "Basic Edition";
				}
				else
				{
					googleAnalyticsDownloadLabel = "Issue Preview";
				}

				// Download the basic part of the issue
				issue.clearToBeDownloadedParts();
				issue.addPartToBeDownloaded(PartToDownload.DOCUMENT);
				launchIssueDownload();
				break;
				
			case READ:
				// The purchase callback may show its own dialog first; when it returns true, the
				// preview is not launched here.
				if (!purchaseIssueActionCallback.showDialogBeforeLaunchingIssue())
				{
					launchIssue(IssuePlayMode.PREVIEW);
				}
				break;
				
			case CANCEL:
				cancelIssueDownload();
				break;
				
			default:
				break;
			}
		}
	};
	
	public static enum ButtonState
	{
		DOWNLOAD,
		CANCEL,
		READ,
		BUY
	}
	
	/**
	 * Registers this controller as the view's click listener and caches the shared facade, secure
	 * storage, analytics and statistics singletons.
	 */
	public IssueViewXLController(IssueViewXL view)
	{
		issueViewXL = view;
		issueViewXL.setIssueViewXLCallback(issueViewXLCallback);
		issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		googleAnalyticsManager = GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager();
		statisticManager = StatisticManager.getStatisticManagerSingelton();
	}
	
	public void setPurchaseIssueActionCallback(PurchaseIssueActionCallback callback)
	{
		purchaseIssueActionCallback = callback;
	}
	
	/**
	 * The HD cover is preferred whenever it is non-null and non-empty; otherwise the regular cover
	 * URL is used. The selected menu action is stored as the category, and launchIssueDownload
	 * later sends it as kioskId.
	 */
	void fillViewAdapterWithData(Issue issue, boolean issueIsASupplement,boolean isIssueOwned)
	{
        categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
		// The adapter is an inner class of IssueViewXL, so it is created through the view
		// instance.
		IssueViewXLAdapter issueViewAdapter = issueViewXL.new IssueViewXLAdapter();
		this.issue = issue;
		this.isIssueOwned = isIssueOwned;
		
		issueViewAdapter.issueDescription = issue.issueName;
		if (issue.coverURLHD != null && !issue.coverURLHD.equals(""))
		{
			issueViewAdapter.issueCoverURL = issue.coverURLHD;
		}
		else
		{
			issueViewAdapter.issueCoverURL = issue.coverURL;
		}

        issueViewAdapter.issueCoverTimestamp = issue.coverTimestamp;

		issueViewXL.fillViewWithDataFromAdapter(issueViewAdapter);
		
		// Button states are computed before the bars get their values; both steps depend on the
		// issue and ownership just stored.
		showProgressBarsAndSetButtonState();
		updateProgressBars();
	}
	
	/**
	 * Resets the part list, then always asks for DOCUMENT and adds ENRICHEMENT and REFLOW only
	 * when the issue has them. For example, an issue with reflow but no enrichments queues
	 * DOCUMENT and REFLOW.
	 */
	void downloadCompleteIssue()
	{
		// Download all the parts of the issue
		issue.clearToBeDownloadedParts();
		issue.addPartToBeDownloaded(PartToDownload.DOCUMENT);
		
		if (issue.hasEnrichments)
		{
			issue.addPartToBeDownloaded(PartToDownload.ENRICHEMENT);
		}
		
		if (issue.hasReflow)
		{
			issue.addPartToBeDownloaded(PartToDownload.REFLOW);
		}
		
		launchIssueDownload();
	}


	/**
	 * When an authorization URL is configured, queuing is deferred: contentId and kioskId are sent
	 * to the web service, a spinner is shown, and webserviceProxyCallback enqueues the issue on
	 * success. Without a URL, the issue is queued at once.
	 */
	private void launchIssueDownload()
	{
		if (!TextUtils.isEmpty(AppParameters.CHECK_DOWNLOAD_AUTHORIZATION_URL))
		{
			String uri = AppParameters.CHECK_DOWNLOAD_AUTHORIZATION_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("kioskId", categoryName);
            parameters.put("contentId", issue.contentId);

			WebserviceProxy webserviceProxy = new WebserviceProxyBuilder(uri).withParameters(parameters).responseCallback(webserviceProxyCallback).build();
			webserviceProxy.callWebservice();

			progressDialog = new ProgressDialog(issueViewXL.getContext());
			progressDialog.setTitle(issueViewXL.getContext().getString(R.string.app_name));
			progressDialog.setMessage(issueViewXL.getContext().getString(R.string.verification_in_progress));
			progressDialog.setIcon(R.drawable.ic_launcher);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		else
		{
			// the issue can be downloaded. Put it into the download manager
			issueAccessFacade.addIssueToDownloadQueue(issue, DownloadPriority.NORMAL);
			showProgressBarsAndSetButtonState();
		}
	}

	/**
	 * After the cancel, the refresh turns the buttons back to DOWNLOAD or READ according to what
	 * is on the device.
	 */
	private void cancelIssueDownload()
	{
		issueAccessFacade.cancelOneDownload(issue);
		showProgressBarsAndSetButtonState();
	}
	
	/**
	 * Sends one tag, built for both Flurry and XiTi, with the issue's publisher id and date, then
	 * hands the issue and play mode to ReadIssueCommand with the update callback.
	 */
	void launchIssue(IssuePlayMode playMode)
	{
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
		.flurryMessage("readContent").xityMessage("contentPubName::fiche_parution::lancement_lecture").contentName(issue.idForPublisher)
		.contentDate(issue.publicationDate).xitiType(XitiType.navigation).xityLevel2(2).build());
		
		// Launch reading
		ReadIssueCommand readIssueCommand = new ReadIssueCommand(issueViewXL.getContext());
		readIssueCommand.execute(issue, playMode, readIssueCommandCallback);
	}
	
	/**
	 * Does nothing unless this issue is the one downloading. It then replaces the stored issue
	 * with the facade's current download, so the part flags read below are those of the active
	 * download.
	 */
	void updateProgressBars()
	{
		if (issueAccessFacade.isIssueDownloading(issue))
		{
			issue = issueAccessFacade.getCurrentlyDownloadedIssue();
			int primaryProgress = issueAccessFacade.getCurrentlyDownloadedIssueProgress();
			// At 100 percent the data is complete, and the primary bar switches to installation
			// mode instead of showing a number.
			if (primaryProgress == 100)
			{
				issueViewXL.setIssuePrimaryProgressBarInInstallationMode();
			}
			else
			{
				issueViewXL.setIssuePrimaryProgressBarProgress(primaryProgress);
			}
			
			int secondaryProgress;
			
			// Only the first part still being downloaded is shown in the secondary progress bar
			if (issue.isPartGoingToBeDownloaded(PartToDownload.DOCUMENT) && issueAccessFacade.getDownloadedDataOfMz() < issue.documentSize)
			{
				// Download progress
				secondaryProgress = (int)((issueAccessFacade.getDownloadedDataOfMz() % AppParameters.CONTENT_CHUNK_SIZE) * 100 / AppParameters.CONTENT_CHUNK_SIZE);
				// Bytes are turned into megabytes by dividing by 1024*1024; the value fills the
				// remaining-data string together with the total computed below.
				float remainingMzSizeInMo = (issue.documentSize - issueAccessFacade.getDownloadedDataOfMz())/(1024*1024);
				
				// Never display zero remaining megabytes while downloading
				if (remainingMzSizeInMo == 0)
				{
					remainingMzSizeInMo = 1;
				}
				
				float totalMzSizeInMo = issue.documentSize/(1024*1024);
				issueViewXL.setIssueSecondaryProgressBarProgress(secondaryProgress, String.format(issueViewXL.getContext().getString(R.string.remaining_data), remainingMzSizeInMo, totalMzSizeInMo));
			}
			else if (issue.isPartGoingToBeDownloaded(PartToDownload.ENRICHEMENT) && issueAccessFacade.getDownloadedDataOfEnrichments() < issue.enrichmentsSize)
			{
				// Download progress
				secondaryProgress = (int)((issueAccessFacade.getDownloadedDataOfEnrichments() * 100)/issue.enrichmentsSize);
				issueViewXL.setIssueSecondaryProgressBarProgress(secondaryProgress, String.format(issueViewXL.getContext().getString(R.string.loading_enrichments), secondaryProgress));
			}
			else if (issue.isPartGoingToBeDownloaded(PartToDownload.REFLOW) && issueAccessFacade.getDownloadedDataOfReflow() < issue.reflowFileSize)
			{
				// Download progress
				secondaryProgress = (int)((issueAccessFacade.getDownloadedDataOfReflow() * 100)/issue.reflowFileSize);
				issueViewXL.setIssueSecondaryProgressBarProgress(secondaryProgress, String.format(issueViewXL.getContext().getString(R.string.loading_reflow), secondaryProgress));
			}
		}
	}
	
	/**
	 * Logs the download start with whatever label the last click stored, then refreshes the view.
	 */
	void onIssueStartDownloading()
	{
		googleAnalyticsManager.sendEvent("Download", "Start", googleAnalyticsDownloadLabel);
		showProgressBarsAndSetButtonState();
	}
	
	/**
	 * Shared refresh, used after every state change: it sets bar visibility first, then both
	 * button states.
	 */
	void showProgressBarsAndSetButtonState()
	{
		showProgressBars();
		determineTopButtonState();
		determineBottomButtonState();
	}
	
	/**
	 * Resets the colour first so that only CANCEL is grey. An owned issue gets CANCEL while it is
	 * downloading or pending, READ once it is on the device, and DOWNLOAD otherwise. An issue that
	 * is not owned can show READ only if it is on the device, billing does not deliver enrichments
	 * and it has no preview; every other case gets BUY.
	 */
	private void determineTopButtonState()
	{
		issueViewXL.setTopButtonColor(ButtonColor.DEFAULT);
		
		if (isIssueOwned)
		{
			if (issueAccessFacade.isIssueDownloading(issue) || issueAccessFacade.isIssueInPendingQueue(issue))
			{
				topButtonState = ButtonState.CANCEL;
				issueViewXL.setTopButtonColor(ButtonColor.GREY);

			}
			else if (issueAccessFacade.isIssueOnDevice(issue))
			{
				topButtonState = ButtonState.READ;
			}
			else
			{
				topButtonState = ButtonState.DOWNLOAD;
			}
			
			issueViewXL.setTopButtonText(getTextForTopButtonFromState(topButtonState));
		}
		else if (issueAccessFacade.isIssueOnDevice(issue) && !AppParameters.BILLING_DELIVERS_ENRICHEMENTS && issue.previewDurationInSeconds <= 0)
		{
			topButtonState = ButtonState.READ;
			issueViewXL.setTopButtonText(getTextForTopButtonFromState(topButtonState));
		}
		else
		{
			topButtonState = ButtonState.BUY;
			// The label and the store price are joined with a space, for example the buy text
			// followed by the product's price string.
			String buttonText = String.format("%s %s", getTextForTopButtonFromState(topButtonState), secureDataHandler.getPriceForProductId(issue.productId));
			issueViewXL.setTopButtonText(buttonText);
		}
	}

	/**
	 * The bottom button applies only to issues that are not owned and that either sell enrichments
	 * or have a preview. When it does not apply, this method neither hides the button nor changes
	 * bottomButtonState. When it does, it follows the same CANCEL, READ, DOWNLOAD order as the top
	 * button.
	 */
	private void determineBottomButtonState()
	{
		boolean displayBottomButton = false;
		if (!isIssueOwned && (AppParameters.BILLING_DELIVERS_ENRICHEMENTS || issue.previewDurationInSeconds > 0))
		{
			displayBottomButton = true;
		}
		
		if (displayBottomButton)
		{
			issueViewXL.showBottomButton();
			
			if (issueAccessFacade.isIssueDownloading(issue) || issueAccessFacade.isIssueInPendingQueue(issue))
			{
				bottomButtonState = ButtonState.CANCEL;
			}
			else if (issueAccessFacade.isIssueOnDevice(issue))
			{
				bottomButtonState = ButtonState.READ;
			}
			else
			{
				bottomButtonState = ButtonState.DOWNLOAD;
			}
			
			issueViewXL.setBottomButtonText(getTextForBottomButtonFromState(bottomButtonState));
		}
	}
	
	/**
	 * Returns null for a state with no case; the BUY wording depends on whether billing delivers
	 * enrichments.
	 */
	private String getTextForTopButtonFromState(ButtonState state)
	{
		String text = null;
		
		switch (state)
		{
		case DOWNLOAD:
			text = issueViewXL.getResources().getString(R.string.download);
			break;
			
		case READ:
			text = issueViewXL.getResources().getString(R.string.read);
			break;
			
		case BUY:
			if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS)
			{
				text = issueViewXL.getResources().getString(R.string.interactive_edition);
			}
			else
			{
				text = issueViewXL.getResources().getString(R.string.buy);
			}
			break;
			
		case CANCEL:
			text = issueViewXL.getResources().getString(R.string.cancel);
			break;
			
		default:
			break;
		}
		
		return text;
	}
	
	/**
	 * The DOWNLOAD wording depends first on the billing mode, then on whether a preview exists.
	 * READ reads as a full read unless this is a preview-only extract.
	 */
	private String getTextForBottomButtonFromState(ButtonState state)
	{
		String text = null;
		
		switch (state)
		{
		case DOWNLOAD:
			if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS)
			{
				text = issueViewXL.getResources().getString(R.string.basic_edition);
			}
			else
			{
				if (issue.previewDurationInSeconds > 0)
				{
					text = issueViewXL.getResources().getString(R.string.free_extract);
				}
				else
				{
					text = issueViewXL.getResources().getString(R.string.download);
				}
			}
			break;
			
		case READ:
			if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS || issue.previewDurationInSeconds <= 0)
			{
				text = issueViewXL.getResources().getString(R.string.read);
			}
			else
			{
				text = issueViewXL.getResources().getString(R.string.read_extract);
			}
			break;
			
		case CANCEL:
			text = issueViewXL.getResources().getString(R.string.cancel);
			break;
			
		default:
			break;
		}
		
		return text;
	}
	
	/**
	 * Both bars are shown only during an active download. The waiting overlay is changed only when
	 * no download is active, and it is turned on when this issue sits in the pending queue.
	 */
	private void showProgressBars()
	{
		if (issueAccessFacade.isIssueDownloading(issue))
		{
			issueViewXL.showIssuePrimaryProgressBar(true);
			issueViewXL.showIssueSecondaryProgressBar(true);
		}
		else
		{
			issueViewXL.showIssuePrimaryProgressBar(false);
			issueViewXL.showIssueSecondaryProgressBar(false);

			// There is something in the queue for this issue to-be-downloaded
			if (issueAccessFacade.isIssueInPendingQueue(issue))
			{
				issueViewXL.setWaitingToDownloadOverlay(true);
			}
			else
			{
				issueViewXL.setWaitingToDownloadOverlay(false);
			}
		}
	}
	

}
