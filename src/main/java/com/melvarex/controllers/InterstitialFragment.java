/*
 * Shows an interstitial ad and then swaps itself for the main screen. It registers itself as the
 * ad listener when its view is built and logs a display tag when it is given its campaign name. On
 * either a click or the end of the ad it replaces the main frame with a MainFragment. A click also
 * opens the ad action as a URI and logs click statistics to two trackers.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.fcad.FCAdFragment;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;

public class InterstitialFragment extends FCAdFragment implements FCAdViewListener {
	
	private String interstitialName = null;
	
	private StatisticManager statisticManager;

	public InterstitialFragment() {
		super();
	}

	public InterstitialFragment(FCAdObject fcAdObject) {
		super(fcAdObject);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The listener is set before the superclass builds the ad view.
		setFCAdViewListener(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Also assigns statisticManager, which onFCAdClick uses, so this has to be called before a
	 * click is handled.
	 */
	public void setInterstitialName(String interstitialName) {
		this.interstitialName = interstitialName;
		
		statisticManager = StatisticManager.getStatisticManagerSingelton();
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI)
				.flurryMessage("displayInterstitiel")
				.xityMessage("interstitiel::campainName::affichage_interstitiel")
				.xitiType(StatisticConstants.XitiType.navigation)
				.campaignName(interstitialName)
				.xityLevel2(9)
				.build());
	}

	/**
	 * Does nothing once detached, since getActivity would then be null. The tag lookup keeps a
	 * click followed by the ad ending from adding the main fragment twice, and
	 * commitAllowingStateLoss lets the swap go through even after the activity state was saved,
	 * such as while the opened URI is in front.
	 */
	private void changeSplashScreenFragmentByMainFragment() {
		final String sMainFragmentTag = "main_screen_fragment";

		if (isAdded()) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			Fragment openedFragment = fragmentManager.findFragmentByTag(sMainFragmentTag);
			if (openedFragment == null) {
				MainFragment mainFragment = new MainFragment();
				fragmentManager.beginTransaction().replace(R.id.main_frame, mainFragment, sMainFragmentTag).commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onFCAdClick(String adAction) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(adAction));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			// No app handles this URI; carry on to the main screen.
		}
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI)
				.flurryMessage("clickInterstitiel")
				.xityMessage("interstitiel::campainName::clic_interstitiel")
				.xitiType(StatisticConstants.XitiType.navigation)
				.campaignName(interstitialName)
				.xityLevel2(9)
				.build());
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager()
				.sendEvent("Navigation", "Interstitial Click",
						interstitialName);
		changeSplashScreenFragmentByMainFragment();
	}

	@Override
	public void onFCAdEnd() {
		changeSplashScreenFragmentByMainFragment();
	}

}
