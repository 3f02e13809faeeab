package com.melvarex.fcad;

import java.util.Map;

/**
 * Callbacks of an FCAdObject, on the UI thread.
 */
public interface FCAdObjectListener {

	/**
	 * The ad server answered (or failed).
	 * 
	 * @param jsonNotEmpty true if the reply had content
	 * @param attributes the campaign attributes ("campaignName"), or null
	 */
	void onFCADJSONReceived(boolean jsonNotEmpty, Map<String, String> attributes);

	/**
	 * The ad images are on the device and the ad can be shown.
	 */
	void onFCAdReadyToDisplay();
}
