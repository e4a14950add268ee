package com.cynelin.pebblecanvas.util;

import com.cynelin.pebblecanvas.data.LayerText;

import java.util.ArrayList;

/**
 * A format mask string with its description. Interface lets a source list masks and resolve
 * placeholder values.
 */
public class FormatMask {
	public String mask;
	public String desc;
	
	public interface Interface {
		
		/**
		 * Get the format masks available for a text layer
		 */
		public ArrayList<FormatMask> getFormatMasks(LayerText layerText);
		
		/**
		 * Get the value string for a text layer and placeholder
		 */
		public String getValueString(LayerText layerText, String placeholder_text);
	}
}
