/*
 * Builds the settings screen: it inflates a SettingsView, titles it from the menu entry whose
 * action is "openSettings", shows the app and reader versions and a device-mode label, and sends
 * navigation statistics. The view calls back when the support button is pressed. The fragment then
 * sends an action tag and opens an email chooser whose body holds the OS version, device, locale,
 * ANDROID_ID, build version and device-mode string. onActivityCreated sets
 * deviceModeForSupportEmail and statisticManager, which the callback reads, so the callback
 * depends on that method having run first.
 */
package com.melvarex.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.views.SettingsView;

import java.util.Locale;

public class SettingsScreenFragment extends ContentBaseFragment {


	/**
	 * Registered with the view in onActivityCreated; it handles only the support-email button.
	 */
	private SettingsView.SettingsViewCallback settingsViewCallback=new SettingsView.SettingsViewCallback(){

		@Override
		public void onSendSupportEmailButtonClicked() {
			// One tag goes to both the FLURRY and XITI types, each with its own message;
			// statisticManager is assigned in onActivityCreated.
			statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,StatisticConstants.StatisticType.XITI).flurryMessage("sendUUID")
					.xityMessage("envoi_identifiant").xitiType(StatisticConstants.XitiType.action).xityLevel2(6).build());

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The "message/rfc822" MIME type limits the chooser to apps that handle email
			// messages.
			emailIntent.setType("message/rfc822");
			// The recipient is only filled in when the configured address is non-empty; otherwise
			// the user enters it in the mail app.
			if (!TextUtils.isEmpty(AppParameters.EDITOR_SUPPORT_SERVICE_EMAIL)) 
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppParameters.EDITOR_SUPPORT_SERVICE_EMAIL });

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			String androidVersion = android.os.Build.VERSION.RELEASE;
			// For example, manufacturer "Maker" and model "M1" give "Maker M1".
			String deviceName = String.format("%s %s", Build.MANUFACTURER,Build.MODEL); 

			String languageCode = Locale.getDefault().getLanguage();
			String countryCode=Locale.getDefault().getCountry();
			// Reading ANDROID_ID needs getActivity() to be non-null, so the fragment must still be
			// attached.
			String androiUniqueId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

			String appVersion=getString(R.string.version_build);

			if (!TextUtils.isEmpty(deviceMode)) 
				settingsView.setMozzoReaderDeviceText(deviceMode);

			// email_body is filled positionally with these seven values in this order.
			// deviceModeForSupportEmail is "" when no device flag is set, so that slot stays
			// blank.
			String info=String.format(getString(R.string.email_body), androidVersion,deviceName,languageCode,countryCode,
					androiUniqueId,appVersion,deviceModeForSupportEmail);

			emailIntent.putExtra(Intent.EXTRA_TEXT,info );
			// If no activity can handle the chooser, the ActivityNotFoundException is caught and a
			// long toast is shown instead of the app crashing.
			try {
				startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(),getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
			}
		}
	};

	private SettingsView settingsView;
	/**
	 * Label shown in the view; it stays null when neither device flag is set.
	 */
	private String deviceMode;
	private String deviceModeForSupportEmail;
	private StatisticManager statisticManager;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// attachToRoot is false, so the container only supplies layout params. The layout's root
		// must be a SettingsView or the cast fails.
		settingsView=(SettingsView)inflater.inflate(R.layout.settings_layout, container, false);

		return settingsView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final GenericMagDataHolder genericMagDataHolder=GenericMagDataHolder.getSharedInstance();
		// When no menu entry has this action, the title keeps its layout default.
		MenuEntry settingsMenuEntry=genericMagDataHolder.getMenuEntryByAction("openSettings");

		if(settingsMenuEntry!=null){
			settingsView.setViewTitle(settingsMenuEntry.entryName);
		}

		settingsView.setSettingsViewCallback(settingsViewCallback);
		settingsView.setShareButtonCallback(shareButtonCallback);


		settingsView.setApplicationVersion(Utils.getAppVersionNameFromManifest(getActivity()), MozzoConsts.VERSION);

		// Reset before setUpMozzoDeviceInfo so the email body gets "" rather than null when no
		// device flag matches.
		deviceModeForSupportEmail="";
		setUpMozzoDeviceInfo();

		statisticManager=StatisticManager.getStatisticManagerSingelton();

		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,StatisticConstants.StatisticType.XITI).flurryMessage("settings")
				.xityMessage("accueil_r\u00e9glages").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(6).build());
		
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("Settings");

	}


	/**
	 * Picks one of four cases from two flags. For example, IS_FREE_DEVICE true and
	 * IS_MOZZO_READER_DEVICE false selects the free-reader strings. When both flags are false, the
	 * info row is hidden and deviceMode is left unset.
	 */
	private void setUpMozzoDeviceInfo() {

		if ((AppParameters.IS_FREE_DEVICE) && (AppParameters.IS_MOZZO_READER_DEVICE)) {
			deviceMode=getString(R.string.mozzo_and_free_reader_device_mode);
			deviceModeForSupportEmail=getString(R.string.mozzo_and_free_reader_device);
	
		}else if (AppParameters.IS_FREE_DEVICE) {
			deviceMode=getString(R.string.free_reader_mode);
			deviceModeForSupportEmail=getString(R.string.free_reader_device);

		}else if (AppParameters.IS_MOZZO_READER_DEVICE){
			deviceMode=getString(R.string.mozzo_reader_mode);
			deviceModeForSupportEmail=getString(R.string.mozzo_reader_device);
		}
		else {
			settingsView.hideMozzoReaderDeviceInfo();
		}

		if (!TextUtils.isEmpty(deviceMode)) {
			settingsView.setMozzoReaderDeviceText(deviceMode);
		}
	}


}
