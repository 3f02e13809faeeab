/*
 * Keeps two independent ways to deliver content: a period with its menus, checked by date and menu
 * id, or a plain list of content ids. fillObjectFromJSON and parseToJSON round-trip every field.
 * After a fill, both lists are never null, while the dates and credentials stay null when their
 * keys are absent. The date checks share StoreSubscription.isDateInPeriod, so both subscription
 * kinds follow the same period rules.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's subscription at the editor (loginToEditor): either a period with the menus it
 * delivers, or a list of delivered content ids, with the login state and credentials. Saved in
 * the secure app data.
 */
public class EditorSubscription {

    /**
     * The only key that this class names itself. The others come from GenericConst, which
     * StoreSubscription uses as well.
     */
    private static final String IS_CONNECTED_TO_EDITOR = "isConnectedToEditor";

    public boolean isConnectedToEditor;

    // Content ids delivered whatever their menu or date
    public List<String> contentIdsToDeliver = new ArrayList<>();

    // Menu ids whose contents are delivered during the period
    public List<String> associatedMenus = new ArrayList<>();

    // Subscription period, GenericConst.DATE_FORMAT
    public String startDate;
    public String endDate;

    public String editorSubscriptionLogin;
    public String editorSubscriptionPassword;

    /**
     * An exact, case-sensitive match against the stored menu ids, through List.contains.
     */
    public boolean isMenuDelivred(String menuAction) {
        return associatedMenus.contains(menuAction);
    }

    /**
     * @param publicationDate a publication date in GenericConst.DATE_FORMAT
     * @return true if it is within the subscription period, both bounds included
     */
    public boolean isPublicationDateDuringSubscription(String publicationDate) {
        // If either bound is null or empty, the result is false, so a subscription made only of
        // content ids never matches by date.
        return StoreSubscription.isDateInPeriod(publicationDate, startDate, endDate);
    }

    /**
     * An exact match against the ids read from the GenericConst.ISSUES array.
     */
    public boolean isIssuetDelivredByContentId(String contentId) {
        return contentIdsToDeliver.contains(contentId);
    }

    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // optBoolean gives false when the key is missing.
        isConnectedToEditor = jsonObject.optBoolean(IS_CONNECTED_TO_EDITOR);
        // readStringList replaces the lists rather than adding to them. Stale ids from an earlier
        // fill are dropped, and a missing array becomes an empty list.
        contentIdsToDeliver = readStringList(jsonObject.optJSONArray(GenericConst.ISSUES));
        associatedMenus = readStringList(jsonObject.optJSONArray(GenericConst.ASSOCIATED_SECTIONS));
        // The has check keeps absent keys as null instead of throwing, which matches parseToJSON
        // leaving null fields out.
        startDate = jsonObject.has(GenericConst.START_DATE) ? jsonObject.getString(GenericConst.START_DATE) : null;
        endDate = jsonObject.has(GenericConst.END_DATE) ? jsonObject.getString(GenericConst.END_DATE) : null;
        editorSubscriptionLogin = jsonObject.has(GenericConst.EDITOR_LOGIN) ? jsonObject.getString(GenericConst.EDITOR_LOGIN) : null;
        editorSubscriptionPassword = jsonObject.has(GenericConst.EDITOR_PASSWORD) ? jsonObject.getString(GenericConst.EDITOR_PASSWORD) : null;
    }

    /**
     * @return the json object that fillObjectFromJSON reads back into the same subscription
     */
    public JSONObject parseToJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(IS_CONNECTED_TO_EDITOR, isConnectedToEditor);
        // Both arrays are always written, even when empty, so reading them back gives empty lists
        // rather than missing keys.
        jsonObject.put(GenericConst.ISSUES, new JSONArray(contentIdsToDeliver));
        jsonObject.put(GenericConst.ASSOCIATED_SECTIONS, new JSONArray(associatedMenus));
        // Null values are skipped so that the has checks in fillObjectFromJSON read them back as
        // null.
        if (startDate != null) {
            jsonObject.put(GenericConst.START_DATE, startDate);
        }
        if (endDate != null) {
            jsonObject.put(GenericConst.END_DATE, endDate);
        }
        if (editorSubscriptionLogin != null) {
            jsonObject.put(GenericConst.EDITOR_LOGIN, editorSubscriptionLogin);
        }
        if (editorSubscriptionPassword != null) {
            jsonObject.put(GenericConst.EDITOR_PASSWORD, editorSubscriptionPassword);
        }
        return jsonObject;
    }

    /**
     * Returns a new, empty list for a null array. The result is never null.
     */
    private static List<String> readStringList(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        }
        return list;
    }
}
