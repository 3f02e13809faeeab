/*
 * Holds the settings of a mask enrichment: how its image is scaled, the image name and where its
 * content comes from. fillObjectFromJSON fills these from JSON with two exact-match name mappers.
 * Absent keys leave all three fields null.
 */
package com.melvarex.readerpdfproto.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MaskProperties implements SpecificProperties {


    public SpecificProperties.ScaleType scaleType;
    public String imageName;
    public MaskProperties.MaskContent maskContent;

    public MaskProperties() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject maskJSONObject) {

        try {

            if (maskJSONObject.has("ScaleType")){
                scaleType = getScaleTypeFromJson(maskJSONObject.getString("ScaleType"));
            }
            if (maskJSONObject.has("Image")){
                this.imageName = maskJSONObject.getString("Image");
            }
            if(maskJSONObject.has("Type")){
                this.maskContent =  getMaskContentFromName(maskJSONObject.getString("Type"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "AspectFit" gives ASPECT_FIT; every other text, including "AspectFill" or a typo, gives
     * ASPECT_FILL.
     */
    private SpecificProperties.ScaleType getScaleTypeFromJson(String json) {
        SpecificProperties.ScaleType scaleType;
        if(TextUtils.equals("AspectFit", json)){
            scaleType = SpecificProperties.ScaleType.ASPECT_FIT;
        } else {
            scaleType = SpecificProperties.ScaleType.ASPECT_FILL;
        }
        return scaleType;
    }

    private MaskContent getMaskContentFromName(String json){
        MaskContent maskContent;

        // "FromMag" and "FromPicture" map directly; any other Type text gives EMPTY.
        if(TextUtils.equals("FromMag", json)){
            maskContent = MaskContent.FROM_MAG;
        } else if(TextUtils.equals("FromPicture", json)){
            maskContent = MaskContent.FROM_PICTURE;
        } else {
            maskContent = MaskContent.EMPTY;
        }
        return maskContent;
    }

    public enum MaskContent {
        FROM_MAG, FROM_PICTURE,  EMPTY
    }

}
