package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 Tracker: a hit is not sent anywhere; it is logged with the
 * tracking id ("&tid") it would go to.
 */
public class Tracker {
	private static final String TAG = "Analytics";

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, "send &tid=" + trackingId + " " + params);
	}
}
