/*
 * Opens the associated-applications screen as this menu command's content step, putting a new
 * ApplicationsScreenFragment into the contents frame under a fixed tag.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.ApplicationsScreenFragment;
import com.melvarex.iledelareunion.R;

public class AssociatedApplicationsCommand extends MenuCommand
{
	public AssociatedApplicationsCommand(Context context)
	{
		super(context);
	}
	
	@Override
	public void showContent()
	{
		String TAG_OPEN_ASSOCIATED_APPS = "openAssociatedApps";
		FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
		// The tag lookup skips the transaction when that screen is already present, so choosing
		// the entry again does not rebuild it.
		if (fragmentManager.findFragmentByTag(TAG_OPEN_ASSOCIATED_APPS ) == null)
		{
			((Activity) context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new ApplicationsScreenFragment(), TAG_OPEN_ASSOCIATED_APPS)
					.commitAllowingStateLoss();
		}
	}
}
