/*
 * Shows the library screen once the sliding menu is out of the way. In landscape the
 * LibraryScreenFragment replaces the contents frame at once. In portrait an open menu is closed,
 * and the replace runs either immediately or from onClosed, which the constructor registers.
 * contentIsAlreadyShown stops a late onClosed from repeating a replace that was already done.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.LibraryScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.R;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.SlidingMenu.OnClosedListener;

public class LibraryCommand implements OnClosedListener
{
	Context context;
	private SlidingMenu slidingMenu;
	private boolean contentIsAlreadyShown;

	public LibraryCommand(Context context)
	{
		this.context = context;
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
			// This branch is reached with false when the caller did not ask to wait or the menu
			// was already closed.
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
		// The deferred replace runs only once; close events that arrive after the content is shown
		// do nothing.
		if (!contentIsAlreadyShown)
		{
			showContent();
			contentIsAlreadyShown = true;
		}
	}

	private void showContent()
	{
		String newContentTag = "openLibrary";
		((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new LibraryScreenFragment(), newContentTag).commitAllowingStateLoss();

	}
}
