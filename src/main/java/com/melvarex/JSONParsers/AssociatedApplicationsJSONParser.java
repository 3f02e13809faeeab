/*
 * Rebuilds the shared list of associated applications in the GenericMagDataHolder singleton from
 * the "applications" array of a JSON document.
 */
package com.melvarex.JSONParsers;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AssociatedApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociatedApplicationsJSONParser {
	
    public static void parseJson(JSONObject jsonObjet) {
    	GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    	try {
    		// If the array is missing the exception is thrown here, before the clear, so the old
    		// list is kept.
    		JSONArray providedJson = jsonObjet.getJSONArray("applications");
    		
    		if (!genericMagDataHolder.associatedApplicationsList.isEmpty())	
    			genericMagDataHolder.associatedApplicationsList.clear();
    		
    		// Each entry must carry all five keys; a missing one throws and ends the loop, keeping
    		// the entries already added and dropping the rest.
    		for (int i = 0; i < providedJson.length(); i++) {
                JSONObject applicationEntry = providedJson.getJSONObject(i);
                
                AssociatedApplication app = new AssociatedApplication();
                app.label = applicationEntry.getString("label");
                app.description = applicationEntry.getString("description");
                app.iconURL = applicationEntry.getString("iconUrl");
                app.linkInStore = applicationEntry.getString("applicationLinkInStore");
                app.packageName = applicationEntry.getString("packageName");
                
                genericMagDataHolder.associatedApplicationsList.add(app);
            }
    	} catch (JSONException e) {
    		e.printStackTrace(); 
    	}

    	
    }
}
