/*
 * A per-content preview timer that is saved to JSON and compared only by content id. This lets a
 * collection hold one Preview per content, whatever its durations.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Time allowed and time already spent previewing one content, in milliseconds. Two previews are
 * equal when they are for the same content id.
 */
public class Preview {

    public String contentId;
    public long initialPreviewDuration;
    public long spentPreviewDuration;

    public Preview() {
    }

    /**
     * spentPreviewDuration starts at 0 here.
     */
    public Preview(String contentId, long initialPreviewDuration) {
        this.contentId = contentId;
        this.initialPreviewDuration = initialPreviewDuration;
    }

    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        contentId = jsonObject.getString("contentId");
        // optLong gives 0 when the key is missing, but spentPreviewDuration and contentId are
        // required.
        initialPreviewDuration = jsonObject.optLong("initialPreviewDuration");
        spentPreviewDuration = jsonObject.getLong("spentPreviewDuration");
    }

    public JSONObject parseToJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("contentId", contentId);
        jsonObject.put("initialPreviewDuration", initialPreviewDuration);
        jsonObject.put("spentPreviewDuration", spentPreviewDuration);
        return jsonObject;
    }

    @Override
    public boolean equals(Object object) {
        // TextUtils.equals treats two null ids as equal. The durations are ignored, so a lookup
        // finds an entry even when its spent time differs.
        return object instanceof Preview && TextUtils.equals(((Preview) object).contentId, contentId);
    }

    @Override
    public int hashCode() {
        // Hashes only contentId, which keeps it in line with equals.
        return contentId == null ? 0 : contentId.hashCode();
    }
}
