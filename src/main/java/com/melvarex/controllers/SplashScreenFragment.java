/*
 * Runs the splash screen and decides which fragment replaces it. Two events arrive independently:
 * the StartupManager callback naming the next screen (content list or interstitial), and the
 * view's animation-finished callback. Whichever arrives second performs the swap, using the
 * isContentListNext, isInterstitialNext and splashScreenAnimationHasFinished flags. Before the web
 * service calls start, onActivityCreated checks the security provider; if that check fails, a
 * non-cancelable dialog opens the Google Play services store page and exits. A network error shows
 * a dialog that either relaunches the calls or exits.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.fcad.FCAdObject;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.SplashScreenView;
import com.melvarex.widget.MaterialDialogController;

import java.util.Map;

public class SplashScreenFragment extends ContentBaseFragment{


	/**
	 * Looked up by the tag "sartup_manager" in onActivityCreated, so that fragment must already be
	 * added to the fragment manager.
	 */
	private StartupManager startupManager;
	private boolean isContentListNext;
	/**
	 * Set once the view's animation ends; together with the two "next" flags, it decides when a
	 * swap may happen.
	 */
	private boolean splashScreenAnimationHasFinished;
	private boolean isInterstitialNext;
	/**
	 * Kept from onShowInterstitial because the interstitial may only be built later, in
	 * splashAnimationFinished.
	 */
	private FCAdObject fcAdObject;
	private Map<String,String> fcadParameters;
	private MaterialDialogController materialDialogController;
	
	private StartupManager.StartupManagerCallback startupManagerCallback=new StartupManager.StartupManagerCallback(){

		@Override
		public void onShowContentList() {
			// The choice is recorded first so that, if the animation is still running,
			// splashAnimationFinished acts on it.
			isContentListNext=true;
			if (splashScreenAnimationHasFinished) 
				changeSplashScreenFragmentByMainFragment();
		}

		@Override
		public void onShowInterstitial(FCAdObject fcAdObject,Map<String,String> fcadParameters) {
			isInterstitialNext=true;
			// Stored on the outer fragment because the swap may run later, from the animation
			// callback.
			SplashScreenFragment.this.fcAdObject=fcAdObject;
			SplashScreenFragment.this.fcadParameters=fcadParameters;
			if (splashScreenAnimationHasFinished) 
				changeSplashScreenFragmentByInterstitialFragment();
		}

		@Override
		public void onInternetError() {
			// Only shows the dialog; the retry button relaunches the calls.
			showNoInternetDialog();
		}

	};

	private SplashScreenView.SplashScreenViewCallBack splashScreenViewCallBack=new SplashScreenView.SplashScreenViewCallBack() {

		@Override
		public void splashAnimationFinished() {
			// Example: the services answer first, so isContentListNext is true and no swap
			// happens; when the animation ends, this method sees the flag and swaps. The content
			// list is checked before the interstitial.
			splashScreenAnimationHasFinished=true;
			if (isContentListNext) 
				changeSplashScreenFragmentByMainFragment();
			else if (isInterstitialNext) 
				changeSplashScreenFragmentByInterstitialFragment();
		}
	};


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {


		SplashScreenView splashScreenView=(SplashScreenView) inflater.inflate(R.layout.splash_screen_layout, container, false);
		// The developer signature stays visible only when SHOW_DEVELOPER_SIGNATURE is true.
		if (!AppParameters.SHOW_DEVELOPER_SIGNATURE) 
			splashScreenView.hideDeveloperIdentityInformation();
		splashScreenView.setSplashScreenCallBack(splashScreenViewCallBack);

		return splashScreenView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The web service calls only start when the security provider update returns true. The
		// callback is set before the launch so no result arrives unhandled.
		if (Utils.updateAndroidSecurityProvider(getActivity())) {
			startupManager=(StartupManager)getFragmentManager().findFragmentByTag("sartup_manager");
			startupManager.setStartupManagerCallback(startupManagerCallback);
			startupManager.launchWebservicesCalls();
			
		}else 
			showUpdateGooglePlayServicesPopup();
		
	}

	
	private void showUpdateGooglePlayServicesPopup() {
		
		if (isAdded()) {
			
			com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder=new com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder(getActivity())
			.withTitle(getString(R.string.app_name))
			.withMessage(getString(R.string.google_service_update_message))
			.setDialogCancelable(false);
			
			materialDialogControllerBuilder.setPositiveButton(R.string.update, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						startActivity(
								new Intent(Intent.ACTION_VIEW, 
										Uri.parse("market://details?id=com.google.android.gms")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(
								new Intent(Intent.ACTION_VIEW, 
										Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
					}
					
					// After the store opens, the activity finishes and the process exits, so the
					// app does not go on without the update.
					getActivity().finish();
					System.exit(0);
				}
			});
			
			
			// Kept in a field so the button listeners can dismiss the dialog.
			materialDialogController=materialDialogControllerBuilder.build();
			materialDialogController.showDialog();
			
		}
	}




	/**
	 * Change the current fragment (this splashscreen fragment) by the content list fragment (main application view)
	 */
	private void changeSplashScreenFragmentByMainFragment(){

		if (isAdded()) {
			// MainFragment is only added when no fragment has this tag, so a second trigger adds
			// no duplicate.
			String mainScreenFragmentTag="main_screen_fragment";
			FragmentManager fragmentManager=getActivity().getFragmentManager();
			if (null==fragmentManager.findFragmentByTag(mainScreenFragmentTag)) {
				Fragment mainFragment =new MainFragment();
				// commitAllowingStateLoss lets the commit run even after the activity's state was
				// saved, for example when the callback arrives in the background; the change may
				// then be lost if the state is restored.
				fragmentManager.beginTransaction().replace(R.id.main_frame, mainFragment,mainScreenFragmentTag).commitAllowingStateLoss();
				// This splash fragment is found by its own tag and removed in a second
				// transaction; that step is skipped when it is not found.
				Fragment currentFragment=fragmentManager.findFragmentByTag(getTag());
				if (currentFragment!=null) 
					fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
			}
		}

	}

	/**
	 * Change the current fragment (this spalashscreen fragment) by the interstitial fragment.
	 */
	private void changeSplashScreenFragmentByInterstitialFragment(){

		// Unlike the main-screen swap, there is no tag check here: each call builds a new
		// InterstitialFragment tagged "interstitiel_fragment".
		if (isAdded()) {
			FragmentManager fragmentManager=getActivity().getFragmentManager();
			InterstitialFragment interstitielFragment=new InterstitialFragment(fcAdObject);
			// The campaign name comes from the "campaignName" key of the parameters given to
			// onShowInterstitial.
			interstitielFragment.setInterstitialName(fcadParameters.get("campaignName"));
			fragmentManager.beginTransaction().replace(R.id.main_frame, interstitielFragment,"interstitiel_fragment").commitAllowingStateLoss();
			Fragment currentFragment=fragmentManager.findFragmentByTag(getTag());
			if (currentFragment!=null) 
				fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
		}
	}



	/**
	 * Display a dialog alerting the user that the internet connection is not available.
	 */
	public void showNoInternetDialog() { // when internet is not available

		// getActivity() and getString() need an attached fragment, so nothing is shown when it is
		// detached.
		if (isAdded()) {


			com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder=new com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder(getActivity())
			.withTitle(getString(R.string.app_name))
			.withMessage(getString(R.string.internet_first_launch))
			.setDialogCancelable(false);

			materialDialogControllerBuilder.setPositiveButton(R.string.retry, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry relaunches the calls; the callback registered in onActivityCreated
					// still receives the results.
					startupManager.launchWebservicesCalls();
					materialDialogController.dismissPopup();
				}
			});

			materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					materialDialogController.dismissPopup();
					// Cancel closes the dialog and ends the process, since the first launch cannot
					// go on without internet.
					System.exit(0);

				}
			});

			materialDialogController=materialDialogControllerBuilder.build();
			materialDialogController.showDialog();
		}
	}


}
