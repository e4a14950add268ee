package com.cynelin.pebblecanvas.events;

import com.cynelin.pebblecanvas.parse.ParseScreen;

/**
 * Sent when the store's list of screens needs to be refreshed
 */
public class EventRefreshStore {

    /**
     * Left null by the upload path in Backend, which only asks for a reload.
     */
    public ParseScreen screen_to_delete = null;
}
