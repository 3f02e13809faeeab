/*
 * Holds the settings of an audio enrichment and fills them from its JSON specific properties. Keys
 * missing from the JSON leave their fields at Java defaults: null for source and sourceType, false
 * for the flags.
 */
package com.melvarex.readerpdfproto.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioProperties implements SpecificProperties{


    public AudioProperties() {
    }

    public String source;//Chemin ou URL vers le fichier.
    public boolean playerVisible;
    public boolean loop;
    public AudioProperties.SourceType sourceType;


@Override
public void fillObjectFromJSON(JSONObject audioJSONObject) {
    try {

        if (audioJSONObject.has("Type")){
            // The local name source holds the Type text, not the path; the field is written later
            // through this.source. Only the exact, case-sensitive "URL" gives ONLINE, so "url" or
            // any other value gives LOCAL.
            String source = audioJSONObject.getString("Type");
            if(TextUtils.equals(source, "URL")){
                sourceType = SourceType.ONLINE;
            } else {
                sourceType = SourceType.LOCAL;
            }
        }
        if (audioJSONObject.has("Resource")){
            this.source = audioJSONObject.getString("Resource");
        }
        if (audioJSONObject.has("ShowPlayer")){
            int playerVisibleInt = audioJSONObject.getInt("ShowPlayer");
            // Only 1 counts as true; 0, 2 or -1 all give false.
            this.playerVisible =  (playerVisibleInt==1);
        }
        if (audioJSONObject.has("Loop")){
            int isLooped = audioJSONObject.getInt("Loop");
            this.loop = (isLooped==1);
        }

    } catch (JSONException e) {
        e.printStackTrace();
    }

}

    public enum SourceType {
        ONLINE, LOCAL
    }
}
