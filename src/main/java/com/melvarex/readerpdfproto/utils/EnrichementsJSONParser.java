package com.melvarex.readerpdfproto.utils;

import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.model.DocumentPage;
import com.melvarex.readerpdfproto.model.Enrichement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the Pages/ Enrichments arrays in JSON into the document structure
 * 
 */
public class EnrichementsJSONParser {

	/**
	 * Parse the JSON data
	 * (containing the arrays ["Pages"]/["Enrichments"]) and fill the
	 * document structure in the {@link ReaderDataHolder} instance
	 * with this data
	 * 
	 * @param journalJSON
	 *        , a {@link JSONObject} containing the "Pages" field
	 * @see JSONArray, JSONObject
	 */
	public static void parseJson(JSONObject journalJSON) {

		// We use the holder to store the data extracted from the JSON
		ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
		// Any JSON error stops parsing there; pages already added stay in the holder.
		try {
			// Extract the array "Pages"
			JSONArray pagesJSONArray = journalJSON.getJSONArray("Pages");
			JSONObject currentPageJSON;
			int pageNumberForCurrentEnrichements;
			JSONArray enrichementsOnPageJSONArray;

			// Pages without an "Enrichments" key are skipped and get no DocumentPage.
			for (int currentPageIndex = 0; currentPageIndex < pagesJSONArray.length(); currentPageIndex++) {

				// Considering each JSON object (i.e. each page),
				// extract the page number and the array of enrichments
				// that must be shown on this page
				currentPageJSON = pagesJSONArray.getJSONObject(currentPageIndex);
				// If the page have enrichments
				if (currentPageJSON.has("Enrichments")) {
					// Get its number (index in the model Document)
					// Remove 1 since index start from 0
					pageNumberForCurrentEnrichements = currentPageJSON.getInt("Page") - 1;
					// Get the array of its enrichments
					enrichementsOnPageJSONArray = currentPageJSON.getJSONArray("Enrichments");
					// For each enrichement, add it to the page data
					DocumentPage currentPageData = new DocumentPage();

					// A new DocumentPage is built per entry, so two entries with the same page
					// number keep only what the holder does with the later one.
					for (int enrichementIndex = 0; enrichementIndex < enrichementsOnPageJSONArray.length(); enrichementIndex++) {

						// Fill an Enrichement with the content of its JSON object
						Enrichement enrichement = new Enrichement();
						enrichement.fillObjectFromJSON(enrichementsOnPageJSONArray.getJSONObject(enrichementIndex));
						currentPageData.addAnEnrichementToList(enrichement);
					}
					readerDataHolder.addDocumentPageAtIndex(currentPageData, pageNumberForCurrentEnrichements);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
