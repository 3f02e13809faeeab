/*
 * Holds where a web item's content comes from, filled from a JSON object. The "Type" key picks the
 * source kind and the "Resource" key gives the source string. A missing key leaves its field
 * unchanged, and a JSON error is printed and ends the fill early.
 */
package com.melvarex.readerpdfproto.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebProperties implements SpecificProperties{
    public SourceType sourceType;
    public String source ;  // web : full URL - Local : name of the HTML file in the archive - Embed : HTML code of the embed


    public enum SourceType{
        WEB,EMBED,LOCAL;

    }

    public void fillObjectFromJSON(JSONObject webObject) {

        try {
            if(webObject.has("Type")){
                sourceType = getTypeFromName(webObject.getString("Type"));

            }
            if(webObject.has("Resource")){
                source = webObject.getString("Resource");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private SourceType getTypeFromName(String name){
        SourceType webType;
        if(TextUtils.equals(name,"Web")){
            webType = SourceType.WEB;
        }
        else if(TextUtils.equals(name,"Embed")){
            webType = SourceType.EMBED;
        }
        else webType = SourceType.LOCAL;
        return webType;
    }
}
