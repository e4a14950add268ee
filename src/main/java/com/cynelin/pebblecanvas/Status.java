package com.cynelin.pebblecanvas;

import com.cynelin.pebblecanvas.events.EventToast;
import com.cynelin.pebblecanvas.events.PebbleBus;

/**
 * Handler for application status.
 *
 */
public class Status {
    private static final String STATUS_LOG_TAG = Status.class.getSimpleName();
    
    /**
     * Update the application status.
     * @param id string resource id of the status text
     */
    public static void update_status(int id) {
    	// Resolved through the application context, so this works without an activity.
    	update_status(App.appContext.getString(id));
    }
    
    public static void update_status(String status) {
        App.log(STATUS_LOG_TAG, "status update: " + status);
        EventToast event = new EventToast();
        event.text = status;
        // The text goes out as an EventToast on the bus; this class does not display it itself.
        PebbleBus.post(event);
    }
}
