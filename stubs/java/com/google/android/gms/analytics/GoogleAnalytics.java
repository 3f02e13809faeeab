// Stand-in for Google Analytics v4 (Play services) GoogleAnalytics. No network: it hands out trackers that keep
// the hits they are given.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	/** Every tracker made, oldest first. */
	public final List<Tracker> trackers = new ArrayList<Tracker>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * Drops trackingId, unlike Google Analytics, whose tracker sends it with each hit as &tid.
	 */
	public Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker();
		trackers.add(tracker);
		return tracker;
	}
}
