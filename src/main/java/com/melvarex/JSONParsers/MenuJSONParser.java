/*
 * Builds the application menu from the "menus" array into GenericMagDataHolder.menuEntries,
 * decoding each "openMode" string into a type flag plus a target, and records the default menu
 * targets in AppParameters. Entries are appended to the existing list rather than replacing it,
 * with duplicates skipped as judged by contains. Kiosk entries are gathered separately and
 * inserted at the front in their original order.
 */
package com.melvarex.JSONParsers;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuJSONParser {
	
	/**
	 * Permet de remplir le tableau qui contient les éléments du menu de l'application
	 * @param jsonObject JSON contenant les informations sur les menus
	 */
	public static void parseJson(JSONObject jsonObject) {
		
		try {
            // Holds kiosk entries until the loop ends so they can be inserted ahead of all other
            // entries.
            ArrayList<MenuEntry> privateUserMenuList = new ArrayList<MenuEntry>();

			GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
			JSONArray providedJson = jsonObject.getJSONArray("menus");
			
			for (int i = 0; i < providedJson.length(); i++) {
				MenuEntry menuEntry = new MenuEntry();
				JSONObject menuJSONObject = providedJson.getJSONObject(i);
				
				menuEntry.entryName = menuJSONObject.getString("name");
				
				menuEntry.entryAction = menuJSONObject.getString("openMode");
				
				// Only the value 1 marks the entry as the "à la une" menu; missing or other values
				// give false.
				if (menuJSONObject.has("setALaUne")) {
					menuEntry.isALaUneMenu = menuJSONObject.getInt("setALaUne") == 1 ? true : false;
				} else menuEntry.isALaUneMenu = false;
				
				if (menuJSONObject.has("url"))
					menuEntry.urlToOpen = menuJSONObject.getString("url");
	
				// For "openCategoryById:42" the action becomes "42" and isACategory is set. Only
				// the part between the first and a second colon is kept, and the checks run in
				// sequence on the current value, so each later check tests the already trimmed
				// target.
				if (menuEntry.entryAction.contains("openCategoryById")) {
					menuEntry.entryAction = menuEntry.entryAction.split(":")[1]; 
					menuEntry.isACategory = true;
				}
				
				if (menuEntry.entryAction.contains("openKioskById")) {
					menuEntry.entryAction = menuEntry.entryAction.split(":")[1]; 
					menuEntry.isAKiosque = true;
				}
				
				if (menuEntry.entryAction.contains("openWebViewInside")) {
					menuEntry.entryAction = menuEntry.entryAction.split(":")[1]; 
					menuEntry.isAWebInside = true;
				}
				
				if (menuEntry.entryAction.contains("openWebViewOutside")) {
					menuEntry.entryAction = menuEntry.entryAction.split(":")[1]; 
					menuEntry.isAWebOutside = true;
				}

				if (menuJSONObject.has("icon"))
					menuEntry.setEntryIconName(menuJSONObject.getString("icon"));

                // Kiosk entries are checked against both the pending list and the existing menu so
                // a repeated parse does not add them twice.
                if (menuEntry.isAKiosque) {
                    if (!privateUserMenuList.contains(menuEntry) && !genericMagDataHolder.menuEntries.contains(menuEntry))
                        privateUserMenuList.add(menuEntry);
                }   else if (!genericMagDataHolder.menuEntries.contains(menuEntry))
                    genericMagDataHolder.menuEntries.add(menuEntry);
			}

            //Les items de menu relatifs à des librairies privées sont placés en premier
            genericMagDataHolder.menuEntries.addAll(0, privateUserMenuList);

            // A value such as "openKioskById:7" stores "7"; a value without a colon is stored as
            // is.
            if (jsonObject.has("defaultMenuOnKiosqueConnection")) {
                String defaultMenuOnKiosqueConnection = jsonObject.getString("defaultMenuOnKiosqueConnection");

                if (defaultMenuOnKiosqueConnection.contains(":"))
                    AppParameters.DEFAULT_MENU_ON_KIOSQUE_CONNECTION = defaultMenuOnKiosqueConnection.split(":")[1];
                else AppParameters.DEFAULT_MENU_ON_KIOSQUE_CONNECTION = defaultMenuOnKiosqueConnection;

            }

            // Handled like the kiosk default above, e.g. "openCategoryById:3" stores "3".
            if (jsonObject.has("defaultMenuItem")) {
                String defaultMenuItem = jsonObject.getString("defaultMenuItem");

                if (defaultMenuItem.contains(":"))
                    AppParameters.DEFAULT_MENU_ON_STARTUP = defaultMenuItem.split(":")[1];
                else AppParameters.DEFAULT_MENU_ON_STARTUP = defaultMenuItem;

            }

			
		} catch ( JSONException e) {
			// A JSONException here, e.g. an entry without "name" or "openMode", stops the loop
			// before the kiosk entries are inserted, so menuEntries keeps only the non-kiosk
			// entries added so far.
			e.printStackTrace();
		}
	}
}
