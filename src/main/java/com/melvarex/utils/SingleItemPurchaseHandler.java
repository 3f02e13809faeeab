/*
 * Buys one issue through the billing manager and, on success, records it in the secure data so
 * SecureDataHandler ownership checks see it. purchaseIssue stores the issue, registers this
 * handler's callback on the billing manager, starts the purchase and sends statistics tags. The
 * billing callback reads the stored issue and categoryName fields, so each new purchase overwrites
 * what it will use. On success it tags statistics, records the ownership key, then notifies the
 * optional listener.
 */
package com.melvarex.utils;

import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;

/**
 * Class which purchases a single issue.
 */
public class SingleItemPurchaseHandler {

	private SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback;
	/**
	 * Callback given to the billing manager; it works on the issue and categoryName fields set by
	 * the latest purchaseIssue call, not on its arguments.
	 */
	private BillingManager.BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManager.BillingManagerPurchaseCallback() {
		@Override
		public void onSingleItemPurchaseSucceded(String tempProductIdItem) {
			statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
					.flurryMessage("purchaseContentSuccess")
					.xityMessage("contentPubName::achats::succes_achat_unitaire")
					.contentName(issue.idForPublisher)
					.xitiType(StatisticConstants.XitiType.navigation)
					.xityLevel2(2)
					.build());
			// The buy tag is sent only when billing supplies a product item id; its price comes
			// from the cached prices map and is an empty string if no price was cached.
			if (!TextUtils.isEmpty(tempProductIdItem)) {
				genericMagDataHolder.getGoogleAnalyticsManager()
						.sendBuyItemTag(issue.productId, issue.issueName, categoryName, tempProductIdItem, secureDataHandler.getPriceForProductId(issue.productId));
			}
			genericMagDataHolder.getGoogleAnalyticsManager().sendEvent("Billing", "Purchase issue", issue.productId);
			// Consumables are keyed by content id and managed items by product id, the same keys
			// isIssueOwned checks; other item types record nothing. Each add saves only when the
			// id is not already listed.
			if (issue.purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE) {
				secureDataHandler.addConsumableProductContentId(issue.contentId);
			} else if (issue.purchaseItemType == BillingManager.PurchaseItemType.MANAGED) {
				secureDataHandler.addManagedProductContentId(issue.productId);
			}
			// The listener is called after ownership is recorded, so it can query ownership right
			// away.
			if (singleItemPurchaseHandlerCallback != null) {
				singleItemPurchaseHandlerCallback.onIssuePurchaseFinished(issue);
			}
		}

		// A failure only sends the statistics tag; the listener is not called.
		@Override
		public void onPurchaseFailed() {
			statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
					.flurryMessage("purchaseContentFailure")
					.xityMessage("contentPubName::achats::echec_achat_unitaire")
					.contentName(issue.idForPublisher)
					.xitiType(StatisticConstants.XitiType.navigation)
					.xityLevel2(2)
					.build());
		}

		@Override
		public void onSubscribedForAPeriod(String productIdItem, String orderId, String purchaseDateInStringFormat, String expirationDateInStringFormat) {

		}

		@Override
		public void onConsumptionStarted() {
			if (singleItemPurchaseHandlerCallback != null) {
				singleItemPurchaseHandlerCallback.onIssueConsumptionStarted();
			}
		}
	};
	private GenericMagDataHolder genericMagDataHolder;
	private StatisticManager statisticManager;
	private BillingManager billingManager;
	private SecureDataHandler secureDataHandler;
	private Issue issue;
	/**
	 * category name used for statistics
	 */
	private String categoryName;

	public SingleItemPurchaseHandler() {
		this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
		this.billingManager = this.genericMagDataHolder.getBillingManager();
		this.statisticManager = StatisticManager.getStatisticManagerSingelton();
	}

	/**
	 * Optional listener; if it stays null, purchases are still recorded but nobody is notified.
	 */
	public void setSingleItemPurchaseHandlerCallback(SingleItemPurchaseHandlerCallback callback) {
		this.singleItemPurchaseHandlerCallback = callback;
	}

	/**
	 * Purchase the issue, will save purchase in a local file if success.
	 */
	public void purchaseIssue(Issue issue) {
		this.issue = issue;
		// Registered before purchaseItem so the results of this purchase reach this handler's
		// callback.
		this.billingManager.setBillingManagerCallback(billingManagerPurchaseCallback);
		this.billingManager.purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
		this.categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
		this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
				.flurryMessage("purchaseContent")
				.xityMessage("contentPubName::fiche_parution::achat")
				.contentName(issue.idForPublisher)
				.contentDate(issue.publicationDate)
				.xitiType(StatisticConstants.XitiType.navigation)
				.xityLevel2(2)
				.build());
		this.genericMagDataHolder.getGoogleAnalyticsManager().sendIssueViewedTag(issue, this.categoryName);
	}

	public interface SingleItemPurchaseHandlerCallback {
		void onIssuePurchaseFinished(Issue issue);

		void onIssueConsumptionStarted();
	}

}
