/*
 * Spreads a content response over the menu entries held by GenericMagDataHolder: each object in
 * "menus" is looked up by its id, and its "contents" replace that entry's issues as Issue objects
 * tagged with the id. An optional "subscriptions" array then replaces the shared subscription
 * list. Ids for which getMenuEntryByAction returns null are skipped, so content only lands on
 * entries that already exist.
 */
package com.melvarex.JSONParsers;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StoreSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentJSONParser {
	
    public static void parseJson(JSONObject jsonObjet) {
    	
    	GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    	
    	try {
    		
    		JSONArray providedJson = jsonObjet.getJSONArray("menus");
    		
    		for (int i = 0; i < providedJson.length(); i++) {
                JSONObject categoryEntry = providedJson.getJSONObject(i);
                
                String categoryId = categoryEntry.getString("id");
                
                // The category id is used as the lookup key against entry actions.
                MenuEntry entry = genericMagDataHolder.getMenuEntryByAction(categoryId);
                if (entry != null) {
                	// Without "contents" the entry keeps its previous issues.
                	if (categoryEntry.has("contents")) {
                		 JSONArray contentsOfCategoryArray =  categoryEntry.getJSONArray("contents");
                		 
                		 if (!entry.getIssuesArrayList().isEmpty())
                			 entry.getIssuesArrayList().clear();
                		 
                		 for (int t = 0; t < contentsOfCategoryArray.length(); t++) {
                			 // This inner try lets one malformed issue be skipped while the rest
                			 // of the category is still loaded.
                			 try {
                				 JSONObject issueEntry =  contentsOfCategoryArray.getJSONObject(t);
                				 
                				 Issue issue = new Issue();
                				 issue.fillObjectFromJSON(issueEntry);
                				 // Set after filling so the issue is tagged with the category it
                				 // was listed under.
                				 issue.setAssociatedRubriqueId(categoryId);
                      			 
                				 entry.getIssuesArrayList().add(issue);
                			 
                			 } catch (JSONException e) {
                				 e.printStackTrace(); 
                			 }
                		 }
                	}
                }
            }
    		
    		// A JSONException in the menus loop, such as a missing "id", jumps past this block,
    		// leaving subscriptions unchanged.
    		if (jsonObjet.has("subscriptions")) {
    			JSONArray subscriptionsFromFetchJSON = jsonObjet.getJSONArray("subscriptions");
    			
    			if (!genericMagDataHolder.subscriptionsList.isEmpty())
    				genericMagDataHolder.subscriptionsList.clear();
    			
    			// A failure partway through leaves the list cleared and only partly refilled.
    			for (int v = 0; v < subscriptionsFromFetchJSON.length(); v++) {
    				StoreSubscription storeSubscription = new StoreSubscription();
    				storeSubscription.fillObjectFromJSON(subscriptionsFromFetchJSON.getJSONObject(v));
    				
    				genericMagDataHolder.subscriptionsList.add(storeSubscription);
    			}
    		}
    	} catch (JSONException e) {
    		e.printStackTrace(); 
    	}
    }
}
