/*
 * Routes analytics events to up to three back ends chosen at startup: Flurry, the AT Internet
 * tracker (flagged as Xiti) and an OJD hit sent over plain HTTP. A single shared instance is set
 * up by startSession. It records the context, raises one flag per requested back end and, for
 * Xiti, pushes a site and log configuration before calling back. sendTag then sends each
 * StatisticTag only to the back ends that are both listed on the tag and enabled in the session,
 * filling Xiti placeholders and custom variables first. requestOJD is separate and fires one
 * request per issue on a background thread.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.atinternet.tracker.CustomVar;
import com.atinternet.tracker.SetConfigCallback;
import com.atinternet.tracker.Tracker;
import com.flurry.android.FlurryAgent;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class StatisticManager {

    public interface StatisticManagerCallback{
        public void onInitialisationComplete();
    }

    //Singleton
    private static StatisticManager statisticManagerSharedInstance;
    private Context context;
    private Tracker tracker;

    /**
     * Each flag is set to true by startSession and never reset in this class, so a later session
     * with fewer types keeps the earlier back ends enabled.
     */
    private boolean isFlurryUsed = false;
    private boolean isXitiUsed = false;
    private boolean isOJDUsed = false;

    private StatisticManager() { }

    /**
     * Lazily creates the one shared instance on first call. The flags, context and tracker set by
     * startSession live on it, so every caller sees the same enabled back ends.
     */
    public static StatisticManager getStatisticManagerSingelton(){
        if (statisticManagerSharedInstance == null){
            statisticManagerSharedInstance = new StatisticManager();
        }
        return statisticManagerSharedInstance;
    }

    /**
     * Null entries in statisticType are skipped, and the callback must not be null because it is
     * invoked on both paths below. If XITI is listed more than once, the config map is rebuilt
     * each time and only the last one is applied.
     */
    public void startSession(final Context context, StatisticConstants.StatisticType[] statisticType,
                             final StatisticManagerCallback statisticManagerCallback){

        this.context = context;

        HashMap<String, Object> aTInternetConfig = null;

        for ( StatisticConstants.StatisticType currentType : statisticType ) {
            if (currentType != null){
                if (currentType == StatisticConstants.StatisticType.FLURRY){
                    FlurryAgent.init(context, AppParameters.FLURRY_KEY);
                    isFlurryUsed = true;

                } else if (currentType == StatisticConstants.StatisticType.XITI) {
                    tracker = GenericMagDataHolder.getSharedInstance().getDefaultTracker();

                    // Set the custom configuration
                    aTInternetConfig = new HashMap<String, Object>();
                    aTInternetConfig.put("site", AppParameters.ATI_SITE_ID);
                    // The SSL log host takes precedence over the plain one; if both are empty,
                    // only the site id is configured.
                    if (!TextUtils.isEmpty(AppParameters.ATI_LOG_SSL)) {
                        aTInternetConfig.put("secure", true);
                        aTInternetConfig.put("logSSL", AppParameters.ATI_LOG_SSL);
                    } else if (!TextUtils.isEmpty(AppParameters.ATI_LOG)) {
                        aTInternetConfig.put("secure", false);
                        aTInternetConfig.put("log", AppParameters.ATI_LOG);
                    }
                    isXitiUsed = true;

                } else if (currentType == StatisticConstants.StatisticType.OJD){
                    isOJDUsed = true;
                }
            }
        }

        // Without Xiti there is nothing asynchronous to wait for, so completion is signalled at
        // once. Otherwise it waits until the tracker reports that setConfig has finished.
        if (aTInternetConfig == null){
            statisticManagerCallback.onInitialisationComplete();

        } else{
            tracker.setConfig(aTInternetConfig, false, new SetConfigCallback() {
                @Override
                public void setConfigEnd() {
                    statisticManagerCallback.onInitialisationComplete();
                }
            });
        }

    }

    /**
     * A tag type whose back end was not enabled in startSession is silently skipped, so tags sent
     * before startSession reach nothing.
     */
    public void sendTag(StatisticTag statisticTag){

        for ( StatisticConstants.StatisticType currentStatisticType : statisticTag.getStatisticTypes() ) {

            String message;

            //Flurry
            if (currentStatisticType == StatisticConstants.StatisticType.FLURRY && isFlurryUsed) {

                message = statisticTag.getFlurryMessage();
                Map<String, String> params = getFlurryParams(statisticTag);

                // An empty map means no optional field was set, so the event is logged by name
                // alone.
                if (params.size() > 0) {
                    FlurryAgent.logEvent(message, params);
                } else {
                    FlurryAgent.logEvent(message);
                }

            }

            //Xiti
            if (currentStatisticType == StatisticConstants.StatisticType.XITI && isXitiUsed) {

                message = buildXitiMessage(statisticTag);
                // Custom variables are added before the hit is built so that they travel with the
                // touch or view sent below.
                configureCustomCriterias(statisticTag);

                // Actions go out as gestures. Anything else is a screen view, where "::" splits
                // the message into chapters followed by a final screen name.
                if (statisticTag.getXitiType() == StatisticConstants.XitiType.action) {

                    tracker.Gestures().add(message).setLevel2(statisticTag.getXityLevel2()).sendTouch();

                } else if (message.contains("::")) {
                    // For example, "home::news" sends screen "news" in chapter "home", and
                    // "home::news::detail" sends "detail" with chapters "home" and "news". Any
                    // other part count sends nothing, including "home::", because split drops its
                    // trailing empty part and leaves one element.
                    String[] separated = message.split("::");
                    if (separated.length == 2) {

                        tracker.Screens().add(separated[1], separated[0]).setLevel2(statisticTag.getXityLevel2()).sendView();

                    } else if (separated.length == 3) {

                        tracker.Screens().add(separated[2], separated[0], separated[1]).setLevel2(statisticTag.getXityLevel2()).sendView();
                    }

                } else {

                    tracker.Screens().add(message).setLevel2(statisticTag.getXityLevel2()).sendView();

                }

            }

        }
    }

    //flurry only accepts String
    private Map<String,String> getFlurryParams(StatisticTag statisticTag){

        // Only non-empty fields are added, which keeps absent values out of the event instead of
        // sending empty strings.
        Map<String, String> params = new HashMap<>();

        if (!TextUtils.isEmpty(statisticTag.getCategoryName())){
            params.put("categoryName", statisticTag.getCategoryName());
        }

        if (!TextUtils.isEmpty(statisticTag.getContentName()) ){
            params.put("contentName", statisticTag.getContentName());
        }

        if (!TextUtils.isEmpty(statisticTag.getContentDate())){
            params.put("contentDate", statisticTag.getContentDate());
        }

        if (!TextUtils.isEmpty(statisticTag.getPageNumber())){
            params.put("pageNumber", statisticTag.getPageNumber());
        }

        if (!TextUtils.isEmpty(statisticTag.getInteractivityName())){
            params.put("interactivityName", statisticTag.getInteractivityName());
        }

        if (!TextUtils.isEmpty(statisticTag.getBundleId())){
            params.put("bundleID", statisticTag.getBundleId());
        }

        if (!TextUtils.isEmpty(statisticTag.getSubscriptionType())){
            params.put("subscriptionType", statisticTag.getSubscriptionType());
        }

        if (!TextUtils.isEmpty(statisticTag.getUrl())){
            params.put("URL", statisticTag.getUrl());
        }

        if (!TextUtils.isEmpty(statisticTag.getFcadCampaignName())){
            params.put("CampainName", statisticTag.getFcadCampaignName());
        }

        return params;
    }

    /**
     * Sets AT Internet custom variables for the next hit. Slot 1 holds the category as a screen
     * variable, and holds the app version name as an app variable when level 2 is 1. Slot 2 holds
     * a subscription code when level 2 is 2, and slot 3 always holds the device's ANDROID_ID. It
     * reads the context stored by startSession.
     */
    private void configureCustomCriterias(StatisticTag statisticTag){

        if (!TextUtils.isEmpty(statisticTag.getCategoryName())){
            tracker.CustomVars().add(1, statisticTag.getCategoryName(), CustomVar.CustomVarType.Screen);
        }

        if (statisticTag.getXityLevel2() == 1) {
            tracker.CustomVars().add(1, Utils.getAppVersionNameFromManifest(context), CustomVar.CustomVarType.App);
        }

        if (statisticTag.getXityLevel2() == 2) {
            SecureDataHandler secureDataHandler =  SecureDataHandler.getSecureDataHandler();

            // Precedence: an editor subscription gives "3", otherwise a still-valid store
            // subscription gives "2", otherwise "1".
            if (secureDataHandler.isConnectedToEditorSubscription()){
                tracker.CustomVars().add(2, "3", CustomVar.CustomVarType.App);
            } else if (secureDataHandler.isAStoreSubscriptionStillValid()){
                tracker.CustomVars().add(2, "2", CustomVar.CustomVarType.App);
            } else {
                tracker.CustomVars().add(2, "1", CustomVar.CustomVarType.App);
            }

        }

        tracker.CustomVars().add(3, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), CustomVar.CustomVarType.App);


    }

    /**
     * Replaces literal placeholder words in the tag's Xiti message with the matching field values,
     * in the order below. For example, a message "reader_pageNumber" with page number "7" becomes
     * "reader_7". An empty field leaves its placeholder text unchanged. Because replacements run
     * in sequence, a value that itself contains a later placeholder word is replaced again.
     */
    private String buildXitiMessage(StatisticTag statisticTag){
        String message = statisticTag.getXityMessage();

        if (!TextUtils.isEmpty(statisticTag.getContentName())){
            message = message.replace("contentPubName", statisticTag.getContentName());
        }

        if (!TextUtils.isEmpty(statisticTag.getIdPush())){
            message = message.replace("idPush", statisticTag.getIdPush());
        }

        if (!TextUtils.isEmpty(statisticTag.getProductId())){
            message = message.replace("productId", statisticTag.getProductId());
        }

        if (!TextUtils.isEmpty(statisticTag.getPageNumber())){
            message = message.replace("pageNumber", statisticTag.getPageNumber());
        }

        if (!TextUtils.isEmpty(statisticTag.getAppName())){
            message = message.replace("appName", statisticTag.getAppName());
        }

        if (!TextUtils.isEmpty(statisticTag.getInteractivityName())){
            message = message.replace("interactivityPubName", statisticTag.getInteractivityName());
        }

        if (!TextUtils.isEmpty(statisticTag.getInteractivityType())){
            message = message.replace("interactivityType", statisticTag.getInteractivityType());
        }

        if (!TextUtils.isEmpty(statisticTag.getUrl())){
            message = message.replace("url", statisticTag.getUrl());
        }

        if (!TextUtils.isEmpty(statisticTag.getFcadCampaignName())){
            message = message.replace("campainName", statisticTag.getFcadCampaignName());
        }

        if (!TextUtils.isEmpty(statisticTag.getFcadBannerName())){
            message = message.replace("bannerName", statisticTag.getFcadBannerName());
        }

        return message;
    }

    /**
     * Fire-and-forget: the request runs on the shared AsyncTask thread pool so the caller never
     * blocks, and failures are only printed. Nothing is sent unless OJD was enabled in
     * startSession.
     */
    public void requestOJD(final Issue issue) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg) {

                if (isOJDUsed) {

                    URL ojdRequest = null;
                    HttpURLConnection mUrlOJDConnection = null;

                    try {

                        // OJD_LINK is preferred, and OJD_URL_Amazon is used only when it is empty;
                        // with both empty, no connection is made.
                        if (!TextUtils.isEmpty(AppParameters.OJD_LINK)) {
                            // The publication date has its dashes removed for the n parameter, so
                            // a value shaped like 12-34-56 is sent as 123456.
                            ojdRequest = new URL(AppParameters.OJD_LINK + "&rubriqueId=" + issue.associatedRubriqueId + "&cible=" + issue.contentId + "&n=" + issue.publicationDate.replaceAll("-", ""));
                            mUrlOJDConnection = (HttpURLConnection) ojdRequest.openConnection();

                        } else if (!TextUtils.isEmpty(AppParameters.OJD_URL_Amazon)) {
                            ojdRequest = new URL(AppParameters.OJD_URL_Amazon + "&rubriqueId=" + issue.associatedRubriqueId + "&cible=" + issue.contentId + "&n=" + issue.publicationDate.replaceAll("-", ""));
                            mUrlOJDConnection = (HttpURLConnection) ojdRequest.openConnection();
                        }

                        // Reading the response code makes the request, which sends the hit.
                        if (mUrlOJDConnection != null)
                            mUrlOJDConnection.getResponseCode();

                    } catch (MalformedURLException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();

                    } finally {
                        try {
                            // A null connection throws here and is caught.
                            mUrlOJDConnection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }

        };

        // executeOnExecutor with the thread pool lets several OJD requests run in parallel instead
        // of queuing on AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
