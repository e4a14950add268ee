/*
 * Builds the background's definition string for a screen and makes shallow copies of the layer.
 */
package com.cynelin.pebblecanvas.data;

import com.cynelin.pebblecanvas.App;

public class LayerBackground extends Layer {
	private static final String TAG = LayerBackground.class.getSimpleName();
	
	public String getDefString(Screen screen) {
		int num_active_defs = 0;
		// Only LayerText entries with active set are counted, and other layer kinds are skipped.
		for (Layer l : screen.defs) {
			if ( l instanceof LayerText ) {
				LayerText lt = (LayerText)l;
				if ( lt.active ) {
					num_active_defs++;
				}
			}
		}

		final Colours.Details backgroundColour = Colours.getInstance().fromInt(background_colour);
		int bgColourToSend;
		// An unknown colour is logged and sent as 1.
		if ( backgroundColour == null ) {
			App.log(TAG, "backgroundColour is null for " + background_colour + "!!");
			bgColourToSend = 1;
		} else {
			bgColourToSend = backgroundColour.byteValue;
		}
		
		// Two active text layers and colour byte 5 give "1,2,0,5".
		return "1,"+num_active_defs+","+0+","+bgColourToSend;
	}
	
	public Layer copy() {
		Layer l = null;
		try {
			l = (Layer)this.clone();
		} catch (CloneNotSupportedException e) {
			App.exception(TAG, e);
		}
		return l;
	}
}
