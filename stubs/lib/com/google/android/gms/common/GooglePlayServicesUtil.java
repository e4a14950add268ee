package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil. Location comes from the platform's
 * LocationManager here, so the "service" is available when the device has one.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		if (context.getSystemService(Context.LOCATION_SERVICE) == null) {
			return ConnectionResult.SERVICE_MISSING;
		}
		return ConnectionResult.SUCCESS;
	}
}
