// Stand-in for the AT Internet (XITI) analytics SDK's ATInternet application class. No network: the default
// tracker only keeps what the app hands it.
package com.atinternet.tracker;

import android.app.Application;

/**
 * Application base class that owns the default tracker.
 */
public class ATInternet extends Application {

	private Tracker defaultTracker;

	/** The tracker shared by the whole application, created on first use. */
	public Tracker getDefaultTracker() {
		if (defaultTracker == null) {
			defaultTracker = new Tracker();
		}
		return defaultTracker;
	}
}
