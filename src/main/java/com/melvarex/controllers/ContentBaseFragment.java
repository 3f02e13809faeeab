/*
 * Base class for content screens. It supplies a share callback that subclasses pass to their
 * views, and a back-press handler that asks for a second press. The first back press shows a short
 * toast, sets isToastShown, posts a reset after 2000 ms and reports the event as handled. A
 * further press while the flag is still set is reported as not handled.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.BackButtonCallback;
import com.melvarex.views.ShareButtonCallback;

public class ContentBaseFragment extends Fragment implements BackButtonCallback {

	private Handler handler;
	private Toast toast;

	ShareButtonCallback shareButtonCallback = new ShareButtonCallback() {
		@Override
		public void onShareButtonPressed() {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// Subject and text are both format strings. The app name fills the first placeholder,
			// and in the text SHARE_APP_URL fills the second.
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.subject_share), getString(R.string.app_name)));
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getString(R.string.text_share), getString(R.string.app_name), AppParameters.SHARE_APP_URL));

			StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("shareApplication").xityMessage("partage").xitiType(StatisticConstants.XitiType.action).xityLevel2(2).build());
			GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendSocialNetworkTag("Share");

			startActivity(Intent.createChooser(sharingIntent, getString(R.string.select_app_to_share)));
		}
	};

	private boolean isToastShown = false;

	@Override
	public boolean onBackButtonPressedEventHandled() {
		boolean backPressEventIsHandled = false;

		// Example: a press at 0 ms shows the toast and returns true. A press at 1500 ms finds
		// isToastShown true and returns false. Once 2000 ms have passed the flag resets, and the
		// next press shows the toast again.
		if (toast == null || !isToastShown) {
			String message = getResources().getString(R.string.back_toast_message);
			int duration = Toast.LENGTH_SHORT;
			toast = Toast.makeText(getActivity(), message, duration);
			toast.show();
			isToastShown = true;
			if (handler == null) {
				handler = new Handler();
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isToastShown = false;
				}
			}, 2000);
			backPressEventIsHandled = true;
		}

		return backPressEventIsHandled;
	}

}
