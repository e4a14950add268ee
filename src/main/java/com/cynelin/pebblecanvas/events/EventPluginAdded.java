package com.cynelin.pebblecanvas.events;

/**
 * Sent when a plugin has been added
 */
public class EventPluginAdded {

}
