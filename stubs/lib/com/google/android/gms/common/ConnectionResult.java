package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the outcome of connecting a client. Only a
 * failure the user can fix (location turned off) has a resolution.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int RESOLUTION_REQUIRED = 6;

	private final int statusCode;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean hasResolution() {
		return statusCode == RESOLUTION_REQUIRED;
	}
}
