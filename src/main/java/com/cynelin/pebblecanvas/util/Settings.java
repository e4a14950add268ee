/*
 * Mirrors the app's default SharedPreferences in static fields. load_settings fills every field
 * from storage, using defaults for missing keys, and save_settings writes the scalar fields and
 * gmail slots back. The two exclusion sets are stored as comma-joined id strings. load_settings
 * parses them, but only save_setting_cal_excl and save_setting_screens_excl write them, and they
 * build the string from the use flags of the calendars and screens in Data rather than from these
 * sets. Both load and save copy the main values into Crashlytics keys.
 */
package com.cynelin.pebblecanvas.util;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.Calendar;
import com.cynelin.pebblecanvas.dynamic.Weather;

import java.util.HashSet;

/** Store settings in the default shared preferences */

public class Settings {
	public static final String PREF_CURRENT_SCREEN = "current_screen";
	public static final String PREF_WATCHAPP_VERSION = "watchapp_version";
	public static final String PREF_LAST_GOT_LOCATION_SECS = "last_got_location_secs";
	public static final String PREF_GMAIL_LABEL_URI = "gmail_label_uri_";
	public static final String PREF_GMAIL_LABEL_ACCOUNT = "gmail_label_account_";
	public static final String PREF_CURRENT_WEATHER_JSON = "current_weather_json";
	public static final String PREF_CALENDAR_DAYS = "calendar_days";
	public static final String PREF_CALENDAR_EXCLUDE_ALL_DAY = "calendar_exclude_all_day";
	public static final String PREF_CALENDAR_EXCLUDE_REJECTED = "calendar_exclude_rejected";
	public static final String PREF_CALENDAR_INCLUDE_CURRENT_EVENTS = "calendar_include_current_events";
	public static final String PREF_WEATHER_UPDATE_FREQ_SECS = "weather_update_freq_secs";
	public static final String PREF_INSTALLED_TYPE_APP = "installed_type_app";
	public static final String PREF_WEATHER_PROVIDER = "weather_provider";
	public static final String PREF_WEATHER_MODE = "weather_mode";
	public static final String PREF_STACKMOB_EMAIL = "stackmob_email";
	public static final String PREF_STACKMOB_AUTHOR_NAME = "stackmob_author_name";
	public static final String PREF_SCREENS_EXCLUDE = "screens_exclude";
	public static final String PREF_CALENDARS_EXCLUDE = "calendars_exclude";
	public static final String PREF_SHOWN_STORE_DISCLAIMER = "shown_store_disclaimer";
	
	/**
	 * Prefixed to each preference key to form the Crashlytics key, for example
	 * PREF:current_screen.
	 */
	private static final String CRASHLYTICS_PREFIX = "PREF:";
	/**
	 * Separator for the exclusion id lists; for example, the set {3, 9} is stored as "3,9".
	 */
	private static final String SET_DELIMETER = ",";
	
	private static final String logTag = Settings.class.getSimpleName();

	/**
	 * Set to -1 by load_settings when nothing is stored.
	 */
	public static long current_screen_id;
	public static float current_watchapp_version;
	/**
	 * Five slots, matched to keys suffixed 0 to 4, for example gmail_label_uri_2.
	 */
	public static Uri[] gmail_label_uris = new Uri[5];
	public static String[] gmail_label_accounts = new String[5];
	public static long last_got_location_secs;
	public static String current_weather_json;
	public static int calendar_days;
	public static boolean calendar_exclude_all_day_events;
	public static boolean calendar_exclude_rejected_events;
	public static int weather_update_freq_secs;
	public static boolean installed_type_app;
	public static int weather_provider;
	public static int weather_mode;
	public static String stackmob_email;
	public static String stackmob_author_name;
	public static HashSet<Integer> calendars_exclude = new HashSet<Integer>();
	public static HashSet<Long> screens_exclude = new HashSet<Long>();
	public static boolean shown_store_disclaimer = false;
	public static boolean calendar_include_current_events = false;

	/** Load settings or defaults */
	public static void load_settings() {
		App.assert_thread(logTag, false, "load_settings");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.appContext);
		// The id and version are stored as strings, not as long or float. A stored value that does
		// not parse throws NumberFormatException, and load_settings stops at that point.
		String val = prefs.getString(PREF_CURRENT_SCREEN, null);
		if (val == null)
			current_screen_id = -1;
		else
			current_screen_id = Long.parseLong(val);		
		val = prefs.getString(PREF_WATCHAPP_VERSION, null);
		if (val == null)
			current_watchapp_version = -1;
		else
			current_watchapp_version = Float.valueOf(val);
		
