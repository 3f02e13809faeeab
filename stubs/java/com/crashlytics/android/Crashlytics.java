// Stand-in for the Crashlytics crash-reporting kit. No network: the keys set go nowhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	public static void setString(String key, String value) {
	}
}
