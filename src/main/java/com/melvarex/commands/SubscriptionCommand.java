/*
 * Opens the subscription screen for a given section once the sliding menu is out of the way, and
 * marks the subscription entry as selected in the menu drawer. Landscape acts at once. In portrait
 * an open menu is closed, and the screen is shown either now or from onClosed, which the
 * constructor registers. contentIsAlreadyShown keeps the screen from being shown more than once.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.MenuDrawerFragment;
import com.melvarex.controllers.SubscriptionScreenFragment;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.MenuEntry;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnClosedListener;

public class SubscriptionCommand implements OnClosedListener
{
	Context context;
	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;
	private SubscriptionSection subscriptionSection;

	public SubscriptionCommand(Context context, SubscriptionSection subscriptionSection)
	{
		this.context = context;
		slidingMenu = MainFragment.getSlidingMenu();
		if (slidingMenu != null)
		{
			slidingMenu.setOnClosedListener(this);
		}
		this.subscriptionSection = subscriptionSection;
	}

	public void executeAfterMenuClosed(boolean waitTillMenuClosed)
	{
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			showContent();
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// The menu state is read before slidingMenu.showContent closes it. When the menu was
			// already closed, no onClosed follows, so the content is shown here even if waiting
			// was asked for.
			boolean menuIsShowing = slidingMenu.isMenuShowing();
			if (menuIsShowing)
			{
				slidingMenu.showContent();
			}
			if (!waitTillMenuClosed || !menuIsShowing)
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
		GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		// The drawer highlight comes from the entry whose action is "openEditorSubscription" and
		// its index, whichever section was requested.
		MenuDrawerFragment menuDrawerFragment = (MenuDrawerFragment) ((Activity) context).getFragmentManager().findFragmentById(R.id.menu_frame);
		MenuEntry subscriptionMenuEntry = genericMagDataHolder.getMenuEntryByAction("openEditorSubscription");
		int subscriptionMenuEntryIndex = genericMagDataHolder.getIndexByMenuEntry(subscriptionMenuEntry);
		menuDrawerFragment.setMenuEntrySelectedAtIndex(subscriptionMenuEntryIndex);

		// The section reaches the new fragment only as its tag; for example, EDITOR gives the tag
		// "EDITOR".
		String tag = subscriptionSection.name();
		((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new SubscriptionScreenFragment(), tag).commitAllowingStateLoss();
	}

	/********* Subscription sections options ********/
	public enum SubscriptionSection
	{
		STORE, EDITOR
	}
}
