package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services' LocationClient, handing on to android.location.LocationManager.
 * connect() reports on the main thread, as the real client does: onConnected when a location
 * provider is enabled, otherwise onConnectionFailed with a resolution (turn location on).
 * getLastLocation() gives the newest last known location of the enabled providers.
 */
public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager manager;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (manager.getProviders(true).isEmpty()) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.RESOLUTION_REQUIRED));
				} else {
					callbacks.onConnected(null);
				}
			}
		});
	}

	/** Drops a connect not yet reported; like the real client, this does not call onDisconnected. */
	public void disconnect() {
		handler.removeCallbacksAndMessages(null);
	}

	public Location getLastLocation() {
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
