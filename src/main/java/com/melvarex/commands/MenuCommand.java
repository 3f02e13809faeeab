/*
 * Subclasses only supply showContent. Callers use execute, which closes the sliding menu that
 * MainFragment gives when it is open, and then swaps the content straight away.
 */
package com.melvarex.commands;

import android.content.Context;

import com.melvarex.controllers.MainFragment;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Base of the menu commands that show their content at once, without waiting for the sliding menu
 * to finish closing.
 */
public abstract class MenuCommand
{
	/**
	 * The context given at construction, which subclasses use to build their screen.
	 */
	protected Context context;

	public MenuCommand(Context context)
	{
		this.context = context;
	}

	/**
	 * Puts the command's screen in the contents frame.
	 */
	public abstract void showContent();

	/**
	 * Closes the sliding menu when it is showing (there is none in landscape on tablets) and shows
	 * the content at once.
	 */
	public void execute()
	{
		SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
		if (slidingMenu != null && slidingMenu.isMenuShowing())
		{
			slidingMenu.showContent();
		}
		showContent();
	}
}
