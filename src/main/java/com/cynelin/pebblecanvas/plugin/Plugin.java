package com.cynelin.pebblecanvas.plugin;

import android.os.Handler;
import android.text.format.Time;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.dynamic.Dynamic;

import java.util.ArrayList;

/**
 * Throttles updates to at most one run every 4 s and merges layers requested in between into one
 * delayed run.
 */
public abstract class Plugin extends Dynamic {

	public String pkg, params_desc, receiver, name, plugin_version;
	public int id_in_pkg, interface_version;

	private Time time = new Time();
	private long last_requested_values_millis;
	/**
	 * Bound to the constructing thread's Looper, so the delayed run happens on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable handlerRunnable = new Runnable() {
		@Override
		public void run() {
			App.log(log_tag, get_unique_id() + " (" + name + ") handlerRunnable");
			// Take the pending masks first so request_update doesn't merge them into themselves
			ArrayList<LayerText> masks = post_masks;
			post_masks = null;
			request_update(masks);
		};
	};
	private ArrayList<LayerText> post_masks = null;

	private final static String log_tag = Plugin.class.getSimpleName();
	private final static String ID_DELIM = ",";

	public abstract void request_update_sub(ArrayList<LayerText> layers_process);

	/**
	 * Gives "pkg,id", for example "a.b,3". get_pkg splits at the first comma, so pkg must contain
	 * none.
	 */
	public static String get_unique_id(String _pkg, int _id_in_pkg) {
		return _pkg + ID_DELIM + _id_in_pkg;
	}

	public String get_unique_id() {
		return get_unique_id(pkg, id_in_pkg);
	}

	public static String get_pkg(String unique_id) {
		int i = unique_id.indexOf(ID_DELIM);
		if (i == -1) {
			App.log(log_tag, "get_pkg: no delim in '" + unique_id + "'");
			return null;
		}
		return unique_id.substring(0, i);
	}

	/** Requests an update of some or all of the layers that depend on this Plugin.
	 * 
	 * This may delay or not execute if there is a recent pending request, so don't rely on immediate execution.
	 */
	public void request_update(ArrayList<LayerText> layers_process) {
		time.setToNow();
		long time_millis = time.toMillis(false);
		// Only a run that executes resets the window, so deferred calls never extend it.
		if (time_millis - last_requested_values_millis < 4000) {
			if (post_masks == null) {
				App.log(log_tag, get_unique_id() + " (" + name + ") too soon to request update... posting");
				// A non-null post_masks marks that a run is already scheduled, so only one post is
				// queued.
				handler.postDelayed(handlerRunnable, 4400); // slightly longer than the 4 s limit above
				post_masks = new ArrayList<LayerText>();
			} else {
				App.log(log_tag, get_unique_id() + " (" + name + ") too soon to request update... adding masks to post");
			}
			if (post_masks == null) App.log(log_tag, "request_update: post_masks null");
			if (layers_process == null) App.log(log_tag, "request_update: layers_process null");
			post_masks.addAll(layers_process);
		} else {
			last_requested_values_millis = time_millis;
			// The scheduled run is dropped because its pending layers are merged into this call.
			// The caller's list is appended to.
			handler.removeCallbacks(handlerRunnable);
			if (post_masks != null) {
				layers_process.addAll(post_masks);
				post_masks = null;
			}
			request_update_sub(layers_process);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
