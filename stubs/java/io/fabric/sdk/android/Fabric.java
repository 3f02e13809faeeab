// Stand-in for the Fabric SDK's Fabric entry point. No network: the kits it is started with do nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static Fabric singleton;

	private Fabric() {
	}

	/**
	 * Ignores the context and the kits and only keeps one instance, unlike Fabric, which also
	 * initializes every kit it is given.
	 */
	public static Fabric with(Context context, Kit... kits) {
		if (singleton == null) singleton = new Fabric();
		return singleton;
	}
}
