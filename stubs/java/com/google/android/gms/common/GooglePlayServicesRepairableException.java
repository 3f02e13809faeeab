// Stand-in for Google Play services' GooglePlayServicesRepairableException.
package com.google.android.gms.common;

/** Google Play services are present but need an update or enabling. */
public class GooglePlayServicesRepairableException extends Exception {
	public GooglePlayServicesRepairableException(String message) {
		super(message);
	}
}
