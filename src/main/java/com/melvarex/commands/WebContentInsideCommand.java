/*
 * Shows web content for one menu entry in the contents frame once the sliding menu is out of the
 * way. Landscape replaces the frame at once. In portrait an open menu is closed and the replace
 * runs now or from onClosed, the listener set up in the constructor. contentIsAlreadyShown makes
 * sure it runs at most once across both paths.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.WebContentScreenFragment;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.MenuEntry;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnClosedListener;

public class WebContentInsideCommand implements OnClosedListener
{
	Context context;
	private MenuEntry menuEntry;
	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;

	public WebContentInsideCommand(Context context, MenuEntry menuEntry)
	{
		this.context = context;
		this.menuEntry = menuEntry;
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
			// Closing the menu here leads to a later onClosed, which does the replace when waiting
			// was requested.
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
		// The whole MenuEntry goes to WebContentScreenFragment, and the tag joins the prefix and
		// the entry action.
		String newContentTag = "menu_screen_fragment" + menuEntry.entryAction;

			((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new WebContentScreenFragment(menuEntry), newContentTag).commitAllowingStateLoss();
		
	}
}
