/*
 * Holds when an enrichment appears and disappears and which entry and exit animations it uses,
 * filled from the LifeCycle JSON object. Delays start at Enrichement.DEFAULT_TIME_INTERVAL, so an
 * absent key can be told apart from an explicit 0. Absent animation keys leave the animation
 * fields null. Two private mappers turn animation names into enum values and fall back to a fade.
 */
package com.melvarex.readerpdfproto.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrichementLifeCycle {

    /**
     * Public, static and not final, so any code can change this shared 1000, and the change
     * applies to every life cycle.
     */
    public static int ANIMATION_DURATION = 1000;

    public int activationDelay;
    public int desactivationDelay;
    public EntryAnimationType onShowEnrichementAnimation;
    public ExitAnimationType onHideEnrichementAnimation;

    public EnrichementLifeCycle(){
        // Both delays read -1 until the JSON supplies AddAfterDelay or RemoveAfterDelay.
        this.activationDelay = Enrichement.DEFAULT_TIME_INTERVAL;
        this.desactivationDelay = Enrichement.DEFAULT_TIME_INTERVAL;
    }


    public void fillObjectFromJSON(JSONObject lifeCycleJSONObject) {

        try {
            if (lifeCycleJSONObject.has("AddAfterDelay")){
                // A value that cannot be read as an integer throws here, and the animation and
                // removal keys after it are then skipped.
                this.activationDelay = lifeCycleJSONObject.getInt("AddAfterDelay");
            }
            if (lifeCycleJSONObject.has("DisplayAnimation")){
                String entryAnimation = lifeCycleJSONObject.getString("DisplayAnimation");
                this.onShowEnrichementAnimation = getEntryAnimationTypeFromJson(entryAnimation);
            }
            if (lifeCycleJSONObject.has("HideAnimation")){
                String exitAnimation = lifeCycleJSONObject.getString("HideAnimation");
                this.onHideEnrichementAnimation = getExitAnimationTypeFromJson(exitAnimation);
            }
            if (lifeCycleJSONObject.has("RemoveAfterDelay")){
                this.desactivationDelay = lifeCycleJSONObject.getInt("RemoveAfterDelay");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matching is exact, so "FromLeft" gives FROM_LEFT, but "fromLeft" or an unknown name gives
     * FADE_IN.
     */
    private EntryAnimationType getEntryAnimationTypeFromJson(String json) {
        EntryAnimationType entryAnimation;
        if(TextUtils.equals("FromLeft", json)){
            entryAnimation = EntryAnimationType.FROM_LEFT;
        } else if(TextUtils.equals("FromTop", json)){
            entryAnimation = EntryAnimationType.FROM_TOP;
        } else if (TextUtils.equals("FromRight", json)) {
            entryAnimation = EntryAnimationType.FROM_RIGHT;
        } else if (TextUtils.equals("FromBottom", json)) {
            entryAnimation = EntryAnimationType.FROM_BOTTOM;
        } else entryAnimation = EntryAnimationType.FADE_IN;
        return entryAnimation;
    }

    /**
     * Mirrors the entry mapper: "ToTop" gives TO_TOP, and anything unmatched gives FADE_OUT.
     */
    private ExitAnimationType getExitAnimationTypeFromJson(String json) {
        ExitAnimationType exitAnimation;
        if(TextUtils.equals("ToLeft", json)){
            exitAnimation = ExitAnimationType.TO_LEFT;
        } else if(TextUtils.equals("ToTop", json)){
            exitAnimation = ExitAnimationType.TO_TOP;
        } else if (TextUtils.equals("ToRight", json)) {
            exitAnimation = ExitAnimationType.TO_RIGHT;
        } else if (TextUtils.equals("ToBottom", json)) {
            exitAnimation = ExitAnimationType.TO_BOTTOM;
        } else exitAnimation = ExitAnimationType.FADE_OUT;
        return exitAnimation;
    }

    public enum EntryAnimationType {
        FROM_LEFT, FROM_TOP, FROM_RIGHT, FROM_BOTTOM, FADE_IN
    }

    public enum ExitAnimationType {
        TO_LEFT, TO_TOP, TO_RIGHT, TO_BOTTOM, FADE_OUT
    }
}
