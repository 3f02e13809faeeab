/*
 * Shows the about/credits screen: onCreateView inflates the AboutView, then onActivityCreated
 * configures it from AppParameters and the shared data holder, reports the screen to both
 * statistics channels and wires the share button inherited from ContentBaseFragment. The
 * terms-of-use link and its callback are attached only when a terms URL is configured. The HTML
 * block is filled only when editor information is non-empty.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.AboutView;

public class AboutScreenFragment extends ContentBaseFragment {

	private AboutView aboutView;

	/**
	 * Opens AppParameters.TERMS_OF_USAGE_URL in whatever app handles ACTION_VIEW. It is registered
	 * only when that URL is non-empty, so Uri.parse never gets an empty value from here.
	 */
	private AboutView.AboutViewCallback aboutViewCallback = new AboutView.AboutViewCallback() {
		@Override public void onTermsOfUseLinkClicked() {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.TERMS_OF_USAGE_URL));
			startActivity(browserIntent);
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The cast relies on the root of about_layout being an AboutView. attachToRoot is false
		// because the returned view is attached by the fragment framework.
		aboutView = (AboutView) inflater.inflate(R.layout.about_layout, container, false);
		return aboutView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aboutView.setShareButtonCallback(shareButtonCallback);
		// When no menu entry has the openCredits action, the title stays as the layout defines it.
		MenuEntry menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction("openCredits");
		if (menuEntry != null) {
			aboutView.setViewTitle(menuEntry.entryName);
		}
		if (!AppParameters.SHOW_DEVELOPER_SIGNATURE) {
			aboutView.hideDeveloperIdentityInformation();
		}
		StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("credits").xityMessage("accueil_apropos").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(7).build());
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("Credits");

		if (!TextUtils.isEmpty(AppParameters.EDITOR_INFORMATIONS)) {
			aboutView.fillWebViewWithHTML(AppParameters.EDITOR_INFORMATIONS);
		}

		if (!TextUtils.isEmpty(AppParameters.TERMS_OF_USAGE_URL)) {
			aboutView.setAboutViewCallback(aboutViewCallback);
			aboutView.showTermsOfUseLink();
		}

	}
}
