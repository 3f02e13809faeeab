/*
 * Fills the store subscription list from the shared subscriptions list, starts a purchase when the
 * user taps a row's subscribe button, and reports how the purchase ends. The constructor hooks
 * three callbacks: billing results from the billing manager, clicks from the view, and
 * cancellations through a delegate registered on the hosting MainActivity. The index and
 * subscription being bought are shared across these callbacks. A click sets both, and a success or
 * failure resets the index to -1. The index can also be restored through the setter before
 * fillViewAdapterWithData, which then looks up the matching subscription again so a result that
 * arrives after recreation still has its record.
 */
package com.melvarex.controllers;

import android.text.TextUtils;
import android.view.View;

import com.melvarex.billing.BillingManager;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.OnActivityResultDelegate;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.StoreSubscriptionView;
import com.melvarex.widget.MaterialDialogController;

public class StoreSubscriptionViewController
{
    /**
     * Returns -1 when no purchase is pending; the hosting fragment saves this value when its state
     * is saved.
     */
    public int getSelectedSubscriptionIndex()
    {
        return selectedSubscriptionIndex;
    }

    /**
     * Must be called before fillViewAdapterWithData, which is the only place a restored index is
     * turned back into selectedSubscription.
     */
    public void setSelectedSubscriptionIndex(int selectedSubscriptionIndex)
    {
        this.selectedSubscriptionIndex = selectedSubscriptionIndex;
    }

    private StoreSubscriptionView storeSubscriptionView;
    private BillingManager billingManager;
    private SecureDataHandler secureDataHandler;
    private StatisticManager statisticManager;
    private GenericMagDataHolder genericMagDataHolder;
    private OnActivityResultDelegate onActivityResultDelegate;
    /**
     * Set on a subscribe click or from a restored index, and read by the billing callbacks; the
     * resets to -1 clear only the index, not this reference.
     */
    private StoreSubscription selectedSubscription;
    /**
     * -1 means nothing selected; any other value is a position in
     * genericMagDataHolder.subscriptionsList.
     */
    private int selectedSubscriptionIndex = -1;

    /**
     * The view's context is cast to MainActivity, so this controller can only be built for a view
     * hosted by that activity, otherwise a ClassCastException is thrown.
     */
    public StoreSubscriptionViewController(StoreSubscriptionView storeSubscriptionView)
    {
        this.storeSubscriptionView = storeSubscriptionView;
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        billingManager = genericMagDataHolder.getBillingManager();
        // The callback fields are instance initializers, which Java runs before this constructor
        // body, so they are already non-null when registered here.
        billingManager.setBillingManagerCallback(billingManagerPurchaseCallback);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        statisticManager = StatisticManager.getStatisticManagerSingelton();
        storeSubscriptionView.setStoreSubscriptionViewCallback(storeSubscriptionViewCallback);
        onActivityResultDelegate = new OnActivityResultDelegate();
        ((MainActivity)storeSubscriptionView.getContext()).setHandleActivityResultDelegate(onActivityResultDelegate);
        onActivityResultDelegate.setOnActivityResultDelegateCallback(onActivityResultDelegateCallback);
    }

    /**
     * Adds one row per subscription in list order, so a row's position is the same index that
     * onSubscribeButtonClicked later uses to get that subscription from subscriptionsList.
     */
    void fillViewAdapterWithData()
    {
        // The info button appears only when usage text is configured; an empty or null string
        // leaves it hidden.
        if(!TextUtils.isEmpty(AppParameters.SUBSCRIPTION_USAGE_INFO))
        {
            storeSubscriptionView.showSubscriptionInfoButton();
        }

        for(StoreSubscription subscription : genericMagDataHolder.subscriptionsList)
        {
            // A periodicity matching none of the five branches keeps this empty label.
            String subscriptionName = "";

            if(subscription.periodicity == StoreSubscription.Periodicity.WEEKLY)
            {
                subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_one_week);
            }

            else if(subscription.periodicity == StoreSubscription.Periodicity.MONTHLY)
            {
                subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_one_month);
            }

