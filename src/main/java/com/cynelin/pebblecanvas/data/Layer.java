/*
 * Base for layers that hold a name, size, position and background colour; subclasses supply their
 * definition string for a Screen and their own copy. migrateColours rewrites an old 0, 1 or 2
 * colour code into the value that Colours gives for the matching colour name.
 */
package com.cynelin.pebblecanvas.data;

import com.cynelin.pebblecanvas.App;

public abstract class Layer implements Cloneable {

	private static final String log_tag = Layer.class.getSimpleName();

	final public static int GColorClear_OLD = 0;
	final public static int GColorBlack_OLD = 1;
	final public static int GColorWhite_OLD = 2;

	public String name;
	public int height;
	public int width;
	public int pos_x;
	public int pos_y;

	public int background_colour;

	abstract public String getDefString(Screen s);

	public abstract Layer copy();

	public void migrateColours() {
		this.background_colour = migrateColour(this.background_colour);
	}
	
	public static int migrateColour(int old) {
		Colours colours = Colours.getInstance();
		// Any code other than 0, 1 or 2 yields 1; for example, old = 5 returns 1.
		int result = 1;
		if (old == GColorClear_OLD) {
			result = colours.getColour("GColorClear").intValue;
		} else if (old == GColorBlack_OLD) {
			result = colours.getColour("Black").intValue;
		} else if (old == GColorWhite_OLD) {
			result = colours.getColour("White").intValue;
		}
		App.log(log_tag, "colour migration from " + old + " to " + result);
		return result;
	}
	
	@Override
	public int hashCode() {
	    // Mixes background_colour, height, pos_x, pos_y and width in that order; name is left out,
	    // so layers that differ only by name hash the same.
	    int result = 1;
	    result = 31 * result + background_colour;
	    result = 31 * result + height;
	    result = 31 * result + pos_x;
	    result = 31 * result + pos_y;
	    result = 31 * result + width;
	    return result;
	}

}
