// Stand-in for the Fabric SDK's Fabric entry point. No network: it keeps the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

	private static Fabric singleton;

	/** The kits started, in order. */
	public final List<Kit> kits = new ArrayList<Kit>();

	private Fabric() {
	}

	/** Starts the given kits; later calls add to the same instance. */
	public static Fabric with(Context context, Kit... kits) {
		if (singleton == null) singleton = new Fabric();
		singleton.kits.addAll(Arrays.asList(kits));
		return singleton;
	}
}
