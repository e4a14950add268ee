/*
 * Runs database, file, share, install and weather jobs off the UI thread, one at a time. Each
 * public entry point packs its inputs and a procedure code into a RunParams and hands it to
 * runBackground. runBackground starts the task at once only when procQueue is empty, and appends
 * it in every case, so the head of the queue is always the task in flight. PebbleAsyncTask does
 * the work in doInBackground. Its onPostExecute then runs on the UI thread: it removes the
 * finished head, starts the next queued task and applies the result, such as a share chooser, a
 * refresh event or App.data_init_callback.
 */
package com.cynelin.pebblecanvas.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.PhoneState;
import com.cynelin.pebblecanvas.dynamic.Tasker;
import com.cynelin.pebblecanvas.dynamic.Weather;
import com.cynelin.pebblecanvas.events.EventRefreshScreens;
import com.cynelin.pebblecanvas.events.EventSetSavedScreenID;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.service.Communicate;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/** Queue and run tasks in background */
public class Background {

	private static final String logTag = Background.class.getSimpleName();
	
	// Procedures
	private static final int LOAD_SCREENS_FROM_DB = 0;
	private static final int SAVE_SCREEN_TO_DB = 1;
	private static final int DELETE_SCREEN_FROM_DB = 2;
	private static final int INSTALL_WATCHFACE = 4;
	private static final int SHARE_SCREEN = 5;
	private static final int LOAD_SCREEN_FROM_FILE = 6;
	private static final int GET_WEATHER = 7;
	private static final int SAVE_TASKER_ITEM_TO_DB = 8;
	private static final int BACKUP_ALL_SCREENS = 9;
	
	/**
	 * Indexed by procedure code and used only for log text. Slot 3 has no matching constant, which
	 * keeps codes 4 to 9 lined up with their names, so any new code needs its name at the same
	 * index.
	 */
	private static final String[] PROC_DESC = new String[] {
		"LOAD_SCREENS_FROM_DB",
		"SAVE_SCREEN_TO_DB",
		"DELETE_SCREEN_FROM_DB",
		"RELOAD_DEFAULT_SCREENS",
		"INSTALL_WATCHFACE",
		"SHARE_SCREEN",
		"LOAD_SCREEN_FROM_FILE",
		"GET_WEATHER",
		"SAVE_TASKER_ITEM_TO_DB",
		"BACKUP_ALL_SCREENS"
	};

	// Queue running bg processes, so they run one after another
	private static Queue<RunParams> procQueue = new LinkedList<RunParams>();

	/**
	 * The PhoneState is built on the caller's thread, not in the background, and is then passed
	 * through to Data.init.
	 */
	public static void load_screens_from_db() {
		RunParams run = new RunParams();
		run.proc = LOAD_SCREENS_FROM_DB;
		run.phone_state_instance = new PhoneState();
		runBackground(run);
	}
	/**
	 * The deep copy is what gets written, so changes made to the screen after this call do not
	 * alter what is saved. The original screen is kept only to receive the id the database
	 * assigns.
	 */
	public static void save_screen_to_db(Screen screen, boolean write_id_to_edit_frag_after_save) {
		RunParams run = new RunParams();
		run.proc = SAVE_SCREEN_TO_DB;
		run.to_save = screen.deep_copy();
		run.to_write_id = screen;
		run.write_id_to_edit_frag_after_save = write_id_to_edit_frag_after_save;
		runBackground(run);
	}
	public static void delete_screen_from_db(Screen s) {
		RunParams run = new RunParams();
		run.proc = DELETE_SCREEN_FROM_DB;
		run.to_delete = s;
		runBackground(run);
	}
	public static void install_watchface(Activity activity, boolean install_app) {
		RunParams run = new RunParams();
		run.proc = INSTALL_WATCHFACE;
		run.activity = activity;
		run.install_app = install_app;
		runBackground(run);
	}
	/**
	 * The analytics event is sent at once on the caller's thread, even though the file is written
	 * later. The copy fixes the content as it was when sharing was asked for.
	 */
	public static void share_screen(Screen screen, Activity activity) {
		Analytics.event("share", "share_pcs", null, null);
		RunParams run = new RunParams();
		run.proc = SHARE_SCREEN;
		run.to_save = screen.deep_copy();
		run.activity = activity;
		runBackground(run);
	}
	public static void load_screen_from_file(Intent intent) {
		RunParams run = new RunParams();
		run.proc = LOAD_SCREEN_FROM_FILE;
		run.intent = intent;
		runBackground(run);
	}
	public static void get_weather() {
		RunParams run = new RunParams();
		run.proc = GET_WEATHER;
		runBackground(run);
	}
	public static void save_tasker_item_to_db(Tasker.TaskerItem ti) {
		RunParams run = new RunParams();
		run.proc = SAVE_TASKER_ITEM_TO_DB;
		run.tasker_item = ti;
		runBackground(run);
	}
	/**
	 * Without loaded data nothing is queued and no chooser appears. The list is copied so screens
	 * added or removed later do not change the backup, but the Screen objects inside are still
	 * shared with Data.screens.
	 */
	public static void backup_all_screens(Activity activity) {
		if (!App.is_data_inited) {
			App.log(logTag, "backup_all_screens: data not inited; abort");
		}
		else {
			RunParams run = new RunParams();
			run.proc = BACKUP_ALL_SCREENS;
			run.screens_to_backup = new ArrayList<Screen>(Data.screens);
			run.activity = activity;
			runBackground(run);
		}
	}

