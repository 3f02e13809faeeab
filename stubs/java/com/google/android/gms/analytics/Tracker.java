// Stand-in for Google Analytics v4 (Play services) Tracker. No network: the screen name and every hit sent are
// kept in fields a test can read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** The screen name set last; it goes with every later hit as "&cd". */
	public String screenName;

	/** Every hit sent (the parameters built by HitBuilders), oldest first. */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker() {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Adds only &cd, unlike Google Analytics, which also adds tracker fields such as &tid.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) hit.put("&cd", screenName);
		hits.add(hit);
	}
}
