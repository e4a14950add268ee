package com.cynelin.pebblecanvas.events;

/**
 * Sent when a toast notification should be shown
 */
public class EventToast {
	public boolean consumed = false;
	/**
	 * Message for the toast; consumed lets the first receiver claim it.
	 */
	public String text;
}
