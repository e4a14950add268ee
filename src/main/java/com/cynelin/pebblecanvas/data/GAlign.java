/*
 * Pairs a description with an integer key; toString returns the description.
 */
package com.cynelin.pebblecanvas.data;

public class GAlign {

    public String desc;
    public int key;

    @Override
    public String toString() {
        return desc;
    }
}
