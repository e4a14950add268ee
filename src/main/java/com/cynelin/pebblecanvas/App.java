package com.cynelin.pebblecanvas;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.getpebble.android.kit.PebbleKit;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.events.EventRefreshScreens;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.service.NackReceiver;
import com.cynelin.pebblecanvas.service.PebbleService;
import com.cynelin.pebblecanvas.plugin.PluginManager;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Settings;
import com.parse.Parse;

/**
 * Process-wide entry point: holds the application context and UI handler, starts reporting and
 * the first data load, and logs for the whole app.
 */
public class App extends Application {
	private static final String TAG = App.class.getSimpleName();

	/**
	 * Screen format version this build writes and reads. Not below the version that brought ARGB
	 * colours, or loaded screens would be refused or migrated again.
	 */
	private static final int CANVAS_VERSION = 60;

	/**
	 * The screen store: the parse-server that server/start.sh runs on this machine.
	 */
	static final String STORE_APP_ID = "pebblecanvas";
	static final String STORE_CLIENT_KEY = "pebblecanvas-client";
	static final String STORE_SERVER = "http://localhost:1337/parse/";

	public static Context appContext;
	public static Handler ui_handler;
	public static boolean is_data_inited = false;
	public static int canvas_installed_version = CANVAS_VERSION;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		ui_handler = new Handler(Looper.getMainLooper());

		Crashlytics.start(this);
		Analytics.init();
		Parse.initialize(new Parse.Configuration.Builder(this).applicationId(STORE_APP_ID)
				.clientKey(STORE_CLIENT_KEY).server(STORE_SERVER).build());

		PebbleKit.registerReceivedNackHandler(appContext, new NackReceiver(C.MY_UUID));

		// data_init_callback follows once the screens are loaded
		Background.load_screens_from_db();
	}

	/**
	 * Runs on the UI thread after every data load, which replaces the screen objects, so the
	 * active screen is looked up again by its saved id.
	 */
	public static void data_init_callback() {
		log(TAG, "data_init_callback");
		is_data_inited = true;

		Screen active = null;
		for (Screen s : Data.screens) {
			if (s.id == Settings.current_screen_id) {
				active = s;
				break;
			}
		}
		Data.set_active_screen(active);

		// plug-ins installed before the start; known ones get requests for the loaded screens
		PluginManager.load_packages_with_intent_filter(PluginManager.UID_NONE);
		PluginManager.update_all_plugins_if_required();

		EventRefreshScreens event = new EventRefreshScreens();
		PebbleBus.post(event);

		// the watch link: connection and firmware state, a ping for the watch's state, and the
		// background service
		Communicate.init();
		Communicate.send_ping();
		appContext.startService(new Intent(appContext, PebbleService.class));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void exception(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e), e);
		Crashlytics.logException(e);
	}

	/**
	 * Logs when the calling thread is not the expected one (ui true: the main thread).
	 */
	public static void assert_thread(String tag, boolean ui, String where) {
		boolean actual_ui = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (actual_ui != ui) {
			Log.e(tag, "assert_thread failed in " + where + ": expected ui = " + ui + ", actual ui = " + actual_ui);
		}
	}

	public static void assert_data_inited(String tag, String where) {
		if (!is_data_inited) {
			Log.e(tag, "assert_data_inited failed in " + where);
		}
	}
}
