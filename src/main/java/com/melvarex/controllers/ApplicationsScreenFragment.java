/*
 * Lists associated applications in a grid and, on a tap, either launches one or offers it in the
 * store. onActivityCreated registers the click callback, caches the shared data holder and starts
 * a webservice request. When the response arrives, the parser runs and the callback turns each
 * entry of the holder's associatedApplicationsList into a grid adapter, in list order. A tap
 * reports its position, which is used as an index into that same list, so grid order and list
 * order must stay aligned. Each screen view and each tap is reported to the statistics manager and
 * the analytics manager.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.JSONParsers.AssociatedApplicationsJSONParser;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.ApplicationsView;

import org.json.JSONObject;

public class ApplicationsScreenFragment extends ContentBaseFragment {

	private ApplicationsView applicationsView;
	private StatisticManager statisticManager;
	/**
	 * Set in onActivityCreated before the request starts, so both callbacks can read it.
	 */
	private GenericMagDataHolder genericMagDataHolder;
	private GoogleAnalyticsManager googleAnalyticsManager;

	private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
		@Override
		public void onJSONObjectReturned(int taskCode, boolean dataFromLocalFile, JSONObject responseJsonObject) {
			// Nothing is returned here. The loop below reads the shared
			// associatedApplicationsList, so it shows whatever that list holds after parsing.
			AssociatedApplicationsJSONParser.parseJson(responseJsonObject);
			for (AssociatedApplication associatedApplication : genericMagDataHolder.associatedApplicationsList) {
				applicationsView.addApplicationViewAdapterToList(associatedApplication.label, associatedApplication.description, associatedApplication.iconURL);
			}
			// The loop only queues adapters. The grid is built once, here, after every entry has
			// been added.
			applicationsView.fillGridWithApplicationViewAdapters();
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
			// Skips the toast when the fragment is no longer attached, because there is then no
			// context to show it in.
			if (getActivity() != null) {
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failed_to_load_associated_apps), Toast.LENGTH_LONG).show();
			}
		}
	};

	private ApplicationsView.ApplicationsViewCallback applicationsViewCallback = new ApplicationsView.ApplicationsViewCallback() {
		@Override
		public void onAssociatedApplicationClicked(int position) {
			// Position is the grid index, and it matches the list index because adapters were
			// added in list order. For example, tapping the third tile reads entry 2.
			AssociatedApplication associatedApplication = genericMagDataHolder.associatedApplicationsList.get(position);
			// A non-null launch intent means the package is installed. A null one selects the
			// store-link branch below.
			Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(associatedApplication.packageName);
			googleAnalyticsManager.sendEvent("Navigation", "Associate Applications", associatedApplication.description);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("associateApplication").xityMessage("application::appName::ouverture_application").bundleId(associatedApplication.packageName).appName(associatedApplication.description).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(5).build());
			} else {
				// The package is not installed, so linkInStore is opened instead and a download
				// tag is sent rather than an open tag.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(associatedApplication.linkInStore));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("downloadApplication").xityMessage("application::appName::lancement_application").bundleId(associatedApplication.packageName).appName(associatedApplication.description).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(5).build());
			}
			startActivity(intent);
		}
	};


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		applicationsView = (ApplicationsView) inflater.inflate(R.layout.applications_list_layout, container, false);
		return applicationsView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		applicationsView.setApplicationsViewCallback(applicationsViewCallback);
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		getAssociatedApplicationsFromWebservice();
		MenuEntry menuEntry = genericMagDataHolder.getMenuEntryByAction("openAssociatedApps");
		if (menuEntry != null) {
			applicationsView.setViewTitle(menuEntry.entryName);
		}
		applicationsView.setShareButtonCallback(shareButtonCallback);

		statisticManager = StatisticManager.getStatisticManagerSingelton();
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("associateApplications").xityMessage("accueil_applications").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(5).build());

		googleAnalyticsManager = genericMagDataHolder.getGoogleAnalyticsManager();
		googleAnalyticsManager.sendScreenNameTag("Associate Applications");
	}

	private void getAssociatedApplicationsFromWebservice() {
		// The response is requested to be saved locally. Results and errors both come back through
		// webserviceProxyCallback.
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://apps-catalog.example/api/fetchAssociatedApps").responseIsToBeSavedLocally(true).responseCallback(webserviceProxyCallback).build();
		webserviceProxy.callWebservice();
	}
}
