package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 MapBuilder: builds the hit's parameter map under the
 * Measurement Protocol names ("&t" hit type, "&ec" event category, ...). A null value leaves the
 * field out of the hit.
 */
public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event")
				.set("&ec", category)
				.set("&ea", action)
				.set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("&t", "timing")
				.set("&utc", category)
				.set("&utt", intervalInMilliseconds == null ? null : intervalInMilliseconds.toString())
				.set("&utv", name)
				.set("&utl", label);
	}

	public MapBuilder set(String paramName, String paramValue) {
		if (paramValue != null) {
			map.put(paramName, paramValue);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
