/*
 * Tracks the version and type of the watch-side program reported by the watch, asks the user to
 * install a newer one, and performs that install. The install copies a bundled .pbw asset into the
 * app's external files dir and opens it with a view intent. check_watchface_version posts an
 * install dialogue event at most once per ten minutes after the last prompt or publish.
 * show_install_dialog and publish_watchface restart that timer.
 */
package com.cynelin.pebblecanvas;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.format.Time;

import com.cynelin.pebblecanvas.events.EventShowDialogue;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.ui.DialogPublishWatchface;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WatchApp {

	private static final String ANALYTICS_CAT = "watchapp";
	private static final String watch_app_log_tag = WatchApp.class.getSimpleName();

	private long bugged_about_watchapp_secs = 0;
	private Time time = new Time();

	public WatchApp() {
		App.assert_thread(watch_app_log_tag, false, "WatchApp()");
		App.log(watch_app_log_tag, "delete previous watchface if present");
		// Removes any .pbw left from an earlier publish.
		File f = get_file_handle();
		f.delete();
		App.log(watch_app_log_tag, "current installed watchface version: " + Settings.current_watchapp_version);
	}

	public void received_watchface_version(String new_version_string) {
		// The sign encodes the install type: "-3.2" gives version 3.2 with installed_type_app
		// true. Settings are saved only when either value changes. Non-numeric input makes
		// Float.valueOf throw.
		float new_version_float = Float.valueOf(new_version_string);
		boolean new_version_app = false;
		if (new_version_float < 0) {
			new_version_app = true;
			new_version_float = -new_version_float;
		}
		boolean save_settings = false;
		if (new_version_float != Settings.current_watchapp_version) {
			App.log(watch_app_log_tag, "received_watchface_version: version different... ("+new_version_float+")");
			Settings.current_watchapp_version = new_version_float;
			save_settings = true;
		}
		if (new_version_app != Settings.installed_type_app) {
			App.log(watch_app_log_tag, "received_watchface_version: installed type different... ("+new_version_app+")");
			Settings.installed_type_app = new_version_app;
			save_settings = true;
		}
		if (save_settings) {
			Settings.save_settings();
		}
	}

	public void check_watchface_version() {
		// Rate limit the nagging
		long time_secs = get_now();
		// bugged_about_watchapp_secs starts at 0, so the first check prompts whenever the stored
		// version is below 3.2; after that it waits 600 seconds.
		if ((time_secs - bugged_about_watchapp_secs > (60*10)) && (Settings.current_watchapp_version < 3.2f)) {
			App.log(watch_app_log_tag, ".. needs updating");
			EventShowDialogue event = new EventShowDialogue();
			event.dialogue_type = EventShowDialogue.DIALOGUE_INSTALL;
			PebbleBus.post(event);
		}
	}

	public void show_install_dialog(FragmentManager fm) {
		DialogPublishWatchface dialog = new DialogPublishWatchface();
		dialog.show(fm, "tag");
		bugged_about_watchapp_secs = get_now();
	}

	// Copy the bundled watchface from the android assets and hand it to the Pebble app to install
	public void publish_watchface(final Activity activity, boolean app) {
		App.log(watch_app_log_tag, "publish_watchface() app = " + app);
		InputStream input = null;
		OutputStream output = null;
		try {
			String asset_filename;
			if (app) {
				Analytics.event(ANALYTICS_CAT, "public_pbw_app", null, 3L);
				asset_filename = "pebblecanvas_app.pbw";
			} else {
				Analytics.event(ANALYTICS_CAT, "publish_pbw_face", null, 3L);
				asset_filename = "pebblecanvas_face.pbw";
			}
			input = App.appContext.getAssets().open(asset_filename);
			final File dest = get_file_handle();
			// Deleted first so the copy replaces any old file.
			dest.delete();
			output = new FileOutputStream(dest);
			App.log(watch_app_log_tag, "storing pbw: " + dest);
			byte[] buffer = new byte[2056];
			int length;
			// Copies chunk by chunk until read reports no more bytes.
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(dest), "application/pbw");
			App.log(watch_app_log_tag, "launch pebble to load pbw");
			final Runnable install = new Runnable() {
				@Override
				public void run() {
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// App not installed
						Status.update_status(R.string.pebble_app_not_installed);
					}
				}
			};
			// The intent is started from the UI handler; if nothing can open it, a status message
			// tells the user the Pebble app is missing.
			App.ui_handler.post(install);
			bugged_about_watchapp_secs = get_now();
		} catch (IOException e) {
			App.exception(watch_app_log_tag, e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					App.exception(watch_app_log_tag, e);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					App.exception(watch_app_log_tag, e);
				}
			}
		}
	}


	private long get_now() {
		time.setToNow();
		// Whole seconds since the epoch, which is the unit the rate limit compares.
		return time.toMillis(true) / 1000;
	}

	private static File get_file_handle() {
		return new File(App.appContext.getExternalFilesDir(null), "pebblecanvas.pbw");
	}
}
