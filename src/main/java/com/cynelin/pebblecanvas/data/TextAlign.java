/*
 * Pairs an alignment key with the text that toString shows.
 */
package com.cynelin.pebblecanvas.data;

public class TextAlign
{
	public int key;
	public String desc;
	
	public TextAlign()
	{}

	public String toString()
	{
		return this.desc;
	}
}
