/*
 * Describes a slideshow enrichment: navigation settings read from a nested Navigation object, an
 * ordered list of slides built from the Container array, an optional frame image and the id of a
 * slideshow it is synchronised with. Each SlideshowChild parses its own container object and
 * catches its own errors. A JSONException in the outer method ends parsing and keeps the fields
 * already set. Names are matched as exact text: one value is tested explicitly and everything else
 * takes the other branch.
 */
package com.melvarex.readerpdfproto.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowProperties implements SpecificProperties {


    /**
     * Starts at -1 and only changes when Navigation has AutomaticSlideTime, so -1 remains when the
     * JSON gives no time.
     */
    public int durationBeforeAutomaticSlide;
    public boolean slideMarksShown;
    public boolean loop;
    public Orientation orientation;
    public SlideActionType slideType;
    public List<SlideshowChild> slideshowChildrenList;
    public String imageFrameName;
    public String idOfSynchronisedSlideShow;

    public SlideshowProperties() {
        this.durationBeforeAutomaticSlide = -1;
    }



    @Override
    public void fillObjectFromJSON(JSONObject slideshowJSONObject) {

        try {

            if (slideshowJSONObject.has("ShowSlideMarks")){
                int slideMarksInt = slideshowJSONObject.getInt("ShowSlideMarks");
                // Only 1 shows the marks; 0 or any other integer gives false.
                this.slideMarksShown = (slideMarksInt==1 ? true : false);
            }
            // Slide type, automatic time, orientation and loop are read only inside Navigation;
            // top-level keys with those names are ignored.
            if(slideshowJSONObject.has("Navigation")){

                JSONObject navigationObject = slideshowJSONObject.getJSONObject("Navigation");

                if (navigationObject.has("Type")){
                    String type = navigationObject.getString("Type");
                    // Only "Continue" gives CONTINUE; any other text gives SLIDE_BY_SLIDE.
                    if(TextUtils.equals(type, "Continue")){
                        slideType = SlideActionType.CONTINUE;
                    } else {
                        slideType = SlideActionType.SLIDE_BY_SLIDE;
                    }
                }
                if (navigationObject.has("AutomaticSlideTime")){
                    durationBeforeAutomaticSlide = navigationObject.getInt("AutomaticSlideTime");
                }
                if (navigationObject.has("Orientation")){
                    String orientationString = navigationObject.getString("Orientation");
                    // Only "Horizontal" gives HORIZONTAL; every other value, including
                    // "horizontal", gives VERTICAL.
                    if(TextUtils.equals(orientationString, "Horizontal")){
                        orientation = Orientation.HORIZONTAL;
                    } else {
                        orientation = Orientation.VERTICAL;
                    }
                }
                if (navigationObject.has("Loop")){
                    int loopInt =  navigationObject.getInt("Loop");
                    this.loop = (loopInt==1 ? true : false);
                }
            }
            if(slideshowJSONObject.has("Container")){

                JSONArray containerArrayJSONObject = slideshowJSONObject.getJSONArray("Container");
                // A new list replaces the old one on each call. Without Container the list stays
                // null, and an empty array gives an empty list.
                this.slideshowChildrenList = new ArrayList<>();
                for(int i=0; i<containerArrayJSONObject.length(); i++){

                    SlideshowChild slideshowChild = new SlideshowChild();
                    // A non-object element throws here and ends the loop; slides parsed before it
                    // stay in the list.
                    JSONObject containerJSONObject = containerArrayJSONObject.getJSONObject(i);

                    // Errors inside one slide are caught by the slide itself, so later slides are
                    // still parsed.
                    slideshowChild.fillObjectFromJSON(containerJSONObject);
                    slideshowChildrenList.add(slideshowChild);
                }
            }
            if(slideshowJSONObject.has("ImageFrame")){
                this.imageFrameName = slideshowJSONObject.getString("ImageFrame");
            }
            if(slideshowJSONObject.has("SynchronisedWith")){
                this.idOfSynchronisedSlideShow = slideshowJSONObject.getString("SynchronisedWith");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * One slide of the slideshow: its content kind, the resource it shows, how it is scaled and an
     * optional legend. Keys missing from the container object leave these fields null.
     */
    public static class SlideshowChild {


        public SlideshowProperties.ChildType childType;
        public String resource;
        public SpecificProperties.ScaleType scaleType;
        public String legend;


        public void fillObjectFromJSON(JSONObject containerJSONObject) {
            try {

                if (containerJSONObject.has("Type")){
                    childType = getChildTypeFromJson(containerJSONObject.getString("Type"));
                }
                if (containerJSONObject.has("Resource")){
                    resource = containerJSONObject.getString("Resource");
                }
                if (containerJSONObject.has("ScaleType")){
                    String scaleTypeString = containerJSONObject.getString("ScaleType");
                    // Same rule as the mask scale mapping: only "AspectFit" gives ASPECT_FIT, and
                    // anything else gives ASPECT_FILL.
                    if(TextUtils.equals(scaleTypeString, "AspectFit")){
                        scaleType = SpecificProperties.ScaleType.ASPECT_FIT;
                    } else {
                        scaleType = SpecificProperties.ScaleType.ASPECT_FILL;
                    }
                }
                if(containerJSONObject.has("Legend")){
                    legend = containerJSONObject.getString("Legend");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private SlideshowProperties.ChildType getChildTypeFromJson(String json) {
            ChildType childType;
            // "Video" and "WebView" map directly; any other type, such as "Image" or a typo, gives
            // IMAGE.
            if(TextUtils.equals(json, "Video")){
                childType = ChildType.VIDEO;
            } else if(TextUtils.equals(json, "WebView")){
                childType = ChildType.WEB_VIEW;
            } else {
                childType = ChildType.IMAGE;
            }
            return childType;
        }

    }

    public enum SlideActionType {
        CONTINUE, SLIDE_BY_SLIDE
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public enum ChildType {
        IMAGE, WEB_VIEW, VIDEO
    }

}