            else if(subscription.periodicity == StoreSubscription.Periodicity.QUARTERLY)
            {
                subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_three_months);
            }

            else if(subscription.periodicity == StoreSubscription.Periodicity.SEMI_ANNUALLY)
            {
                subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_six_months);
            }

            else if(subscription.periodicity == StoreSubscription.Periodicity.ANNUALLY)
            {
                subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_one_year);
            }

            // Marked expired when the secure store does not report the product as owned, whatever
            // the reason.
            boolean hasSubscriptionExpired = !SecureDataHandler.getSecureDataHandler().isManagedItemOwned(subscription.productId);
            storeSubscriptionView.addSubscriptionModelAdapterToList(subscriptionName, SecureDataHandler.getSecureDataHandler().getPriceForProductId(subscription.productId), hasSubscriptionExpired);
        }

        storeSubscriptionView.fillListViewWithSubscriptionViewAdapters();

        // Resolves a restored index only if it is still in range; for example, a saved index 3
        // with two subscriptions now listed is skipped and selectedSubscription is left unchanged.
        if(selectedSubscriptionIndex != -1 && selectedSubscriptionIndex < genericMagDataHolder.subscriptionsList.size())
        {
            selectedSubscription = genericMagDataHolder.subscriptionsList.get(selectedSubscriptionIndex);
        }
    }

    private BillingManager.BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManager.BillingManagerPurchaseCallback()
    {

        @Override
        public void onConsumptionStarted()
        {
            //do nothing
        }

        // Stamps the start and end dates onto the subscription picked at click time, rather than
        // looking one up by purchasedItemProductId, then stores it and sends the success
        // statistics.
        @Override
        public void onSubscribedForAPeriod(String purchasedItemProductId, String orderId, String startDate, String endDate)
        {
            selectedSubscription.startDate = startDate;
            selectedSubscription.endDate = endDate;
            secureDataHandler.addStoreSubscription(selectedSubscription);
            String subscriptionType = selectedSubscription.periodicity.toString();
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("storeSubscriptionPurchaseSuccess").xityMessage("abonnement_store::productId::succes_achat_abonnement_store").productId(selectedSubscription.productId).subscriptionType(subscriptionType).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
            genericMagDataHolder.getGoogleAnalyticsManager().sendBuyItemTag(purchasedItemProductId, "Android Subscription", "Subscription", orderId, secureDataHandler.getPriceForProductId(purchasedItemProductId));
            genericMagDataHolder.getGoogleAnalyticsManager().sendEvent("Billing", "Purchase subscription", purchasedItemProductId);
            // Reset so a later saved state does not restore a purchase that has already finished.
            selectedSubscriptionIndex = -1;
        }

        @Override
        public void onSingleItemPurchaseSucceded(String orderId)
        {
            //do nothing
        }

        @Override
        public void onPurchaseFailed()
        {
            // Both null checks allow a failure to be reported even when no subscription was picked
            // in this controller's lifetime; the tag is then skipped.
            if(statisticManager != null && selectedSubscription != null)
            {
                statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("storeSubscriptionPurchaseFailure").xityMessage("abonnement_store::productId::echec_achat_abonnement_store").productId(selectedSubscription.productId).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
            }

            // The index is reset even when no tag was sent.
            selectedSubscriptionIndex = -1;
        }
    };

    private StoreSubscriptionView.StoreSubscriptionViewCallback storeSubscriptionViewCallback = new StoreSubscriptionView.StoreSubscriptionViewCallback()
    {
        // Holds the most recent dialog so that the OK listener, created before the dialog is
        // built, can find it.
        private MaterialDialogController materialDialogController;

        @Override
        public void onInfoButtonClicked()
        {
            MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(storeSubscriptionView.getContext())
                    .withTitle(storeSubscriptionView.getContext().getString(R.string.information))
                    .withMessage(AppParameters.SUBSCRIPTION_USAGE_INFO)
                    .setPositiveButton(R.string.ok,
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // Reads the field when OK is clicked; by then the field has
                                    // already been assigned at build time, before the dialog is
                                    // shown.
                                    materialDialogController.dismissPopup();
                                }
                            });

            materialDialogController = materialDialogControllerBuilder.build();
            materialDialogController.showDialog();
        }

        @Override
        public void onSubscribeButtonClicked(int itemIndex)
        {
            // Stored first so that a state save during the purchase flow keeps the position and
            // can restore it after recreation.
            selectedSubscriptionIndex = itemIndex;
            StoreSubscription storeSubscription = genericMagDataHolder.subscriptionsList.get(itemIndex);
            selectedSubscription = storeSubscription;
            // The outcome does not come back here; it arrives through
            // billingManagerPurchaseCallback or, for a cancellation, through
            // onActivityResultDelegateCallback.
            billingManager.purchaseItem(storeSubscription.productId, BillingManager.PurchaseItemType.SUBSCRIPTION);
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("storeSubscriptionPurchase").xityMessage("abonnement_store::productId::achat_abonnement_store").productId(storeSubscription.productId).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
        }
    };


    private OnActivityResultDelegate.OnActivityResultDelegateCallback onActivityResultDelegateCallback = new OnActivityResultDelegate.OnActivityResultDelegateCallback()
    {
        @Override
        public void onPurchaseCancelled()
        {
            // Sends only a cancellation tag and leaves the selected index set, unlike the success
            // and failure paths.
            if(statisticManager != null && selectedSubscription != null && !TextUtils.isEmpty(selectedSubscription.productId))
            {
                statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI).xityMessage("abonnement_store::productId::annulation_achat_abonnement_store").productId(selectedSubscription.productId).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
            }
        }

        @Override
        public void onPurchaseActivated(String issueContentId)
        {
        }
    };
}
