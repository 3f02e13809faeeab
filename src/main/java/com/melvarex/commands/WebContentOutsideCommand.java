/*
 * Opens a URL outside the app once the sliding menu is out of the way, after recording the visit.
 * The menu handling matches the other menu commands: landscape acts at once, while portrait closes
 * an open menu and acts now or from onClosed, with contentIsAlreadyShown limiting that path to one
 * run. Acting means sending a statistic tag through StatisticManager, sending a screen-name event
 * through the analytics manager held by GenericMagDataHolder, and then starting a view intent for
 * the URL.
 */
package com.melvarex.commands;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag;
import com.melvarex.model.StatisticTag.StatisticTagBuilder;
import com.melvarex.utils.StatisticManager;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnClosedListener;

public class WebContentOutsideCommand implements OnClosedListener
{
	Context context;
	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;
	private String url;

	public WebContentOutsideCommand(Context context, String url)
	{
		this.context = context;
		this.url = url;
		slidingMenu = MainFragment.getSlidingMenu();
		if (slidingMenu != null)
		{
			slidingMenu.setOnClosedListener(this);
		}
	}

	public void executeAfterMenuClosed(boolean waitTillMenuClosed)
	{
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			showContent();
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (slidingMenu.isMenuShowing())
			{
				slidingMenu.showContent();
			} else
			{
				// A closed menu will not call onClosed: nothing to wait for.
				waitTillMenuClosed = false;
			}
			if (!waitTillMenuClosed)
			{
				showContent();
				contentIsAlreadyShown = true;
			}
		}
	}

	@Override
	public void onClosed()
	{
		if (!contentIsAlreadyShown)
		{
			showContent();
			contentIsAlreadyShown = true;
		}
	}

	private void showContent()
	{
		StatisticManager statisticManager = StatisticManager.getStatisticManagerSingelton();
		// One tag is built for both statistic types and carries the URL along with the fixed
		// messages and level value.
		StatisticTag statisticTag = new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("menuWeb")
				.xityMessage("lancement_site::url").url(url).xitiType(XitiType.navigation).xityLevel2(8).build();
		statisticManager.sendTag(statisticTag);

		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("External Web Menu");

		// ACTION_VIEW lets the system choose the app that handles the URL, so the page opens
		// outside this app.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
		context.startActivity(browserIntent);
	}
}