		// URIs are stored as strings
		for (int i = 0; i < 5; i++) {
			String uri_val = prefs.getString(PREF_GMAIL_LABEL_URI + i, null);
			// A missing URI leaves whatever the slot already held, while a missing account sets
			// the slot to null.
			if (uri_val != null)
				gmail_label_uris[i] = Uri.parse(uri_val);
			gmail_label_accounts[i] = prefs.getString(PREF_GMAIL_LABEL_ACCOUNT + i, null);
		}
		
		last_got_location_secs = prefs.getLong(PREF_LAST_GOT_LOCATION_SECS, 0);
		current_weather_json = prefs.getString(PREF_CURRENT_WEATHER_JSON, null);
		
		// Defaults when a key is absent: 10 calendar days, rejected events excluded, a weather
		// refresh every 3600 seconds (one hour), provider WEATHER_YAHOO and mode MODE_GPS.
		calendar_days = prefs.getInt(PREF_CALENDAR_DAYS, 10);
		calendar_exclude_all_day_events = prefs.getBoolean(PREF_CALENDAR_EXCLUDE_ALL_DAY, false);
		calendar_exclude_rejected_events = prefs.getBoolean(PREF_CALENDAR_EXCLUDE_REJECTED, true);
		calendar_include_current_events = prefs.getBoolean(PREF_CALENDAR_INCLUDE_CURRENT_EVENTS, false);
		
		weather_update_freq_secs = prefs.getInt(PREF_WEATHER_UPDATE_FREQ_SECS, 3600);
		installed_type_app = prefs.getBoolean(PREF_INSTALLED_TYPE_APP, false);
		weather_provider = prefs.getInt(PREF_WEATHER_PROVIDER, Weather.WEATHER_YAHOO);
		weather_mode = prefs.getInt(PREF_WEATHER_MODE, Weather.MODE_GPS);
		
		stackmob_email = prefs.getString(PREF_STACKMOB_EMAIL, null);
		stackmob_author_name = prefs.getString(PREF_STACKMOB_AUTHOR_NAME, null);
		shown_store_disclaimer = prefs.getBoolean(PREF_SHOWN_STORE_DISCLAIMER, false);

		// Load calendars to excl
		String calendars_exclude_str = prefs.getString(PREF_CALENDARS_EXCLUDE, null);
		// Cleared first so that repeated loads replace the set instead of merging into it.
		// Example: "3,,9" splits into "3", "" and "9"; the empty piece is skipped and the set
		// becomes {3, 9}. An empty stored string gives an empty set, and a non-numeric piece
		// throws NumberFormatException.
		calendars_exclude.clear();
		if (calendars_exclude_str != null) {
			String[] vals = calendars_exclude_str.split(SET_DELIMETER);
			for (String s : vals)
				if (s.length() > 0)
					calendars_exclude.add(Integer.valueOf(s));
		}

