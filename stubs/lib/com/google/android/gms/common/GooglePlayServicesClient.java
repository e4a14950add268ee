package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' GooglePlayServicesClient: the callbacks a client such as
 * LocationClient reports its connection through.
 */
public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
