package com.melvarex.fcad;

/**
 * Callbacks of a displayed FCAdView.
 */
public interface FCAdViewListener {

	/**
	 * The ad was tapped and has a web link.
	 */
	void onFCAdClick(String url);

	/**
	 * The ad was closed or its display time is over.
	 */
	void onFCAdEnd();
}
