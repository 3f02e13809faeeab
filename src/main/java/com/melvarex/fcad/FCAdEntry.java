package com.melvarex.fcad;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad data parsed from the FCAd server response.
 */
public class FCAdEntry {

	/*****************************************************
	 *****************************************************
	 ** Ad parameters
	 *****************************************************
	 *****************************************************/

	/**********************
	 ** Ad section
	 **********************/

	/** Kind of FCAd (interstitial, banner) */
	public String campaignType;

	/**********************
	 ** Campaign section
	 **********************/

	/**
	 * Name of the campaign, given back to the application in the map of
	 * convertToMap.
	 */
	public String campaignName;

	/**
	 * True if the campaign's deliverContent is 1 : the deliverStart/End dates
	 * are then read and given to the FCDeliverContentListener.
	 */
	public boolean deliverContentDuringAdActivationPeriod;

	/**
	 * Start date to deliver the Application content (as a String, parsed into
	 * a Date later).
	 */
	public String deliverContentStartDate;

	/**
	 * End date to deliver the Application content (as a String, parsed into a
	 * Date later).
	 */
	public String deliverContentEndDate;

	/**********************
	 ** Media section
	 **********************/

	/** False if the FCAd is deactivated by server side */
	public boolean enabled;

	/**
	 * L = landscape P = portrait LP = both, use images for each orientation.
	 */
	public String orientation;

	/**
	 * Modification date of the ad on the server. Images stored locally are
	 * downloaded again if they are older than this date.
	 */
	public String modificationDate;

	/**
	 * URL of the vertical poster, downloaded by FCAdUpdate when orientation contains "P".
	 */
	public String fileURL_Portrait;

	/**
	 * URL of the horizontal poster, downloaded when orientation contains "L".
	 */
	public String fileURL_Landscape;

	/**
	 * URL of the banner image, used when campaignType is "banner".
	 */
	public String fileURL_banner;

	/**
	 * Duration of the display of an interstitial before it is closed
	 * automatically.
	 */
	public int duration;

	/**
	 * Web link of the ad
	 */
	public String webLink;

	/**
	 * Give back a Map with the campaign name, if any.
	 * 
	 * @return map
	 */
	public Map<String, String> convertToMap() {

		// A new map each call, so callers may change it freely; it is empty, not null, when there
		// is no name.
		final Map<String, String> parameters = new HashMap<String, String>();

		if (this.campaignName != null) {
			parameters.put("campaignName", this.campaignName);
		}

		return parameters;
	}

}// !FCAdEntry
