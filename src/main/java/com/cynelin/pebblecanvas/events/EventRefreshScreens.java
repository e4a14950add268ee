package com.cynelin.pebblecanvas.events;

/**
 * Sent when the list of screens needs to be refreshed
 */
public class EventRefreshScreens {
}
