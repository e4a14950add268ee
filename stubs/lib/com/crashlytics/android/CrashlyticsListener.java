package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-report SDK's listener interface (1.x API).
 */
public interface CrashlyticsListener {
	void crashlyticsDidDetectCrashDuringPreviousExecution();
}
