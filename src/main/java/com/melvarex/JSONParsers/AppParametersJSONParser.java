/*
 * Copies server settings from the "params" object of a JSON document into static fields of
 * AppParameters, which then act as global configuration for the app. Each key is handled on its
 * own: several flags and the share URL fall back to false or an empty string when absent, while
 * most other fields keep whatever value they already held. A JSONException stops parsing at the
 * failing key, so fields assigned before it keep their new values and later ones stay unchanged.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.model.AppParameters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppParametersJSONParser {
	
	/**
	 * Remplit les paramètres globaux de l'application
	 * @param jsonObject JSON contenant les paramètres de l'application
	 */
	public static void parseJson(JSONObject jsonObject) {
		
		try {
			
			// Without a "params" key nothing is modified at all.
			if (jsonObject.has("params")) {
				JSONObject paramsObject = jsonObject.getJSONObject("params");
				
				// When "downloadURL" is absent the previous domain is kept, unlike the flags below
				// that reset.
				if (paramsObject.has("downloadURL"))
					AppParameters.HTTP_DOMAIN = paramsObject.getString("downloadURL");
                // Flags compare the integer to 1, so 0, 2 or any other value gives false, and a
                // missing key resets to false so an earlier true does not survive a new parse.
                if (paramsObject.has("freeDevice"))
                    AppParameters.IS_FREE_DEVICE = paramsObject.getInt("freeDevice") == 1 ? true : false;
                else
                    AppParameters.IS_FREE_DEVICE = false;

                if (paramsObject.has("readerDevice"))
                    AppParameters.IS_MOZZO_READER_DEVICE = paramsObject.getInt("readerDevice") == 1 ? true : false;
                else
                    AppParameters.IS_MOZZO_READER_DEVICE = false;

                if (paramsObject.has("enrichmentMonetization"))
                    AppParameters.BILLING_DELIVERS_ENRICHEMENTS = paramsObject.getInt("enrichmentMonetization") == 1 ? true : false;
                else
                    AppParameters.BILLING_DELIVERS_ENRICHEMENTS = false;
				
				// A missing share URL becomes an empty string rather than keeping the old one.
				if (paramsObject.has("shareURL"))
					AppParameters.SHARE_APP_URL = paramsObject.getString("shareURL");
				else 
					AppParameters.SHARE_APP_URL = "";

				if (paramsObject.has("corporateApplication"))
					AppParameters.HAS_PRIVATE_KIOSQUE = paramsObject.getInt("corporateApplication") == 1 ? true : false;
				else
					AppParameters.HAS_PRIVATE_KIOSQUE = false;
				
				if (paramsObject.has("hideIssuePrices"))
					AppParameters.HIDE_ISSUES_PRICES = paramsObject.getInt("hideIssuePrices") == 1 ? true : false;
				else
					AppParameters.HIDE_ISSUES_PRICES = false;
				
				if (paramsObject.has("googleAnalyticsKey"))
					AppParameters.GOOGLE_ANALYTICS_TRACKING_ID = paramsObject.getString("googleAnalyticsKey");
				
				// The two URLs are only read when "editorSubscription" is present; if it is
				// absent, the enabled flag and both URLs keep their earlier values.
				if (paramsObject.has("editorSubscription")) {
					AppParameters.EDITOR_SUBSCRIPTION_ENABLED = paramsObject.getInt("editorSubscription") == 1 ? true : false;
					
					if (paramsObject.has("subscribeToEditorURL"))
						AppParameters.EDITOR_SUBSCRIPTION_URL = paramsObject.getString("subscribeToEditorURL");
					
					if (paramsObject.has("passwordChangeURL"))
						AppParameters.PASSWORD_CHANGE_URL = paramsObject.getString("passwordChangeURL");
				}
				
				if (paramsObject.has("subscriptionInfos"))
					AppParameters.SUBSCRIPTION_USAGE_INFO = paramsObject.getString("subscriptionInfos");
				
				if (paramsObject.has("fcAdBannerId"))
					AppParameters.FCAD_ID_BANNER = paramsObject.getString("fcAdBannerId");
				
				if (paramsObject.has("fcAdInterstitialId"))
					AppParameters.FCAD_ID_INTERSTITIEL = paramsObject.getString("fcAdInterstitialId");
				
				// An empty "flurryKey" is ignored so an already configured key is not overwritten
				// with an empty string.
				if (paramsObject.has("flurryKey") && !TextUtils.isEmpty(paramsObject.getString("flurryKey")))
                    AppParameters.FLURRY_KEY = paramsObject.getString("flurryKey");
				
				// The site id arrives as a string and is parsed, e.g. "123" gives 123; -1 marks a
				// missing id. The SSL log value wins: "atiLog" is only read when "atiLogSSL" is
				// absent.
				if (paramsObject.has("atiSiteId")) {
					AppParameters.ATI_SITE_ID = Integer.parseInt(paramsObject.getString("atiSiteId"));
					if (paramsObject.has("atiLogSSL"))
						AppParameters.ATI_LOG_SSL = paramsObject.getString("atiLogSSL");
					else if (paramsObject.has("atiLog"))
						AppParameters.ATI_LOG = paramsObject.getString("atiLog");
				} else AppParameters.ATI_SITE_ID = -1;
				
				if (paramsObject.has("ojdLink"))
					AppParameters.OJD_LINK = paramsObject.getString("ojdLink");
				
				if (paramsObject.has("OJD_URL_AMAZON"))
					AppParameters.OJD_URL_Amazon = paramsObject.getString("OJD_URL_AMAZON");
				
				// Parsed from a string as a long, e.g. "524288" gives 524288; absent leaves the
				// previous size.
				if (paramsObject.has("contentChunkSize"))
					AppParameters.CONTENT_CHUNK_SIZE = Long.parseLong(paramsObject.getString("contentChunkSize"));
				
				if (paramsObject.has("corporateWebLoginURL"))
					AppParameters.CORPORATE_WEB_LOGIN_URL = paramsObject.getString("corporateWebLoginURL");
				
				if (paramsObject.has("checkDownloadAuthorizationURL"))
					AppParameters.CHECK_DOWNLOAD_AUTHORIZATION_URL = paramsObject.getString("checkDownloadAuthorizationURL");
				
				if (paramsObject.has("downloadSpareURL"))
					AppParameters.SPARE_URL = paramsObject.getString("downloadSpareURL");
				
				if (paramsObject.has("iconBaseUrl"))
					AppParameters.MENU_ICON_BASE_URL = paramsObject.getString("iconBaseUrl");
				
				// The tablet flag is read at call time and picks which of the two editor info keys
				// is used; the other one is ignored.
				if (MainActivity.DEVICE_IS_A_TABLET) {
					if (paramsObject.has("editorInfoInTabletFormat"))
						AppParameters.EDITOR_INFORMATIONS = paramsObject.getString("editorInfoInTabletFormat");
				} else {
					if (paramsObject.has("editorInfoInPhoneFormat"))
						AppParameters.EDITOR_INFORMATIONS = paramsObject.getString("editorInfoInPhoneFormat");
				}
				
				if (paramsObject.has("policyUrl"))
					AppParameters.TERMS_OF_USAGE_URL = paramsObject.getString("policyUrl");
				
				if (paramsObject.has("editorSupportServiceEmail"))
					AppParameters.EDITOR_SUPPORT_SERVICE_EMAIL = paramsObject.getString("editorSupportServiceEmail");
				
				// A fresh list replaces the old one whenever the key exists, so codes do not
				// accumulate across calls; each array element is read as a string.
				if (paramsObject.has("spareApplianceCodes")) {
					AppParameters.SPARE_APPLIANCE_CODES = new ArrayList<String>();
					
					JSONArray codesArray = paramsObject.getJSONArray("spareApplianceCodes");
					
					for (int i = 0; i < codesArray.length(); i++) {
						AppParameters.SPARE_APPLIANCE_CODES.add(codesArray.getString(i));
					}
				}
                if (paramsObject.has("corporatePrivateLibrary"))
                    AppParameters.IS_CORPORATE_LIBRARY_PRIVATE = paramsObject.getInt("corporatePrivateLibrary") == 1;
                else
                    AppParameters.IS_CORPORATE_LIBRARY_PRIVATE = false;
				
			}
			
		} catch ( JSONException e) {
			// The error is only printed; the caller gets no signal that parsing stopped early.
			e.printStackTrace();
		}
	}
}
