package com.melvarex.controllers;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.melvarex.JSONParsers.AppParametersJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.IabHelper;
import com.melvarex.billing.IabResult;
import com.melvarex.billing.Inventory;
import com.melvarex.billing.Purchase;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdObjectListener;
import com.melvarex.fcad.FCDeliverContentListener;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.MenuIconsFetcher;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StartupManager extends Fragment implements FCAdObjectListener, FCDeliverContentListener{

    public static final String TAG               = "sartup_manager";
    private static final int APP_PARAMS_TASK_CODE = 1;
    private static final int MENU_TASK_CODE       = 2;
    private static final int CONTENTS_LIST_TASK_CODE = 3;

    private BillingManager billingManager;

    private WeakReference<StartupManagerCallback> startupManagerCallbackWeakReference;
    private GenericMagDataHolder genericMagDataHolder;

    private boolean allRemoteDataAreLoaded;
    private boolean billingInitialisationSuccess;
    private boolean billingInitialisationFinished;

    private SecureDataHandler secureDataHandler;

    // Callback received when we launch billing initialisation
    private BillingManager.BillingManagerInitialisationCallback billingManagerInitialisationCallback = new BillingManager.BillingManagerInitialisationCallback() {
        @Override
        public void onBillingSetupSuccess() {
            // Billing setup and the remote data chain run independently, and these two flags form
            // a rendezvous. Whichever side finishes second starts the next step. Here, if the
            // remote data is already loaded, the purchases query starts now. Otherwise
            // deviceIsConnected() starts it later after reading these flags.
            billingInitialisationFinished = true;
            billingInitialisationSuccess = true;
            if(allRemoteDataAreLoaded){
                billingManager.getAllPurchasesFromInventory(queryInventoryFinishedListener);
            }
        }

        @Override
        public void onBillingSetupFailed() {
            // A failed setup still counts as finished, so the data side will not wait forever.
            // Without billing, purchases and prices are skipped and the flow goes straight to the
            // interstitial check.
            billingInitialisationFinished = true;
            if(allRemoteDataAreLoaded){
                checkInterstitial();
            }
        }
    };

    // Callback when inventory is fetched
    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        /**
         * Receives the inventory from Google Play. Then retrieve the subscription bought by the user.
         */
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed inventory query still moves on to the price requests, because the price
            // callback is what leads to checkInterstitial() and lets startup complete.
            if(result.isFailure()){
               getPricesOfIssuesAndSubscriptions();
            }else{
                // This is read before the owned SKUs are stored, but it only reads the inventory,
                // so the order of these two steps does not matter.
                Purchase ownedSubscription = getOwnedSubscription(inventory);

                // when we have the inventory, all owned product ids are stored
                secureDataHandler.setAllOwnedProductIds(inventory.getAllOwnedSkus());

                // With an owned subscription, the flow continues through onSubscribedForAPeriod()
                // or onPurchaseFailed(). Both of them end by requesting prices.
                if(ownedSubscription != null){
                    billingManager.logSubscriptionToServerAndGetDates(ownedSubscription);
                }else{
                    getPricesOfIssuesAndSubscriptions();
                }
            }
        }

        /**
         * Looks for an owned subscription on Google Play that matches one of the app's subscriptions
         * @return the first matching subscription Purchase, or null if none
         */
        private Purchase getOwnedSubscription(Inventory inventory){
            // Only purchases of type "subs" whose SKU appears in
            // genericMagDataHolder.subscriptionsList count. The first match in inventory order
            // wins. An empty inventory or no match gives null.
            List<Purchase> ownedPurchases = inventory.getAllPurchases();

            for(Purchase purchase : ownedPurchases){
                if(!TextUtils.equals(purchase.getItemType(), "subs")){
                    // We skip it, we are only interested in subscriptions purchases at this point
                    continue;
                }
                else{
                    for(StoreSubscription storeSubscription : genericMagDataHolder.subscriptionsList){
                        // we check if the purchased subscription is in the app's subscriptions list
					    if(TextUtils.equals(purchase.getSku(), storeSubscription.productId)){
                            return purchase;
                        }
                    }
                }
            }
            return null;
        }
    };

   /* Callback Used after a Purchase of product */
    private BillingManager.BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManager.BillingManagerPurchaseCallback() {
        @Override
        public void onConsumptionStarted() {

        }

        @Override
        public void onPurchaseFailed() {
            // Even on failure, we still get the prices from Google Play
            getPricesOfIssuesAndSubscriptions();
        }

        @Override
        public void onSubscribedForAPeriod(String productId, String orderId, String startDate, String endDate) {
            // Every entry with this productId is updated and stored, not just the first. Duplicate
            // entries in subscriptionsList are each stored with the same dates.
            for(StoreSubscription subscription : genericMagDataHolder.subscriptionsList){
                if(TextUtils.equals(subscription.productId, productId)){
                    subscription.startDate = startDate;
                    subscription.endDate = endDate;
                    secureDataHandler.addStoreSubscription(subscription);
                }
            }
            getPricesOfIssuesAndSubscriptions();
        }

        @Override
        public void onSingleItemPurchaseSucceded(String orderId) {
        }
    };

    //callback for WS
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

        private StatisticManager statisticManager;

        @Override
        public void onJSONObjectReturned(int taskCode, boolean dataFromLocalFile, JSONObject responseJsonObject) {
            // Each task code is one link in a fixed chain: params, then menu, then icons, then
            // contents, then storage update. Each step starts the next one, so the order cannot
            // change without rewiring the callbacks.
            switch(taskCode){
                case APP_PARAMS_TASK_CODE:
                    // When we receive the response from the WS we can parse the json result into AppParameter object
                    AppParametersJSONParser.parseJson(responseJsonObject);

                    if(!TextUtils.isEmpty(AppParameters.GOOGLE_ANALYTICS_TRACKING_ID)){
                        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().initialiseCurrentTracker(AppParameters.GOOGLE_ANALYTICS_TRACKING_ID);
                    }

                    // The array has one fixed slot per statistic type: 0 for FLURRY, 1 for OJD, 2
                    // for XITI. A disabled type leaves its slot null, so the array is always
                    // length 3 and may contain nulls.
                    StatisticConstants.StatisticType[] types = new StatisticConstants.StatisticType[3];

                    statisticManager = StatisticManager.getStatisticManagerSingelton();

                    if(!TextUtils.isEmpty(AppParameters.FLURRY_KEY)){
                        types[0] = StatisticConstants.StatisticType.FLURRY;
                    }

                    if(!TextUtils.isEmpty(AppParameters.OJD_LINK) || !TextUtils.isEmpty(AppParameters.OJD_URL_Amazon) ){
                        types[1] = StatisticConstants.StatisticType.OJD;
                    }

                    // XITI is enabled either by a site id other than -1 together with an SSL log
                    // value, or by a plain log value alone.
                    if((AppParameters.ATI_SITE_ID != -1 && !TextUtils.isEmpty(AppParameters.ATI_LOG_SSL)) || !TextUtils.isEmpty(AppParameters.ATI_LOG)){
                        types[2] = StatisticConstants.StatisticType.XITI;
                    }

                    // getActivity() is passed here. It may be null if the host is detached when
                    // the response arrives.
                    statisticManager.startSession(getActivity(), types, new StatisticManager.StatisticManagerCallback() {
                        @Override
                        public void onInitialisationComplete() {
                            StatisticTag tag = new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                                    .flurryMessage("applicationLaunching")
                                    .xityMessage("lancement_application")
                                    .xitiType(StatisticConstants.XitiType.navigation)
                                    .xityLevel2(1)
                                    .build();

                            statisticManager.sendTag(tag);
                        }
                    });

                    // we get the data linked to the editor subscription
                    if(AppParameters.EDITOR_SUBSCRIPTION_ENABLED){
                        if(secureDataHandler.isConnectedToEditorSubscription()){
                            EditorSubscriptionManager subscriptionManager = new EditorSubscriptionManager(getActivity());
                            subscriptionManager.connectToEditor(secureDataHandler.getEditorSubscriptionLogin(), secureDataHandler.getEditorSubscriptionPassword());
                        }
                    }

                    // After we have our params, we can query the WS to get the menu
                    getMenuJSON();

                    break;
                // MENU_TASK_CODE does not start the next request itself. The contents request only
                // starts once the icon download reports back.
                case MENU_TASK_CODE:

                    // We have the menu, so we can parse its JSON content into MenuEntry objects
                    MenuJSONParser.parseJson(responseJsonObject);

                    // we fetch the normal and hover icons of each menu entry
                    List<String> urlList = new ArrayList<>();

                    // Two URLs are added per entry, the normal icon followed by the hover icon.
                    // For example, 3 entries give 6 URLs.
                    for(MenuEntry menuEntry : genericMagDataHolder.menuEntries){
                        urlList.add(AppParameters.MENU_ICON_BASE_URL + menuEntry.getEntryIconName());
                        urlList.add(AppParameters.MENU_ICON_BASE_URL + menuEntry.getEntryIconHoverName());
                    }

                    MenuIconsFetcher menuIconsFetcher = new MenuIconsFetcher(urlList);
                    menuIconsFetcher.setMenuIconsFetcherCallback(menuIconsFetcherCallback);
                    menuIconsFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // after that, the menuIconsFetcherCallback will be used to call the getContentsListJSON() method

                    break;
                case CONTENTS_LIST_TASK_CODE:
                    // We have the list of all contents, so we can parse it
                    FetchContentJSONParser.parseJson(responseJsonObject);
                    IssueAccessFacade issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();

                    //after we have parsed the JSON content, we update the issues stored on the device
                    issueAccessFacade.updateDeviceOnStorage(updateIssueStorageOnDeviceCallback);

                    break;
            }
        }

        // Only a failure of the first request, the app parameters, is reported to the host. Errors
        // on the menu or contents requests are ignored here, and the chain stops at that point.
        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {

            // The weak reference is null until setStartupManagerCallback() has been called. It
            // must be set before any of these callbacks can fire. get() returns null once the host
            // has been collected.
            if(taskCode == APP_PARAMS_TASK_CODE && startupManagerCallbackWeakReference.get() != null){
                startupManagerCallbackWeakReference.get().onInternetError();
            }

        }

    };


    // callback used once the menu item icons download is finished, to get the content list
    private MenuIconsFetcher.MenuIconsFetcherCallback menuIconsFetcherCallback = new MenuIconsFetcher.MenuIconsFetcherCallback() {
        @Override
        public void onDownloadIconsFinished() {
            getContentsListJSON();
        }
    };

    private IssueAccessFacade.UpdateIssueStorageOnDeviceCallback updateIssueStorageOnDeviceCallback = new IssueAccessFacade.UpdateIssueStorageOnDeviceCallback() {
        @Override
        public void issueOnStorageAreUpdated() {
            ConnectionChecker connectionChecker = new ConnectionChecker(genericMagDataHolder.getApplicationContext());
            connectionChecker.setConnectionCheckerCallback(new ConnectionChecker.ConnectionCheckerCallback() {
                @Override
                public void deviceIsConnected() {
                    // This is set only on the connected path. Offline, the content list is shown
                    // at once, and billing, prices and the interstitial are all skipped.
                    allRemoteDataAreLoaded = true;
                    // If billing setup has not finished yet, nothing happens here.
                    // onBillingSetupSuccess() or onBillingSetupFailed() will continue the flow
                    // because allRemoteDataAreLoaded is now true.
                    if(billingInitialisationFinished){
                        if(billingInitialisationSuccess){
                            // Launch google play purchases retrieval
                            billingManager.getAllPurchasesFromInventory(queryInventoryFinishedListener);
                        }else{
                            // Check interstitial directly as billing is not available
                            checkInterstitial();
                        }
                    }
                }

                @Override
                public void deviceIsDisconnected() {
                    if(startupManagerCallbackWeakReference.get() != null){startupManagerCallbackWeakReference.get().onShowContentList();}
                }
            });
            connectionChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    };

    private BillingManager.BillingManagerRequestPricesCallback billingManagerRequestPricesCallback = new BillingManager.BillingManagerRequestPricesCallback() {
        @Override
        public void onPricesQueryFinished(Map<String, String> pricesMap) {
            // This is the end of the billing branch. Only the "inapp" price request carries this
            // callback, so it is what leads to the interstitial check.
            secureDataHandler.addPricesToMap(pricesMap);
            checkInterstitial();
        }
    };

    // Empty constructor
   public StartupManager(){

   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain instance to hold a pointer on WeakReference<StartupManagerCallback>
        //and return always the same SartupManager fragment
        setRetainInstance(true);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // BillingManager is shared: if an instance was already created previously, we reuse it
        if(genericMagDataHolder.getBillingManager() == null){
            // Create BillingManager instance and launch billing initialisation
            billingManager = new BillingManager(getActivity());
            billingManager.startBillingSetup(billingManagerInitialisationCallback);

            genericMagDataHolder.setBillingManager(billingManager);
        }else{
            billingManager = genericMagDataHolder.getBillingManager();
        }
        // The callbacks are always re-attached, including on a reused manager, so its results
        // reach this instance's listeners and flags.
        billingManager.setBillingManagerInitialisationCallback(billingManagerInitialisationCallback);
        billingManager.setBillingManagerCallback(billingManagerPurchaseCallback);
    }

    public void setStartupManagerCallback(StartupManagerCallback startupManagerCallback){
        startupManagerCallbackWeakReference = new WeakReference<StartupManagerCallback>(startupManagerCallback);
    }

    /**
     * We check our internet connection and launch the webservice call, after a short delay if we are offline
     */
    public void launchWebservicesCalls(){
        // The request is made whether or not the device is connected. Because responses are saved
        // locally, offline runs can still be served from the stored copy.
        ConnectionChecker connectionChecker = new ConnectionChecker(genericMagDataHolder.getApplicationContext());
        connectionChecker.setConnectionCheckerCallback(new ConnectionChecker.ConnectionCheckerCallback() {
            @Override
            public void deviceIsDisconnected() {
                Handler handler = new Handler();
                // When offline, the first request runs after a delay of 1000 ms. The Handler is
                // bound to the looper of the calling thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAppAPrametersJSON();
                    }
                }, 1000);
            }

            @Override
            public void deviceIsConnected() {
                getAppAPrametersJSON();
            }
        });
        connectionChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * This is the start of the startup chain. Its response is handled under APP_PARAMS_TASK_CODE.
     */
    private void getAppAPrametersJSON(){
        // we get the app params
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://backend.example/api/fetchParameters")
                .responseCallback(webserviceProxyCallback)
                .responseIsToBeSavedLocally(true)
                .withTaskCode(StartupManager.APP_PARAMS_TASK_CODE)
                .build();

        webserviceProxy.callWebservice();
    }

    private void getMenuJSON(){
        WebserviceProxy webserviceProxyMenu = new WebserviceProxy.WebserviceProxyBuilder("https://backend.example/api/fetchMenuItems")
                .responseIsToBeSavedLocally(true)
                .responseCallback(webserviceProxyCallback)
                .withTaskCode(MENU_TASK_CODE)
                .build();
        webserviceProxyMenu.callWebservice();
    }

    private void getContentsListJSON(){
        WebserviceProxy webserviceProxyContentList = new WebserviceProxy.WebserviceProxyBuilder("https://backend.example/api/fetchContents")
                .responseIsToBeSavedLocally(true)
                .responseCallback(webserviceProxyCallback)
                .withTaskCode(CONTENTS_LIST_TASK_CODE)
                .build();
        webserviceProxyContentList.callWebservice();
    }

    private void getPricesOfIssuesAndSubscriptions(){
        // When we have all the purchases from Google Play and that we treated them, we ask Google Play for the prices of subscriptions  with their SKUs
        ArrayList<String> subscriptionSkusList = new ArrayList<String>();

        // SKUs are deduplicated and empty ids are skipped, so an empty subscriptions list sends an
        // empty request.
        for(StoreSubscription subscription : genericMagDataHolder.subscriptionsList){
            if(!subscriptionSkusList.contains(subscription.productId) && !TextUtils.isEmpty(subscription.productId)){
                subscriptionSkusList.add(subscription.productId);
            }
        }
        // We don't listen for the retrieval of these prices
        billingManager.requestPricesFromGooglePlayByProductIds(subscriptionSkusList, "subs", null);

        // When we have all the purchases from Google Play and that we treated them, we ask Google Play for the prices of issues with their SKU
        ArrayList<String> issuesSkuList = new ArrayList<String>();
        // Issue SKUs are collected across all menu entries, each taken only once, in first-seen
        // order.
        for(MenuEntry menuEntry : genericMagDataHolder.menuEntries){
            for(Issue issue : menuEntry.getIssuesArrayList()){
                if(!issuesSkuList.contains(issue.productId) && !TextUtils.isEmpty(issue.productId)){
                    issuesSkuList.add(issue.productId);
                }
            }
        }
        billingManager.requestPricesFromGooglePlayByProductIds(issuesSkuList, "inapp", billingManagerRequestPricesCallback);
    }

    // FCAD Methods
    private FCAdObject fcAdObject;
    private Map<String, String> fcadParameters;

    private void checkInterstitial(){
        String AdId = AppParameters.FCAD_ID_INTERSTITIEL;
        // A new ad object is created on every call and replaces the field. Its listeners point
        // back to this fragment.
        fcAdObject = new FCAdObject(GenericMagDataHolder.getSharedInstance(), AdId, "https://backend.example/api/fetchAd", FCAdObject.FCAdType.INTERSTITIAL);
        fcAdObject.setFCAdObjectListener(this);
        fcAdObject.setFCDeliverContentListener(this);
        Map<String, String> fcadParams = new HashMap<String, String>();
        WebserviceProxy.addStandardPropertiesToMap(GenericMagDataHolder.getSharedInstance(), fcadParams);
        fcAdObject.launchFCAdRequest(fcadParams);
    }

    @Override
    public void onFCADisDeliveringContentOnPeriod(Date startDeliverDate, Date endDeliverDate) {
        secureDataHandler.setInterstitielDelivryContentPeriod(startDeliverDate, endDeliverDate);
    }

    @Override
    public void onFCADJSONReceived(boolean hasCampaign, Map<String, String> parameters) {
        // With no campaign, the host goes straight to the content list. With a campaign, the
        // parameters are kept until onFCAdReadyToDisplay() passes them on.
        if(!hasCampaign){
            if(startupManagerCallbackWeakReference.get() != null){startupManagerCallbackWeakReference.get().onShowContentList();}
        }else{
            // we save interstitial params in case the campaign is displayed
            fcadParameters = parameters;
        }
    }

    // after the JSON is downloaded and we have an interstitial, this method is called
    @Override
    public void onFCAdReadyToDisplay() {
        // fcadParameters is set by onFCADJSONReceived(). If the ad were ready without a campaign
        // JSON, it would still be null here.
        if(startupManagerCallbackWeakReference.get() != null){
            startupManagerCallbackWeakReference.get().onShowInterstitial(fcAdObject,fcadParameters);
        }
    }
    // To communicate with the host of this fragment
    public interface StartupManagerCallback{
        /**
         * This is called when startup ends without an interstitial, either because there is no
         * campaign or because the device is offline after the storage update.
         */
        void onShowContentList();

        /**
         * This is called only when the app parameters request fails.
         */
        void onInternetError();

        /**
         * This passes the ready ad object and the campaign parameters received from its JSON.
         */
        void onShowInterstitial(FCAdObject fcAdObject, Map<String, String> params);

    }

}
