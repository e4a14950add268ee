/*
 * Static wrapper around a single Google Analytics tracker that sends app-view, event and timing
 * hits; init has to run before any send, since every send method uses the stored tracker.
 */
package com.cynelin.pebblecanvas.util;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cynelin.pebblecanvas.App;

public class Analytics
{
	private static Tracker tracker;

	public static final long NONE = -1;

	public static void init()
	{
		tracker = GoogleAnalytics.getInstance(App.appContext).getTracker("UA-XXXXXXXX-X");
	}

	/**
	 * Builds an app-view hit with the '&cd' field set to the given screen name and sends it at
	 * once.
	 */
	public static void screen_view(String screen)
	{
		MapBuilder map = MapBuilder.createAppView();
		map.set("&cd", screen);
		tracker.send(map.build());
	}

	public static void event(String category, String action, String label,
							 Long value)
	{
		MapBuilder map = MapBuilder.createEvent(category, action, label,
				value);
		tracker.send(map.build());
	}

	public static void timing(String category, long intervalInMilliseconds,
							  String name, String label)
	{
		MapBuilder map = MapBuilder.createTiming(category,
				intervalInMilliseconds, name, label);
		tracker.send(map.build());
	}

}
