/*
 * Opens the credits screen for this menu command by putting an AboutScreenFragment into the
 * contents frame under the tag "openCredits", and skips the replace when a fragment with that tag
 * already exists.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.AboutScreenFragment;
import com.melvarex.iledelareunion.R;

public class CreditsCommand extends MenuCommand
{
	public CreditsCommand(Context context)
	{
		super(context);
	}
	
	@Override
	public void showContent()
	{
		String TAG_OPEN_CREDITS = "openCredits";
		FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
		if (fragmentManager.findFragmentByTag(TAG_OPEN_CREDITS) == null)
		{
			((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new AboutScreenFragment(), TAG_OPEN_CREDITS).commitAllowingStateLoss();
		}
	}
}
