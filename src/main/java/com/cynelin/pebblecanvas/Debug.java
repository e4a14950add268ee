package com.cynelin.pebblecanvas;

/**
 * Developer switches.
 */
public class Debug {
	/**
	 * Adds the font metrics tab to the editor.
	 */
	public static boolean font_debug = false;
}
