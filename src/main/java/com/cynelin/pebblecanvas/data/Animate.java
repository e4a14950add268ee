/*
 * Holds one numbered animation option; toString returns its label for display.
 */
package com.cynelin.pebblecanvas.data;

@SuppressWarnings("UnusedDeclaration")
public class Animate {
    public int key;
    public String desc;

    @Override
    public String toString() {
        return desc;
    }
}