	// Start the task now if nothing is running, otherwise leave it queued
	private static void runBackground(RunParams params) {
		// Run directly if first in queue
		if (procQueue.isEmpty()) {
			// An empty queue means no task is in flight, so this one starts immediately. Otherwise
			// the running task's onPostExecute starts it later.
			App.log(logTag, "init concurrent " + PROC_DESC[params.proc]);
			new PebbleAsyncTask().pebbleExecute(params);
		}
		else
			App.log(logTag, "queue " + PROC_DESC[params.proc]);
		// Added in both branches: a started task stays at the head until its onPostExecute polls
		// it, and that is what makes later calls wait. The queue is not synchronized, and
		// onPostExecute touches it on the UI thread.
		procQueue.add(params);
	}

	// Parameters and results of a background task
	private static class RunParams {
		/**
		 * Deep copy that is written to the database or to a share file; to_write_id holds the
		 * caller's original.
		 */
		public Screen to_save;
		public Screen to_delete;
		public int proc;
		public Activity activity;
		/**
		 * Set in the background for SHARE_SCREEN and BACKUP_ALL_SCREENS, then read in
		 * onPostExecute to build the stream Uri.
		 */
		public File file_to_share;
		public Intent intent;
		public PhoneState phone_state_instance;
		public Screen to_write_id;
		public boolean install_app;
		public boolean write_id_to_edit_frag_after_save;
		public List<Screen> screens_to_backup;
		public Tasker.TaskerItem tasker_item;
	}

	// Inner class to perform tasks
	private static class PebbleAsyncTask extends AsyncTask<RunParams, Void, RunParams> {
		// Run in separate thread
		@Override
		protected RunParams doInBackground(RunParams... params) {
			// Only the first argument is read; every pebbleExecute call in this class passes
			// exactly one RunParams.
			RunParams run = params[0];
			App.log(logTag, "doInBackground " + PROC_DESC[run.proc]);
			App.assert_thread(logTag, false, "doInBackground");
			switch (run.proc) {
			case LOAD_SCREENS_FROM_DB:
				Database.getDB();
				Data.init(run.phone_state_instance);
				break;
			case SAVE_SCREEN_TO_DB:
				// Decided before the write: a screen that had NO_ID and gets an id now counts as
				// newly created, and that drives both follow-ups below.
				boolean had_id_before_save = run.to_write_id.id != Screen.NO_ID;
				// The copy was made when the save was queued; an earlier save may have given the
				// screen its id since.
				run.to_save.id = run.to_write_id.id;
				// Actually save
				Database.write_item(run.to_save);
				// Keep ID info
				run.to_write_id.id = run.to_save.id;
				// Update ID in settings if new active screen
				if (!had_id_before_save && run.to_write_id == Data.get_active_screen()) {
					// Only a screen that is the active one and has just received its first id
					// updates current_screen_id, so the stored current screen points at the new
					// row. Saves of screens that already had an id leave settings alone.
					Settings.current_screen_id = Data.get_active_screen().id;
					Settings.save_settings();
				}
				// Edit screens fragment might need to know ID
				if (run.write_id_to_edit_frag_after_save && !had_id_before_save) {
					// Example: a new screen saved with the flag set gets id 12 from the database,
					// and the event carries 12.
					EventSetSavedScreenID event = new EventSetSavedScreenID();
					event.new_id = run.to_write_id.id;
					PebbleBus.post(event);
				}
				break;
			case DELETE_SCREEN_FROM_DB:
				Database.delete_item(run.to_delete);
				break;
			case INSTALL_WATCHFACE:
				Data.watchapp.publish_watchface(run.activity, run.install_app);
				break;
			case SHARE_SCREEN:
				run.file_to_share = run.to_save.save_to_file();
				break;
			case LOAD_SCREEN_FROM_FILE:
				// Loads the file's screen into the database, then reinitialises Data without a
				// PhoneState argument; App.data_init_callback follows on the UI thread.
				Database.load_screen_from_file(run.intent);
				Data.init();
				break;
			case GET_WEATHER:
				// Weather dynamic type
				Weather weather = (Weather) Data.dynamic_types.get(4);
				// Relies on index 4 of Data.dynamic_types holding the Weather instance. The JSON
				// is fetched here, and onPostExecute then calls
				// Communicate.send_message_vals_only.
				weather.get_weather_json();
				break;
			case SAVE_TASKER_ITEM_TO_DB:
				Database.write_tasker_item(run.tasker_item);
				break;
			case BACKUP_ALL_SCREENS:
				run.file_to_share = Screen.save_backup_to_file(run.screens_to_backup);
				break;
			default:
				break;
			}
			// The same RunParams is returned, so onPostExecute sees both the inputs and any file
			// produced.
			return run;
		}

