/*
 * Routes every event through one static Otto Bus and makes delivery happen on the main thread. A
 * post from the main thread reaches subscribers at once, while a post from any other thread is
 * queued on App.ui_handler. Listeners are registered and unregistered on the same shared bus.
 */
package com.cynelin.pebblecanvas.events;

import android.os.Looper;

import com.cynelin.pebblecanvas.App;
import com.squareup.otto.Bus;

/**
 * PebbleBus is a wrapper class for an otto Bus that handles posting to UI thread correctly
 *
 */
public class PebbleBus {

	private static final String logTag = PebbleBus.class.getSimpleName();
	private static final Bus bus = new Bus();

	public static void post(final Object event) {
		// The current thread counts as the UI thread only if it is the thread that owns the main
		// Looper.
		boolean actual_ui = Looper.getMainLooper().getThread() == Thread.currentThread();
		App.log(logTag, "post actual_ui = " + actual_ui + " event = " +
				event.getClass().getSimpleName());
		if (actual_ui) {
			bus.post(event);
		} else {
			Runnable ui = new Runnable() {
				@Override
				public void run() {
					bus.post(event);
				}
			};
			// Delivery is deferred, so post returns before any subscriber has run when called off
			// the main thread.
			App.ui_handler.post(ui);
		}
	}

	public static void register(Object listener) {
		bus.register(listener);
	}

	public static void unregister(Object listener) {
		bus.unregister(listener);
	}
}
