package com.cynelin.pebblecanvas.events;

/**
 * sent when a dialogue should be shown
 * consumed is set once a receiver has handled the event
 */
public class EventShowDialogue {

	public boolean consumed = false;
	public static final int DIALOGUE_INSTALL = 1;

	/**
	 * Holds one of the DIALOGUE_ constants, such as DIALOGUE_INSTALL.
	 */
	public int dialogue_type;
}
