// Stand-in for Google Play services' ProviderInstaller. It succeeds, as on a device with current Play services:
// the platform's own security provider is kept.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {

	/** Makes sure the security provider is up to date; here it always is. */
	public static void installIfNeeded(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
	}
}
