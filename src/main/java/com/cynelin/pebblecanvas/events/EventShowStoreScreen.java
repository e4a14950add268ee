package com.cynelin.pebblecanvas.events;

import com.cynelin.pebblecanvas.parse.ParseScreen;

/**
 * Sent when a Store screen should be shown
 */
public class EventShowStoreScreen {
	public boolean consumed = false;
	/**
	 * Filled from the backend by Backend.load_screen_from_id_and_display before posting.
	 */
	public ParseScreen screen_to_show = null;
}
