package com.melvarex.fcad;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This module is the central class of FCAD, containing the data used by the
 * other FCAD modules. There is one instance per ad id, obtained through the
 * static getInstance method. All the FCAD modules can access the data :
 * the parsed server response and the resources downloaded to display during
 * the campaign.
 */
class FCAdData {

	/** instances by ad id */
	private static Map<String, FCAdData> instanceMap = new HashMap<String, FCAdData>();

	/** parsed response */
	private FCAdEntry mCurrentEntrie = null;
	/** vertical poster */
	private File mFilePortrait = null;
	/** horizontal poster */
	private File mFileLandScape = null;
	/** banner */
	private File mFileBanner = null;

	/** webView's target URL */
	private String mWebViewUrl = null;

	/** JSON response */
	private String mJson = "";

	/**
	 * Disallowing out-of-class instantiation, use getInstance.
	 */
	private FCAdData() {
	}

	/**
	 * Static method to manage instances
	 * 
	 * @param id
	 *            The FCAd ID
	 * @return the instance for this id, created on first call
	 */
	public static FCAdData getInstance(final String id) {
		// One instance per id for the whole process; the map is never cleared and has no locking,
		// so it is meant to be called from one thread, as the constructor of FCAdObject and
		// onPreExecute of FCAdUpdate both do on the main thread.
		FCAdData instance;
		// A null id is a valid key of HashMap, so all objects built with a null id share one
		// instance.
		if (!instanceMap.containsKey(id)) {
			instance = new FCAdData();
			instanceMap.put(id, instance);
		} else {
			instance = instanceMap.get(id);
		}
		return instance;
	}

	/** Save JSON string */
	public void setJSON(final String json) {
		// The raw text is kept even when parsing fails, so getJSON can return a response that
		// never reached the current entry.
		mJson = json;
		// Parsing replaces the current entry only on success; a failed parse leaves the previous
		// entry in place, or null if none was ever parsed.
		parseJSON();
	}

	/** Get JSON back */
	public String getJSON() {
		return mJson;
	}

	/** Parses the JSON response into the current entry */
	private void parseJSON() {

		// Reformat JSON text
		mJson = mJson.replaceAll("\n", "");

		try {

			// Any missing "ad", "campaign" or "media" object, or a missing "deliverContent",
			// throws here or below and aborts the whole parse.
			JSONObject oRoot = new JSONObject(mJson);
			FCAdEntry oAdEntry = new FCAdEntry();

			JSONObject oAd = oRoot.getJSONObject("ad");

			if (oAd.has("type")) {
				oAdEntry.campaignType = oAd.getString("type");
			}

			JSONObject oCampaign = oRoot.getJSONObject("campaign");

			if (oCampaign.has("name")) {
				oAdEntry.campaignName = oCampaign.getString("name");
			}

			// TextUtils.equals treats two nulls as equal, but getString never returns null, so
			// this is true only for the text "1".
			oAdEntry.deliverContentDuringAdActivationPeriod = TextUtils.equals(
					oCampaign.getString("deliverContent"), "1");

			// Dates are read only when delivery is on, so both stay null otherwise.
			if (oAdEntry.deliverContentDuringAdActivationPeriod) {

				if (oCampaign.has("deliverStartDate")) {
					oAdEntry.deliverContentStartDate = oCampaign
							.getString("deliverStartDate");
				}

				if (oCampaign.has("deliverEndDate")) {
					oAdEntry.deliverContentEndDate = oCampaign
							.getString("deliverEndDate");
				}
			}

			JSONObject oMedia = oRoot.getJSONObject("media");

			if (oMedia.has("enable")) {
				// Without an "enable" key the ad stays disabled, since a boolean field defaults to
				// false.
				oAdEntry.enabled = oMedia.getString("enable").equals("1");
			}
			if (oMedia.has("orientation")) {
				oAdEntry.orientation = oMedia.getString("orientation");
			}

			if (oMedia.has("modificationDate")) {
				oAdEntry.modificationDate = oMedia.getString("modificationDate");
			}

			if (oMedia.has("portraitImageURL")) {
				oAdEntry.fileURL_Portrait = oMedia
						.getString("portraitImageURL");
			}

			if (oMedia.has("landscapeImageURL")) {
				oAdEntry.fileURL_Landscape = oMedia
						.getString("landscapeImageURL");
			}

			if (oMedia.has("imageURL")) {
				oAdEntry.fileURL_banner = oMedia.getString("imageURL");
			}

			if (oMedia.has("duration")) {
				// getInt also accepts a numeric string such as "5"; a non-numeric value aborts the
				// parse.
				oAdEntry.duration = oMedia.getInt("duration");
			}

			if (oMedia.has("webLink")) {
				oAdEntry.webLink = oMedia.getString("webLink");
			}

			// The entry is published only after every field is read, so readers never see a
			// half-filled entry.
			mCurrentEntrie = oAdEntry;

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** \return parsed JSON data */
	public FCAdEntry getCurrentEntrie() {
		return mCurrentEntrie;
	}

	public void setWebViewUrl(final String url) {
		mWebViewUrl = url;
	}

	public String getWebViewUrl() {
		return mWebViewUrl;
	}

	public void setFilePortrait(final File filePortrait) {
		mFilePortrait = filePortrait;
	}

	/** \return vertical poster */
	public File getFilePortrait() {
		return mFilePortrait;
	}

	public void setFileBanner(final File fileBanner) {
		mFileBanner = fileBanner;
	}

	/** \return banner */
	public File getFileBanner() {
		return mFileBanner;
	}

	public void setFileLandscape(final File fileLandscape) {
		mFileLandScape = fileLandscape;
	}

	/** \return horizontal poster */
	public File getFileLandscape() {
		return mFileLandScape;
	}

}
