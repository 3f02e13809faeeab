/*
 * Looks up a field of the nested R class by reflection and returns its int value.
 */
package com.melvarex.fcad;

import android.util.Log;

/**
 * Finds the host application's resources by name, so this module does not depend on its R class.
 */
public class ResourcesManager {

	/**
	 * @param packageName the package of the application's R class
	 * @param type the resource type, e.g. "layout" or "id"
	 * @param name the resource name
	 * @return the resource id, or 0 if there is none
	 */
	public static int getResourseIdByName(String packageName, String type, String name) {
		try {
			// Package a.b, type layout and name main read field main of class a.b.R$layout.
			// getInt(null) works because the field is static; any failure is logged and gives 0.
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			Log.e("ResourcesManager", "No resource " + type + "/" + name + " in " + packageName, e);
			return 0;
		}
	}
}
