/*
 * Opens the settings screen for this menu command: a SettingsScreenFragment replaces the contents
 * frame under the tag "openSettings", unless a fragment with that tag is already there, so repeat
 * selections do nothing.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.SettingsScreenFragment;
import com.melvarex.iledelareunion.R;

public class SettingsCommand extends MenuCommand
{
	public SettingsCommand(Context context)
	{
		super(context);
	}

	@Override
	public void showContent()
	{
		String TAG_ENTRY_ACTION = "openSettings";
		FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
		if (fragmentManager.findFragmentByTag(TAG_ENTRY_ACTION) == null)
		{
			((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new SettingsScreenFragment(), TAG_ENTRY_ACTION).commitAllowingStateLoss();
		}
	}
}
