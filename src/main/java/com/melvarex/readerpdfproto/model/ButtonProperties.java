/*
 * Describes a button enrichment: its push or switch type, the names of its on and off images, a
 * rotation angle and an ordered list of actions read from a JSON array. fillObjectFromJSON reads
 * each key only if present, builds one ButtonAction per array element and lets each action parse
 * its own object. A JSONException stops parsing at that point and keeps the fields already set.
 */
package com.melvarex.readerpdfproto.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonProperties implements SpecificProperties {


    public ButtonType buttonType;
    public float angle;
    public String imageOnName;
    public String imageOffName;
    public List<ButtonAction> buttonActionsList;

    @Override
    public void fillObjectFromJSON(JSONObject buttonJSONObject) {

        try {

            if (buttonJSONObject.has("Type")){
                // Only the exact text "Push" gives PUSH; any other value, including "push", gives
                // SWITCH.
                buttonType = getButtonTypeFromJson(buttonJSONObject.getString("Type"));
            }
            if (buttonJSONObject.has("ImageOff")){
                this.imageOffName = buttonJSONObject.getString("ImageOff");
            }
            if (buttonJSONObject.has("ImageOn")){
                this.imageOnName = buttonJSONObject.getString("ImageOn");
            }
            if (buttonJSONObject.has("Angle")){
                this.angle = (float) buttonJSONObject.getDouble("Angle");

                // Negative angles are clamped to 0, so -45 becomes 0; there is no upper bound, so
                // 720 is kept.
                if(this.angle < 0){
                    this.angle = 0;
                }

            }
            if (buttonJSONObject.has("Actions")){
                JSONArray buttonActionsJSONArray = buttonJSONObject.getJSONArray("Actions");
                // A fresh list replaces any earlier one on each call; without an Actions key the
                // list stays null, and an empty array gives an empty list.
                this.buttonActionsList = new ArrayList<>();
                for (int i=0; i<buttonActionsJSONArray.length(); i++){
                    ButtonAction buttonAction = new ButtonAction();
                    // A non-object element throws here and ends the loop, leaving the actions
                    // parsed so far in the list. Errors inside one action are caught by that
                    // action, so the loop goes on to the next element.
                    JSONObject buttonActionJSONObject = buttonActionsJSONArray.getJSONObject(i);
                    buttonAction.fillObjectFromJSON(buttonActionJSONObject);
                    buttonActionsList.add(buttonAction);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private ButtonType getButtonTypeFromJson(String json) {
        ButtonType buttonType;
        if(TextUtils.equals("Push", json)){
            buttonType = ButtonType.PUSH;
        } else  {
            buttonType = ButtonType.SWITCH;
        }
        return buttonType;
    }

    /**
     * One step a button performs: which action, plus the page, URL or slaveId target that the
     * action uses. Fields whose keys are absent keep their defaults.
     */
    public static class ButtonAction {
        public Action buttonAction;
        public int destinationPageNumber;
        public String destinationURL;
        public String slaveId;

        public void fillObjectFromJSON(JSONObject buttonActionJSONObject) {
            try {

                if (buttonActionJSONObject.has("Type")){
                    buttonAction = getButtonActionFromJson(buttonActionJSONObject.getString("Type"));
                }
                // Without a Page key the field keeps 0, the same value that "Page": 1 produces.
                if (buttonActionJSONObject.has("Page")){
                    // JSON pages are 1-based, stored 0-based
                    destinationPageNumber = buttonActionJSONObject.getInt("Page")-1;
                }
                if (buttonActionJSONObject.has("Url")){
                    destinationURL = buttonActionJSONObject.getString("Url");
                }
                if (buttonActionJSONObject.has("SlaveId")){
                    this.slaveId = buttonActionJSONObject.getString("SlaveId");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * "Activation", "GoToPage" and "URL" map exactly; every other text, even an empty or
         * misspelled one, falls through to OPEN_EMAIL.
         */
        private Action getButtonActionFromJson(String json) {
            Action buttonAction;
            if(TextUtils.equals("Activation", json)){
                buttonAction = Action.ACTIVATION;
            } else if(TextUtils.equals("GoToPage", json)){
                buttonAction = Action.GO_TO_PAGE;
            } else if(TextUtils.equals("URL", json)){
                buttonAction = Action.OPEN_URL;
            } else {
                buttonAction = Action.OPEN_EMAIL;
            }
            return buttonAction;
        }
    }

    public enum Action {
        ACTIVATION, GO_TO_PAGE, OPEN_URL, OPEN_EMAIL
    }


    public enum ButtonType {
        PUSH, SWITCH
    }
}
