/*
 * Holds the settings of a video enrichment and fills them from its JSON specific properties.
 * Absent keys leave the fields null or false.
 */
package com.melvarex.readerpdfproto.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoProperties implements SpecificProperties{


    public VideoProperties() {
    }

    public SourceType sourceType;
    public String source;
    public boolean playerVisible;
    public boolean loop;


    @Override
    public void fillObjectFromJSON(JSONObject videoJSONObject) {
        try {

            if (videoJSONObject.has("Type")){
                // Here only "Stream" gives ONLINE, unlike audio's "URL"; any other Type text,
                // including "URL", gives LOCAL. The local name source shadows the field, which is
                // written through this.source.
                String source = videoJSONObject.getString("Type");
                if(TextUtils.equals(source, "Stream")){
                    sourceType = SourceType.ONLINE;
                } else {
                    sourceType = SourceType.LOCAL;
                }
            }
            if (videoJSONObject.has("VideoSource")){
                this.source = videoJSONObject.getString("VideoSource");
            }
            if (videoJSONObject.has("ShowPlayer")){
                int playerVisibleInt = videoJSONObject.getInt("ShowPlayer");
                // Only 1 sets the flag; 0 or any other integer gives false.
                this.playerVisible = (playerVisibleInt == 1);
            }
            if (videoJSONObject.has("Loop")){
                int isLooped = videoJSONObject.getInt("Loop");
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
