/*
 * A plain bookmark record that round-trips through JSON: parseToJSON writes the three fields and
 * fillObjectFromJSON reads them back.
 */
package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page bookmarked by the user in an issue.
 */
public class Bookmark {

    public String contentId;
    public String label;
    // Real page index, from 0, in left-to-right order
    public int pageNumber;

    public Bookmark() {
    }

    public Bookmark(String contentId, String label, int pageNumber) {
        this.contentId = contentId;
        this.label = label;
        this.pageNumber = pageNumber;
    }

    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // contentId is optional. JSONObject.put leaves out a null one, and optString reads it back
        // as null. label and pageNumber must be present, or a JSONException is thrown.
        contentId = jsonObject.optString("contentId", null);
        label = jsonObject.getString("label");
        pageNumber = jsonObject.getInt("pageNumber");
    }

    public JSONObject parseToJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("contentId", contentId);
        jsonObject.put("label", label);
        jsonObject.put("pageNumber", pageNumber);
        return jsonObject;
    }
}
