package com.cynelin.pebblecanvas.events;

/**
 * Sent when an external image should be loaded
 * picturePath - the path of the image
 */
public class EventLoadExternalImage {
	/**
	 * File path of the image to load, as the sender supplies it.
	 */
	public String picturePath;
}
