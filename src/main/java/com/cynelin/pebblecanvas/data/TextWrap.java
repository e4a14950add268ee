/*
 * Pairs a wrap key with the text that toString shows.
 */
package com.cynelin.pebblecanvas.data;

public class TextWrap
{
	public int key;
	public String desc;
	
	public TextWrap()
	{}
	
	public String toString()
	{
		return this.desc;
	}	
}
