package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report SDK (static 1.x API). Nothing is sent anywhere: each
 * key set and each logged exception is recorded to the log.
 */
public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "start " + context.getPackageName());
	}

	public static void setString(String key, String value) {
		Log.i(TAG, "key " + key + " = " + value);
	}

	public static void setLong(String key, long value) {
		Log.i(TAG, "key " + key + " = " + value);
	}

	public static void setInt(String key, int value) {
		Log.i(TAG, "key " + key + " = " + value);
	}

	public static void setBool(String key, boolean value) {
		Log.i(TAG, "key " + key + " = " + value);
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, "logged exception", throwable);
	}
}
