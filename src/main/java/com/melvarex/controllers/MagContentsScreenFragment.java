/*
 * Lists the issues of one menu category, chosen by its menu action, and runs a banner ad above or
 * below them. The menu action comes from the constructor or, after recreation, from the saved
 * state, and selects the menu entry whose issues fill the view. During creation an ad object is
 * built and requested with the standard webservice properties. Its JSON callback stores the
 * campaign name and makes the banner visible, its ready callback attaches the ad and animates the
 * banner in, and a click opens either a menu item of the app or an external address, both reported
 * as statistic tags.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdObject.FCAdType;
import com.melvarex.fcad.FCAdObjectListener;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.BannerManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.MagContentsView;

import java.util.HashMap;
import java.util.Map;

public class MagContentsScreenFragment extends ContentsScreenFragmentTemplate implements FCAdViewListener, FCAdObjectListener {

    private MagContentsView contentsView;

    /**
     * Kept so that onFCAdReadyToDisplay can hand the requested ad to the banner view.
     */
    private FCAdObject fcadObjet;

    /**
     * bannerName stays null until the ad JSON supplies a campaignName. menuAction is saved in
     * onSaveInstanceState because a recreated fragment comes back through the no-argument
     * constructor.
     */
    private String bannerName, menuAction;
    private StatisticManager statisticManager;

    public MagContentsScreenFragment() {

        super();
    }

    /**
     * The action passed here is lost on recreation, which is why onSaveInstanceState stores it.
     */
    public MagContentsScreenFragment(String menuEntryAction) {

        super();

        menuAction = menuEntryAction;
    }

    public MagContentsView onCreateView(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        contentsView = (MagContentsView) inflater.inflate(R.layout.mag_contents_list_layout, container, false);
        return contentsView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        contentsView.setContentsViewCallback(this);

        // The saved action is read only when the constructor supplied none.
        if (menuAction == null && savedInstanceState != null) {
            menuAction = savedInstanceState.getString("menuAction");
        }

        // When no entry matches the action, the title, the issue list and the category tag are all
        // skipped.
        menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuAction);

        statisticManager = StatisticManager.getStatisticManagerSingelton();

        if (menuEntry != null) {
            contentsView.showALaUneHeader = menuEntry.isALaUneMenu;
            contentsView.setViewTitle(menuEntry.entryName);

            issuesArrayList = menuEntry.getIssuesArrayList();
            // The view is told the list size so it knows how many issues to show.
            contentsView.setTotalNumberOfIssuesToShow(issuesArrayList.size());

            StatisticTag statisticTag = new StatisticTag
                    .StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
                    .flurryMessage("category")
                    .xityMessage("accueil_categorie")
                    .categoryName(menuEntry.entryAction)
                    .xitiType(XitiType.navigation)
                    .xityLevel2(2)
                    .build();
            statisticManager.sendTag(statisticTag);
        }

        contentsView.setShareButtonCallback(shareButtonCallback);

        String adId = AppParameters.FCAD_ID_BANNER;
        String webserviceUrl = "https://adserver.example/api/fetchAd";

        fcadObjet = new FCAdObject(getActivity(), adId, webserviceUrl, FCAdType.BANNER);
        fcadObjet.setFCAdObjectListener(this);

        Map<String, String> parameters = new HashMap<String, String>();
        // The request carries the standard webservice properties of the app in addition to the ad
        // id and type given to the constructor.
        WebserviceProxy.addStandardPropertiesToMap(getActivity(), parameters);

        fcadObjet.launchFCAdRequest(parameters);

        // The layout may have no banner view, in which case it gets no listener.
        if (contentsView.getBannerView() != null) {
            contentsView.getBannerView().setFCAdViewListener(this);
        }

        finishFragmentInitialisation(contentsView, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("menuAction", menuAction);
    }

    public void onFCAdClick(String action) {

        // In-app links look like "http://page=<menu action>&option=<option>"
        final String http = "http://";
        final String page = "page=";
        final String option = "option=";
        if (action.contains(http + page)) {
            String[] params = action.substring(http.length()).split("&");
            String actionMenu = params[0].substring(page.length());
            String opt = "";
            if (params.length > 1) {
                opt = params[1].substring(option.length());
            }
            // An action such as "x:y" keeps only the segment after the first colon, here "y".
            if (actionMenu.contains(":")) {
                actionMenu = actionMenu.split(":", -1)[1];
            }
            BannerManager.showMenuItemWithActionName(getActivity(), actionMenu, true, opt);
        } else {
            // Any other action is treated as an address and opened with a VIEW intent; a parse or
            // launch failure shows an error toast.
            try {
                Intent i = new Intent("android.intent.action.VIEW");
                Uri u = Uri.parse(action);
                i.setData(u);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error: url format error", Toast.LENGTH_LONG).show();
            }
        }

        // The click is reported for both kinds of action, named after the campaign.
        StatisticTag statisticTag = new StatisticTag
                .StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
                .flurryMessage("clickBanner")
                .xityMessage("banniere::bannerName::clic_banniere")
                .bannerName(bannerName)
                .xitiType(XitiType.navigation)
                .xityLevel2(9)
                .build();
        statisticManager.sendTag(statisticTag);

        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendEvent("Navigation", "Banner Click", bannerName);
    }

    public void onFCAdEnd() {
    }

    /**
     * Runs only when the ad JSON has attributes; the view change is posted to the UI thread and
     * skipped when the fragment is no longer attached to an activity.
     */
    public void onFCADJSONReceived(boolean FCADJSONAttributesIsNotEmpty, Map<String, String> attributes) {

        if (FCADJSONAttributesIsNotEmpty) {
            if (attributes.containsKey("campaignName")) {
                bannerName = attributes.get("campaignName");
            }

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contentsView != null) {
                            contentsView.setBannerVisibilityToVisible();
                        }
                    }
                });
            }
        }
    }

    /**
     * Attaches the ad only when both the banner view and the ad object exist, then animates the
     * banner in and reports its display.
     */
    public void onFCAdReadyToDisplay() {
        if (contentsView.getBannerView() != null && fcadObjet != null) {
            contentsView.getBannerView().setFCAdObject(fcadObjet);
        }

        contentsView.displayBannerViewWithAnimation();

        StatisticTag statisticTag = new StatisticTag
                .StatisticTagBuilder(StatisticType.XITI)
                .xityMessage("banniere::bannerName::affichage_banniere")
                .bannerName(bannerName)
                .xitiType(XitiType.navigation)
                .xityLevel2(9)
                .build();
        statisticManager.sendTag(statisticTag);
    }

    /**
     * Installation errors need no handling on this screen.
     */
    @Override
    void onIssueInstallationError() {

    }
}
