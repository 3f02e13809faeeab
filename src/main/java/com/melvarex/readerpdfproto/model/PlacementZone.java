/*
 * Describes where and how an enrichment is drawn: a shape, an origin and size kept as the JSON's
 * raw float values, an ARGB color and a list of CurvePoint entries, each with up to two control
 * points. fillObjectFromJSON overwrites only the keys that are present and appends parsed points
 * to the existing list. A JSONException stops parsing and keeps what was already read, including
 * points added before the failing one.
 */
package com.melvarex.readerpdfproto.model;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;

import com.melvarex.readerpdfproto.view.widget.CurvePoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacementZone {

    public ZoneShape zoneShape;
    public float originXFactor;
    public float originYFactor;
    public float widthFactor;
    public float heightFactor;
    public List<CurvePoint> pointsList;
    public int color;

    /**
     * Defaults are a rectangle, no points and color 0, which as an Android color int is fully
     * transparent.
     */
    public PlacementZone(){
        this.zoneShape = ZoneShape.RECTANGLE;
        this.pointsList = new ArrayList<>();
        this.color = 0;
    }


    public void fillObjectFromJSON(JSONObject zoneJSONObject) {
        try {

            if (zoneJSONObject.has("Type")){
                this.zoneShape = getZoneShapeFromName(zoneJSONObject.getString("Type"));
            }
            if (zoneJSONObject.has("X")){
                this.originXFactor = (float) zoneJSONObject.getDouble("X");
            }
            if (zoneJSONObject.has("Y")){
                this.originYFactor = (float) zoneJSONObject.getDouble("Y");
            }
            if (zoneJSONObject.has("Width")){
                this.widthFactor = (float) zoneJSONObject.getDouble("Width");
            }
            if (zoneJSONObject.has("Height")){
                this.heightFactor = (float) zoneJSONObject.getDouble("Height");
            }
            if (zoneJSONObject.has("Color")){
                JSONObject colorJSONObject = zoneJSONObject.getJSONObject("Color");
                // Color.argb packs four components from 0 to 255, so A 255, R 255, G 0, B 0 gives
                // opaque red, 0xFFFF0000. All four keys are required; a missing one ends parsing.
                this.color = Color.argb(
                        colorJSONObject.getInt("A"),
                        colorJSONObject.getInt("R"),
                        colorJSONObject.getInt("G"),
                        colorJSONObject.getInt("B")
                );
            }
            if(zoneJSONObject.has("Points")){

                JSONArray pointsArray = zoneJSONObject.getJSONArray("Points");
                for (int i=0; i<pointsArray.length(); i++){
                    // Reset for every point so control points from one entry never carry over to
                    // the next.
                    PointF mainPoint = null;
                    PointF fisrtControlPoint = null;
                    PointF secondControlPoint = null;
                    JSONObject pointObject = pointsArray.getJSONObject(i);
                    // X and Y are required on every point; a point without them throws and ends
                    // the loop.
                    mainPoint = new PointF(
                            (float) pointObject.getDouble("X"),
                            (float) pointObject.getDouble("Y"));

                    if(pointObject.has("ControlsPoints")){
                        JSONArray controlsPointsArray = pointObject.getJSONArray("ControlsPoints");

                        // A single control point fills only the first slot and leaves the second
                        // null; entries past the second are ignored.
                        if(controlsPointsArray.length()>=1){
                            JSONObject control1Object = controlsPointsArray.getJSONObject(0);
                            if(control1Object != null)
                                fisrtControlPoint = new PointF(
                                        (float) control1Object.getDouble("X"),
                                        (float) control1Object.getDouble("Y"));
                        }
                        if(controlsPointsArray.length()>=2){
                            JSONObject control2Object = controlsPointsArray.getJSONObject(1);
                            if(control2Object != null)
                                secondControlPoint = new PointF(
                                        (float) control2Object.getDouble("X"),
                                        (float) control2Object.getDouble("Y"));
                        }



                    }
                    CurvePoint curvePoint = new CurvePoint(mainPoint, fisrtControlPoint, secondControlPoint);
                    // Appended to the existing list, so a second fill call adds the points again
                    // after the first set.
                    pointsList.add(curvePoint);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ZoneShape getZoneShapeFromName(String json) {

        ZoneShape zoneShape;

        // Names are lowercase and case-sensitive: "oval" gives OVAL, while "Oval" or any unknown
        // name gives RECTANGLE.
        if(TextUtils.equals("oval", json)){
            zoneShape = ZoneShape.OVAL;
        } else if(TextUtils.equals("custom", json)){
            zoneShape = ZoneShape.CUSTOM;
        } else {
            zoneShape = ZoneShape.RECTANGLE;
        }
        return zoneShape;
    }

    public enum ZoneShape {
        RECTANGLE, OVAL, CUSTOM
    }
}
