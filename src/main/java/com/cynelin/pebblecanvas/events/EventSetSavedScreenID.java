package com.cynelin.pebblecanvas.events;

/**
 * Carries the new ID of a saved screen
 */
public class EventSetSavedScreenID {

    /**
     * The ID the saved screen is known by from now on.
     */
    public long new_id;
}
