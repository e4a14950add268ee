package com.cynelin.pebblecanvas.events;

/**
 * Sent when an edit has been made
 */
public class EventEditMade{}
