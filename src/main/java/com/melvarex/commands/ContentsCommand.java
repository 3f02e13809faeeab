/*
 * Shows the magazine contents screen for one menu entry once the sliding menu is out of the way.
 * In landscape the screen is swapped in at once. In portrait an open menu is closed first, and the
 * swap runs either right away or from onClosed, which the constructor registers. A flag shared by
 * both paths keeps the swap from running twice.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MagContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.MenuEntry;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnClosedListener;

public class ContentsCommand implements OnClosedListener
{
	Context context;
	private MenuEntry menuEntry;
	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;

	public ContentsCommand(Context context, MenuEntry menuEntry)
	{
		this.context = context;
		this.menuEntry = menuEntry;
		slidingMenu = MainFragment.getSlidingMenu();
		if (slidingMenu != null)
		{
			slidingMenu.setOnClosedListener(this);
		}
	}
	

	/**
	 * With waitTillMenuClosed true and the menu open, the menu is closed and the swap is left to
	 * onClosed. With the menu already closed, or the flag false, it runs here.
	 */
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
		// The tag joins the prefix and the entry action, so each entry gets its own tag; for
		// example, action "a" yields "menu_screen_fragmenta".
		String newContentTag = "menu_screen_fragment" + menuEntry.entryAction;
			((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new MagContentsScreenFragment(menuEntry.entryAction), newContentTag)
					.commitAllowingStateLoss();
		
	}
}
