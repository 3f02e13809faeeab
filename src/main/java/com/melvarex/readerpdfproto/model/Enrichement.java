/*
 * Models one enrichment placed on a page and builds it from its JSON description. The constructor
 * creates the zone, life cycle and effect list, so fillObjectFromJSON can fill them in place. The
 * method reads identity, type, permanence, zone, display type, life cycle and effects in that
 * order. It then creates the properties object that matches the parsed type and passes it the
 * SpecificProperties object. A JSONException ends parsing and keeps the fields set up to that
 * point.
 */
package com.melvarex.readerpdfproto.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enrichement{

    /**
     * Marks a delay that the JSON did not set; EnrichementLifeCycle starts both of its delays at
     * this value.
     */
    public static final int DEFAULT_TIME_INTERVAL = -1;

    public String id;
    public String name;
    /**
     * Stays MASK when the JSON has no Type key, which also makes MaskProperties the specific
     * properties.
     */
    public EnrichementType enrichementType = EnrichementType.MASK;
    public PlacementZone placementZone;
    public EnrichementLifeCycle enrichementLifeCycle;
    public List<AnimationEffect> animationEffectList;
    public DisplayType displayType;
    public SpecificProperties specificProperties;
    public boolean isPermanent;


    public Enrichement(){
        this.placementZone = new PlacementZone();
        this.enrichementLifeCycle = new EnrichementLifeCycle();
        this.animationEffectList = new ArrayList<>();
    }




    public void fillObjectFromJSON(JSONObject enrichementJSONObject) {

        try {
            /* ID */
            if(enrichementJSONObject.has("Id")){
                this.id = enrichementJSONObject.getString("Id");
            }
            /* NAME */
            if(enrichementJSONObject.has("Name")){
                this.name = enrichementJSONObject.getString("Name");
            }
            /* TYPE (MASK, VIDEO, WEB...) */
            if(enrichementJSONObject.has("Type")){
                String type = enrichementJSONObject.getString("Type");
                // Type must be read before the specific properties step below, because that step
                // picks the properties class from this value.
                this.enrichementType = getEnrichementTypeFromJson(type);
            }
            /* Is Permanent ? */
            if(enrichementJSONObject.has("Permanent")){
                int isPermanent = enrichementJSONObject.getInt("Permanent");
                // Only 1 marks the enrichment permanent; any other integer gives false.
                this.isPermanent = (isPermanent==1);
            }
            /* PLACEMENT ZONE */
            if(enrichementJSONObject.has("Zone")){

                JSONObject zoneJSONObject = enrichementJSONObject.getJSONObject("Zone");
                // Fills the zone created in the constructor rather than a new one, so keys missing
                // from Zone keep the zone's defaults.
                this.placementZone.fillObjectFromJSON(zoneJSONObject);

            }
            /* Display Type (FULLSCREEN, ZONE, ...) */
            if (enrichementJSONObject.has("DisplayType")) {
                String displayTypeName = enrichementJSONObject.getString("DisplayType");
                // Without a DisplayType key the field stays null; an unknown name gives DEFAULT.
                this.displayType = getDisplayTypeFromName(displayTypeName);
            }
            /* ENRICHEMENT LIFE CYCLE */
            if(enrichementJSONObject.has("LifeCycle")){

                JSONObject lifeCycleJSONObject = enrichementJSONObject.getJSONObject("LifeCycle");
                this.enrichementLifeCycle.fillObjectFromJSON(lifeCycleJSONObject);

            }
            /* Animation Effect List */
            if(enrichementJSONObject.has("Effects")){

                JSONArray effectsArrayJSONObject = enrichementJSONObject.getJSONArray("Effects");

                for(int i=0; i<effectsArrayJSONObject.length(); i++){

                    JSONObject effectJSONObject = effectsArrayJSONObject.getJSONObject(i);
                    // Every effect object must have a Type key. Without it a JSONException ends
                    // parsing here, and the specific properties below are never created.
                    AnimationEffect animationEffect = getAnimationEffectFromJson(effectJSONObject.getString("Type"));
                    // Effects are appended, so calling fillObjectFromJSON twice on one object
                    // lists each effect twice.
                    this.animationEffectList.add(animationEffect);

                }
            }
            /* Specific Properties */
            this.specificProperties = getSpecificPropertyByEnrichementType(this.enrichementType);
            if(enrichementJSONObject.has("SpecificProperties")){

                JSONObject specificJSONObject = enrichementJSONObject.getJSONObject("SpecificProperties");
                this.specificProperties.fillObjectFromJSON(specificJSONObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Names match exactly and are case-sensitive. "Diaporama" maps to SLIDESHOW, and unknown names
     * such as "Image" give MASK.
     */
    private EnrichementType getEnrichementTypeFromJson(String json) {
        EnrichementType enrichementType;
        if(TextUtils.equals("Button", json)){
            enrichementType = EnrichementType.BUTTON;
        } else if(TextUtils.equals("Diaporama", json)){
            enrichementType = EnrichementType.SLIDESHOW;
        } else if(TextUtils.equals("Web", json)){
            enrichementType = EnrichementType.WEB;
        } else if(TextUtils.equals("Audio", json)){
            enrichementType = EnrichementType.AUDIO;
        } else if(TextUtils.equals("Video", json)){
            enrichementType = EnrichementType.VIDEO;
        } else enrichementType = EnrichementType.MASK;

        return enrichementType;
    }

    /**
     * "Bump" and "Rotate" map directly; any other text gives ALPHA.
     */
    private AnimationEffect getAnimationEffectFromJson(String json) {
        AnimationEffect animationEffect;
        if(TextUtils.equals(json, "Bump")){
            animationEffect = AnimationEffect.BUMP;
        } else if(TextUtils.equals(json, "Rotate")){
            animationEffect = AnimationEffect.ROTATE;
        } else animationEffect = AnimationEffect.ALPHA;
        return animationEffect;
    }

    /**
     * Each EnrichementType gets its own properties class; MaskProperties serves both MASK and the
     * default branch.
     */
    private SpecificProperties getSpecificPropertyByEnrichementType(EnrichementType enrichementType) {
        SpecificProperties specificProperties;
        switch (enrichementType){

            case MASK:
                specificProperties = new MaskProperties();
                break;
            case AUDIO:
                specificProperties = new AudioProperties();
                break;
            case BUTTON:
                specificProperties = new ButtonProperties();
                break;
            case SLIDESHOW:
                specificProperties = new SlideshowProperties();
                break;
            case VIDEO:
                specificProperties = new VideoProperties();
                break;
            case WEB:
                specificProperties = new WebProperties();
                break;
            default:
                specificProperties = new MaskProperties();
                break;
        }
        return specificProperties;
    }

    /**
     * "OnlyFullscreen" and "OnlyZone" select a restricted mode; every other name gives DEFAULT.
     */
    private DisplayType getDisplayTypeFromName(String json){
        DisplayType displayType;
        if(TextUtils.equals("OnlyFullscreen", json)) displayType = DisplayType.FULLSCREEN_ONLY;
        else if(TextUtils.equals("OnlyZone", json)) displayType = DisplayType.ZONE_ONLY;
        else displayType = DisplayType.DEFAULT;

        return displayType;
    }


    public enum EnrichementType {
        BUTTON, SLIDESHOW, WEB, AUDIO, VIDEO, MASK
    }


    public enum DisplayType {
        DEFAULT, ZONE_ONLY, FULLSCREEN_ONLY;
    }

    public static enum AnimationEffect {
        ALPHA, BUMP, ROTATE
    }





}
