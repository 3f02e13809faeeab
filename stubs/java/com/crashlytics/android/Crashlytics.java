// Stand-in for the Crashlytics crash-reporting kit. No network: the keys set are kept in a field a test can read.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {

	/** Keys set with setString, to be attached to crash reports. */
	public static final Map<String, String> strings = new HashMap<String, String>();

	public static void setString(String key, String value) {
		strings.put(key, value);
	}
}
