/*
 * Shows one ad full-screen inside a Fragment: onCreateView inflates the "fcadview" layout on a
 * black background with its close button, and onViewCreated hands the view the ad object and
 * listener. When the parsed entry has a positive duration, a delayed task reports the end of the
 * ad unless the user already closed it.
 */
package com.melvarex.fcad;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 
 * Creates Fragment to display FCAd
 * 
 */
public class FCAdFragment extends Fragment {

	private FCAdObject fcAdObject = null;

	private FCAdViewListener adViewListener = null;

	private FCAdView fcadView;

	public FCAdFragment() {

		super();

	}

	/**
	 * Only this constructor sets the ad object; with the no-argument one, onViewCreated configures
	 * nothing and no timer starts.
	 */
	public FCAdFragment(final FCAdObject fcadobject) {

		super();
		this.fcAdObject = fcadobject;

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final FrameLayout view = new FrameLayout(getActivity());

		// Inflated with attachToRoot false so it can be added to the wrapper FrameLayout instead
		// of the container.
		fcadView = (FCAdView) inflater.inflate(ResourcesManager
				.getResourseIdByName(getActivity().getPackageName(), "layout",
						"fcadview"), container, false);

		fcadView.setBackgroundColor(Color.BLACK);

		fcadView.displayCloseButton();

		view.addView(fcadView);

		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		if (null != fcadView && null != this.fcAdObject) {
			fcadView.setVisibility(View.VISIBLE);
			// Passes the listener held at this moment, so setFCAdViewListener must be called
			// before the view is created for the view to receive it.
			fcadView.setFCAdViewListener(adViewListener);
			fcadView.setFCAdObject(fcAdObject);

			// Duration is in seconds: a value of 5 posts the end callback 5 * 1000 = 5000 ms
			// later; 0 or less means no automatic end.
			final int duration = this.fcAdObject.getData().getCurrentEntrie().duration;

			if (duration > 0) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// Checked when the delay runs, so an ad closed with its button never gets
						// onFCAdEnd from the timer.
						if (null != adViewListener
								&& !fcadView.isCloseButtonPushed()) {
							adViewListener.onFCAdEnd();
						}
					}
				}, duration * 1000);
			}
		}
	}

	public void setFCAdViewListener(final FCAdViewListener fcadViewListener) {
		this.adViewListener = fcadViewListener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}// !FCAdFragment