		// Run in UI thread
		@Override
		protected void onPostExecute(RunParams result) {
			App.log(logTag, "onPostExecute " + PROC_DESC[result.proc]);
			App.assert_thread(logTag, true, "onPostExecute");
			
			// Check for more in the queue
			procQueue.poll();
			// The next task is started before this task's post actions run, so it may already be
			// working in the background while they execute.
			if (procQueue.size() > 0) {
				RunParams params = procQueue.peek();
				App.log(logTag, "init from queue " + PROC_DESC[params.proc]);
				new PebbleAsyncTask().pebbleExecute(params);
			}

			// Post-procedure actions
			switch (result.proc) {
			case LOAD_SCREENS_FROM_DB:
				App.data_init_callback();
				break;
				
			case SAVE_SCREEN_TO_DB:
				com.cynelin.pebblecanvas.Status.update_status(R.string.screen_saved);
				EventRefreshScreens event = new EventRefreshScreens();
				PebbleBus.post(event);
				break;
				
			case DELETE_SCREEN_FROM_DB:
				com.cynelin.pebblecanvas.Status.update_status(R.string.screen_deleted);
				// Removes the list entry equal to the deleted screen. The active-screen check
				// below compares ids instead, so the active screen is cleared even when it is a
				// different object with the same id.
				Data.screens.remove(result.to_delete);
				if (Data.get_active_screen() != null &&
						Data.get_active_screen().id == result.to_delete.id) {
					App.log(logTag, "deleting active screen");
					Data.set_active_screen(null);
				}
				EventRefreshScreens eventb = new EventRefreshScreens();
				PebbleBus.post(eventb);
				break;
				
			case SHARE_SCREEN:
				Intent intent = new Intent(Intent.ACTION_SEND);
				// Custom MIME type for the chooser. The file is passed as a file Uri built by
				// Uri.fromFile.
				intent.setType("text/pcs");
				// Add data to the intent, the receiving app will decide what to do with it.
				intent.putExtra(Intent.EXTRA_SUBJECT, App.appContext.getString(R.string.pebble_canvas_screen));
				intent.putExtra(Intent.EXTRA_TEXT, App.appContext.getString(R.string.sent_from_pebble_canvas));
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result.file_to_share));
				result.activity.startActivity(Intent.createChooser(intent, App.appContext.getString(R.string.share)));
				break;
				
			case LOAD_SCREEN_FROM_FILE:
				App.data_init_callback();
				break;
				
			case GET_WEATHER:
				Communicate.send_message_vals_only();
				break;
				
			case BACKUP_ALL_SCREENS:
				Intent backup_intent = new Intent(Intent.ACTION_SEND);
				backup_intent.setType("text/pcsb");
				backup_intent.putExtra(Intent.EXTRA_SUBJECT, App.appContext.getString(R.string.pebble_canvas_backup));
				backup_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result.file_to_share));
				result.activity.startActivity(Intent.createChooser(backup_intent, App.appContext.getString(R.string.backup)));
				break;
			default:
				break;
			}
		}

		@SuppressLint("NewApi")
		public final AsyncTask<RunParams, Void, RunParams> pebbleExecute(
				RunParams... params) {
			// From API 14 on, the task goes to the shared thread pool instead of the default
			// serial executor, so it is not held behind unrelated AsyncTasks. The order of this
			// class's own tasks still comes from procQueue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				return execute(params);
		}
	}
	
}