		String screens_exclude_str = prefs.getString(PREF_SCREENS_EXCLUDE, null);
		// Same parsing as above, using Long ids for screens.
		screens_exclude.clear();
		if (screens_exclude_str != null) {
			String[] vals = screens_exclude_str.split(SET_DELIMETER);
			for (String s : vals)
				if (s.length() > 0)
					screens_exclude.add(Long.valueOf(s));
		}		
		// Pushed after every load, so crash reports carry the values just read.
		dump_settings_to_crashlytics();
	}

	/**
	 * Covers the scalar settings only; the gmail slots and exclusion sets are not sent. Nullable
	 * strings are passed as they are.
	 */
	private static void dump_settings_to_crashlytics() {
		Crashlytics.setString(CRASHLYTICS_PREFIX + PREF_CURRENT_SCREEN, String.valueOf(current_screen_id));
		Crashlytics.setString(CRASHLYTICS_PREFIX + PREF_WATCHAPP_VERSION, String.valueOf(current_watchapp_version));
		Crashlytics.setString(CRASHLYTICS_PREFIX + PREF_CURRENT_WEATHER_JSON, current_weather_json);
		Crashlytics.setString(CRASHLYTICS_PREFIX + PREF_STACKMOB_EMAIL, stackmob_email);
		Crashlytics.setString(CRASHLYTICS_PREFIX + PREF_STACKMOB_AUTHOR_NAME, stackmob_author_name);	
		
		Crashlytics.setLong(CRASHLYTICS_PREFIX + PREF_LAST_GOT_LOCATION_SECS, last_got_location_secs);
		Crashlytics.setInt(CRASHLYTICS_PREFIX + PREF_CALENDAR_DAYS, calendar_days);
		Crashlytics.setInt(CRASHLYTICS_PREFIX + PREF_WEATHER_UPDATE_FREQ_SECS, weather_update_freq_secs);		
		Crashlytics.setInt(CRASHLYTICS_PREFIX + PREF_WEATHER_PROVIDER, weather_provider);
		Crashlytics.setInt(CRASHLYTICS_PREFIX + PREF_WEATHER_MODE, weather_mode);
		
		Crashlytics.setBool(CRASHLYTICS_PREFIX + PREF_CALENDAR_EXCLUDE_ALL_DAY, calendar_exclude_all_day_events);
		Crashlytics.setBool(CRASHLYTICS_PREFIX + PREF_CALENDAR_EXCLUDE_REJECTED, calendar_exclude_rejected_events);
		Crashlytics.setBool(CRASHLYTICS_PREFIX + PREF_INSTALLED_TYPE_APP, installed_type_app);
		Crashlytics.setBool(CRASHLYTICS_PREFIX + PREF_SHOWN_STORE_DISCLAIMER, shown_store_disclaimer);
		Crashlytics.setBool(CRASHLYTICS_PREFIX + PREF_CALENDAR_INCLUDE_CURRENT_EVENTS, calendar_include_current_events);
	}
	
	/** Save settings
	 */
	public static void save_settings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.appContext);
		SharedPreferences.Editor edit = prefs.edit();
		// Written as strings to match how load_settings reads them back; an id of -1 is stored as
		// "-1".
		edit.putString(PREF_CURRENT_SCREEN, String.valueOf(current_screen_id));
		edit.putString(PREF_WATCHAPP_VERSION, String.valueOf(current_watchapp_version));
		edit.putLong(PREF_LAST_GOT_LOCATION_SECS, last_got_location_secs);
		edit.putString(PREF_CURRENT_WEATHER_JSON, current_weather_json);
		
		edit.putInt(PREF_CALENDAR_DAYS, calendar_days);
		edit.putBoolean(PREF_CALENDAR_EXCLUDE_ALL_DAY, calendar_exclude_all_day_events);
		edit.putBoolean(PREF_CALENDAR_EXCLUDE_REJECTED, calendar_exclude_rejected_events);
		
		edit.putInt(PREF_WEATHER_UPDATE_FREQ_SECS, weather_update_freq_secs);
		edit.putBoolean(PREF_INSTALLED_TYPE_APP, installed_type_app);
		edit.putInt(PREF_WEATHER_PROVIDER, weather_provider);
		edit.putInt(PREF_WEATHER_MODE, weather_mode);
		
		edit.putString(PREF_STACKMOB_EMAIL, stackmob_email);
		edit.putString(PREF_STACKMOB_AUTHOR_NAME, stackmob_author_name);
		edit.putBoolean(PREF_SHOWN_STORE_DISCLAIMER, shown_store_disclaimer);
		edit.putBoolean(PREF_CALENDAR_INCLUDE_CURRENT_EVENTS, calendar_include_current_events);
		
		// URIs are stored as strings
		for (int i = 0; i < 5; i++) {
			// A null slot writes nothing, so any value stored earlier under that key stays and
			// comes back on the next load.
			if (gmail_label_uris[i] != null)
				edit.putString(PREF_GMAIL_LABEL_URI + i, gmail_label_uris[i].toString());
			if (gmail_label_accounts[i] != null)
				edit.putString(PREF_GMAIL_LABEL_ACCOUNT + i, gmail_label_accounts[i]);
		}

		// Crashlytics is updated before the commit. commit writes to storage synchronously on the
		// calling thread, and its result is not checked.
		dump_settings_to_crashlytics();
		edit.commit();
	}
	
	public static void save_setting_cal_excl() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.appContext);
		StringBuilder calendars_exclude_str = new StringBuilder();
		boolean comma = false;
		// Calendar dynamic type
		Calendar cal = (Calendar) Data.dynamic_types.get(2);
		for (Calendar.UserCalendar uc : cal.calendars)
			if (!uc.use) {
				if (comma)
					calendars_exclude_str.append(SET_DELIMETER);
				comma = true;
				calendars_exclude_str.append(uc.id);
			}
		String to_put = calendars_exclude_str.toString();
		// Only the stored string changes; calendars_exclude keeps its old contents until
		// load_settings runs again.
		prefs.edit().putString(PREF_CALENDARS_EXCLUDE, to_put).commit();
	}
	
	public static void save_setting_screens_excl() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.appContext);
		StringBuilder screens_exclude_str = new StringBuilder();
		boolean comma = false;
		// With no screens loaded, nothing is written and the previously stored list stays.
		if (Data.screens != null) {
			for (Screen s: Data.screens)
				if (!s.use) {
					if (comma)
						screens_exclude_str.append(SET_DELIMETER);
					comma = true;
					// Ids of unused screens are joined the same way as calendar ids; for example,
					// unused screens 4 and 7 give "4,7".
					screens_exclude_str.append(s.id);
				}
			String to_put = screens_exclude_str.toString();
			App.log(logTag, "put screens excl: '" + to_put + "'");
			prefs.edit().putString(PREF_SCREENS_EXCLUDE, to_put).commit();
		}
		else
			App.log(logTag, "save_screens_cal_excl Data.screens null");
	}
}
