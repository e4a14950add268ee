/*
 * Keeps the app's screens and named tasker values in a local SQLite database, and seeds and
 * imports screens from JSON text. Android's SQLiteOpenHelper calls onCreate or onUpgrade to build
 * the two tables and insert built-in screens, while getDB opens one shared static handle that the
 * public static read and write methods all use, so getDB must run before any of them. Screens are
 * stored as a name plus their full JSON, written by write_item and turned back into Screen objects
 * by loadItems. Imported .pcs and .pcsb files pass through insert_screen_from_json or
 * insert_screens_from_json, which refuse screens whose canvas_version is newer than the installed
 * one.
 */
package com.cynelin.pebblecanvas.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.google.gson.JsonSyntaxException;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.Tasker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends SQLiteOpenHelper only to get schema creation and versioned upgrades; everything else is
 * static and works on the shared db handle, so instances are made just once, inside getDB.
 */
public class Database extends SQLiteOpenHelper {
	/**
	 * Tag passed to App.log and App.exception so every message from this class is grouped under
	 * the class's simple name.
	 */
	private final static String LOG_TAG = Database.class.getSimpleName();
	/**
	 * Category passed to Analytics.event for the tasker update, tasker insert and file load events
	 * recorded here.
	 */
	private final static String ANALYTICS_CAT = "db";
	
	/**
	 * Schema version handed to SQLiteOpenHelper; when an existing database reports a lower number,
	 * onUpgrade runs every step whose threshold is above the old version, so the guards in
	 * onUpgrade go up to below 6 to match this value.
	 */
	private static final int DATABASE_VERSION = 6;
	/**
	 * File name of the database; changing it would start a fresh database and run onCreate instead
	 * of onUpgrade, leaving the old data behind.
	 */
	private static final String DATABASE_NAME = "PebbleCanvas";
	/**
	 * Table holding one row per screen, with an autoincrement id, the screen name and its JSON
	 * content.
	 */
	private static final String TABLE_SCREEN = "screen";
	/**
	 * Table holding name and value text pairs; it has no id column and no unique key, so
	 * write_tasker_item checks for an existing name itself before inserting.
	 */
	private static final String TABLE_TASKER = "tasker";

	/**
	 * Primary key column of the screen table; the leading underscore form is the one Android
	 * cursor adapters look for.
	 */
	private static final String ID = "_id";
	private static final String NAME = "name";
	/**
	 * Column with the whole screen serialised as JSON; loadItems rebuilds each Screen from this
	 * text alone.
	 */
	private static final String CONTENT = "content";
	/**
	 * Value column of the tasker table, always stored as text.
	 */
	private static final String VALUE = "value";
	
	/**
	 * Shared filter used by write_item and delete_item to match exactly one screen row by its id.
	 */
	private static final String WHERE_CLAUSE = "_id = ?";
	/**
	 * A single static one-slot argument array reused by write_item and delete_item; each of them
	 * overwrites slot 0 with the target id right before its query, so the value left from an
	 * earlier call never matters as long as calls do not overlap.
	 */
	private static String[] where_args = { "" };
	
	/**
	 * Passes the fixed name and version so SQLiteOpenHelper can decide between onCreate and
	 * onUpgrade when getDB first asks for a writable database.
	 */
	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when no database file exists yet; it builds the current schema directly and
	 * inserts all ten built-in screens, so a fresh install never goes through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase _db) {
		App.log(LOG_TAG, "creating database..");

		// create db
		String CREATE_SCREEN_TABLE = "CREATE TABLE " + TABLE_SCREEN + " (" +
				ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				NAME + " TEXT NOT NULL, " +
				CONTENT + " TEXT NOT NULL" +
				");";

		// The screen table must exist before load_init_screens runs below, because every insert
		// there targets it.
		_db.execSQL(CREATE_SCREEN_TABLE);

		// Shares the table definition with the version 4 upgrade step, so fresh and upgraded
		// databases end up with the same tasker table.
		add_tasker_table(_db);
		
		// Uses the private overload with the helper-supplied handle, because the static db field
		// is still null while onCreate runs from inside getDB.
		load_init_screens(_db);
	}
	
	/**
	 * Creates the tasker table with two NOT NULL text columns; called from onCreate and from the
	 * version 4 upgrade step, and it would fail if the table already existed since the statement
	 * has no IF NOT EXISTS.
	 */
	private static void add_tasker_table(SQLiteDatabase _db) {
		String CREATE_TASKER_TABLE = "CREATE TABLE " + TABLE_TASKER + " (" +
				NAME + " TEXT NOT NULL, " +
				VALUE + " TEXT NOT NULL" +
				");";

		_db.execSQL(CREATE_TASKER_TABLE);
	}

	/**
	 * Applies each missing schema or data step in ascending order; every guard tests only
	 * oldVersion, so an old database receives all later steps in one call. For example, going from
	 * 3 to 6 runs the v4, v5 and v6 blocks, while going from 1 to 6 runs all five blocks and adds
	 * five screens plus the tasker table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
		App.log(LOG_TAG, "onUpgrade database " + oldVersion + " -> " + newVersion);
		
		// Version 2 added only data, the screen named Next appointment (New); no table changes are
		// needed here.
		if (oldVersion <2) {
			App.log(LOG_TAG, "upgrade v2");
			
			// Passes the handle given to onUpgrade rather than the static db, since db is still
			// null while the helper is opening the database.
			insert_screen_from_json(  "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Next appointment (New)\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},"
									+ "{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\","
									+ "\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":9,\"content\":0,\"animate\":2,"
									+ "\"text_colour\":2,\"align\":0,\"active\":true,\"dynamic_content\":0,\"name\":\"Time\",\"height\":51,\"background_colour\":1,"
									+ "\"pos_x\":8,\"pos_y\":11,\"width\":127}},"
									+ "{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\","
									+ "\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%R %ET\",\"wrap\":0,\"countdown_time\":0,\"countdown_mode\":0,"
									+ "\"dynamic_value_index\":0,\"font\":2,\"content\":3,\"animate\":0,\"text_colour\":1,\"align\":0,\"active\":true,"
									+ "\"dynamic_content\":2,\"name\":\"App time\",\"height\":58,\"background_colour\":2,\"pos_x\":0,\"pos_y\":59,\"width\":144}},"
									+ "{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\","
									+ "\"countdown_format\":\"(%H:%M) \",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":1370476800,\"countdown_mode\":1,"
									+ "\"dynamic_value_index\":0,\"font\":4,\"content\":2,\"animate\":0,\"text_colour\":1,\"align\":2,\"active\":true,"
									+ "\"dynamic_content\":0,\"name\":\"Countdown\",\"height\":34,\"background_colour\":0,\"pos_x\":63,\"pos_y\":90,\"width\":81}},"
									+ "{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\","
									+ "\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%R %ET\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,"
									+ "\"dynamic_value_index\":1,\"font\":2,\"content\":3,\"animate\":0,\"text_colour\":2,\"align\":0,\"active\":true,"
									+ "\"dynamic_content\":2,\"name\":\"App 2\",\"height\":38,\"background_colour\":0,\"pos_x\":0,\"pos_y\":116,\"width\":144}},"
									+ "{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\","
									+ "\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%EL\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,"
									+ "\"dynamic_value_index\":0,\"font\":1,\"content\":3,\"animate\":0,\"text_colour\":1,\"align\":0,\"active\":true,"
									+ "\"dynamic_content\":2,\"name\":\"Location\",\"height\":21,\"background_colour\":0,\"pos_x\":0,\"pos_y\":99,\"width\":85}},"
									+ "{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"(%H:%M) \",\"static_text\":\"\","
									+ "\"countdown_format\":\"(%H:%M) \",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":1371081600,\"countdown_mode\":1,"
									+ "\"dynamic_value_index\":1,\"font\":4,\"content\":2,\"animate\":0,\"text_colour\":2,\"align\":2,\"active\":true,"
									+ "\"dynamic_content\":0,\"name\":\"Countdown 2\",\"height\":25,\"background_colour\":0,\"pos_x\":67,\"pos_y\":143,\"width\":77}},"
									+ "{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\","
									+ "\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%EL\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,"
									+ "\"dynamic_value_index\":1,\"font\":1,\"content\":3,\"animate\":0,\"text_colour\":2,\"align\":0,\"active\":true,"
									+ "\"dynamic_content\":2,\"name\":\"Location 2\",\"height\":16,\"background_colour\":0,\"pos_x\":0,\"pos_y\":152,\"width\":85}}],"
									+ "\"canvas_version\":45}",
									_db);
		}
		
		// Version 3 added two more built-in screens.
		if (oldVersion <3) {
			App.log(LOG_TAG, "upgrade v3");
			// Inserts the screen named Weather, subject to the same canvas_version check as any
			// imported screen.
			insert_screen_from_json("{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Weather\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":68.0,\"mode\":1,\"mono_thresh\":20,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":0,\"w\":68.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":4,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Weather img\",\"height\":72,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":72}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":14,\"countdown_mode\":0,\"content\":0,\"animate\":2,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":72,\"background_colour\":0,\"pos_x\":0,\"pos_y\":60,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%N: %C\u00b0C (%S)\",\"dynamic_content\":4,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":2,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":2,\"active\":true,\"wrap\":0,\"name\":\"Temp\",\"height\":62,\"background_colour\":1,\"pos_x\":60,\"pos_y\":0,\"width\":82}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%e %b\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":0,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Date\",\"height\":34,\"background_colour\":1,\"pos_x\":0,\"pos_y\":134,\"width\":72}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%B%\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":2,\"active\":true,\"wrap\":1,\"name\":\"Battery\",\"height\":34,\"background_colour\":0,\"pos_x\":66,\"pos_y\":134,\"width\":78}}],\"canvas_version\":45}",
					_db);
			// Inserts the screen named Unread/missed (new).
			insert_screen_from_json( "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Unread/missed (new)\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":51.0,\"mode\":0,\"mono_thresh\":190,\"dither_mode\":0,\"rotate\":0,\"static_image_id\":14,\"w\":51.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":4,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"SMS icon\",\"height\":55,\"background_colour\":0,\"pos_x\":2,\"pos_y\":52,\"width\":57}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":14,\"countdown_mode\":0,\"content\":0,\"animate\":2,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":58,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%e %b\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":16,\"countdown_mode\":0,\"content\":0,\"animate\":1,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Date\",\"height\":41,\"background_colour\":0,\"pos_x\":2,\"pos_y\":126,\"width\":142}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%S\",\"dynamic_content\":3,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Missed\",\"height\":34,\"background_colour\":0,\"pos_x\":39,\"pos_y\":60,\"width\":41}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%G1\",\"dynamic_content\":3,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Gmail\",\"height\":34,\"background_colour\":0,\"pos_x\":106,\"pos_y\":95,\"width\":37}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":38.0,\"mode\":0,\"mono_thresh\":50,\"dither_mode\":0,\"rotate\":0,\"static_image_id\":15,\"w\":38.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":4,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Calls icon\",\"height\":43,\"background_colour\":0,\"pos_x\":75,\"pos_y\":58,\"width\":42}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%M\",\"dynamic_content\":3,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Calls\",\"height\":37,\"background_colour\":0,\"pos_x\":108,\"pos_y\":60,\"width\":31}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":28.0,\"mode\":0,\"mono_thresh\":110,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":30,\"w\":37.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":4,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Gmail icon\",\"height\":38,\"background_colour\":0,\"pos_x\":75,\"pos_y\":98,\"width\":45}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%B%\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"New layer\",\"height\":33,\"background_colour\":0,\"pos_x\":1,\"pos_y\":93,\"width\":68}}],\"canvas_version\":45}",
					_db);
		}
		
		// Version 4 is the only step that changes the schema, adding the tasker table that older
		// databases lack.
		if (oldVersion < 4)
		{
			App.log(LOG_TAG, "upgrade v4");
			// Without this, loadTaskerItems and write_tasker_item would fail on databases first
			// created before version 4.
			add_tasker_table(_db);
		}
		// Version 5 added the screen named Now Playing (plugin) v2.
		if (oldVersion < 5) {
			App.log(LOG_TAG, "upgrade v5");

			// Each screen insert here goes through insert_screen_from_json, which catches parse
			// errors, so a bad literal would report a status message rather than abort the
			// upgrade.
			insert_screen_from_json( "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Now Playing (plugin) v2\",\"height\":0,\"background_colour\":2,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"plugin_uid\":\"com.cynelin.canvasnowplayingplugin,2\",\"image\":{\"ext_h\":24.0,\"ext_w\":144.0,\"flip\":false,\"h\":100.0,\"mode\":3,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":100.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":7,\"content\":4,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1400,\"layer_type\":2,\"animate\":3,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Art\",\"height\":100,\"background_colour\":2,\"pos_x\":44,\"pos_y\":68,\"width\":100}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"plugin_uid\":\"com.cynelin.canvasnowplayingplugin,1\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"%A\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":5,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":15,\"content\":3,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1100,\"layer_type\":2,\"animate\":2,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":1,\"align_image\":0,\"align\":2,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Artist\",\"height\":30,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%H\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":8,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":1,\"align_image\":1,\"align\":1,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Hour\",\"height\":37,\"background_colour\":0,\"pos_x\":0,\"pos_y\":85,\"width\":45}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%M\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":8,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":1,\"align_image\":1,\"align\":1,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Minute\",\"height\":37,\"background_colour\":0,\"pos_x\":0,\"pos_y\":120,\"width\":45}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"plugin_uid\":\"com.cynelin.canvasnowplayingplugin,1\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"%T\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":5,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":3,\"content\":3,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":800,\"layer_type\":2,\"animate\":1,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":0,\"name\":\"Title\",\"height\":40,\"background_colour\":1,\"pos_x\":0,\"pos_y\":28,\"width\":144}}],\"canvas_version\":45}",
					_db);
		}
		// Version 6 added the screen named Inversion; a further version would need its own block
		// after this one together with a higher DATABASE_VERSION.
		if (oldVersion < 6) {
			App.log(LOG_TAG, "upgrade v6");

			// Like the earlier steps, this only adds a row, so running it leaves existing user
			// screens untouched.
			insert_screen_from_json( "{\"description\":\"\",\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Inversion\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%d/%m\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"%B%\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":10,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":600,\"layer_type\":2,\"animate\":1,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Date\",\"height\":53,\"background_colour\":0,\"pos_x\":0,\"pos_y\":116,\"width\":147}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%K\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":9,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":500,\"layer_type\":2,\"animate\":2,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":56,\"background_colour\":0,\"pos_x\":0,\"pos_y\":-6,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%L\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":10,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":800,\"layer_type\":2,\"animate\":1,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Time 2\",\"height\":53,\"background_colour\":0,\"pos_x\":0,\"pos_y\":36,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%N\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":10,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1100,\"layer_type\":2,\"animate\":2,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Time 3\",\"height\":54,\"background_colour\":0,\"pos_x\":0,\"pos_y\":76,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"%B/100\",\"dynamic_format\":\"%B%\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":true,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":7,\"content\":3,\"inverter\":true,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Phone battery\",\"height\":168,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":72}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":60.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":60.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"%n/100\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":true,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":7,\"content\":0,\"inverter\":true,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Watch battery\",\"height\":168,\"background_colour\":1,\"pos_x\":72,\"pos_y\":0,\"width\":72}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"%S/59\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":true,\"dyn_right\":true,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":7,\"content\":0,\"inverter\":true,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Seconds\",\"height\":168,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":144}}],\"canvas_version\":45}",
					_db);
		}
	}
	
	/**
	 * Lazily opens the single shared database handle that all other static methods rely on; it
	 * must be called before any of them, otherwise they dereference a null db.
	 */
	public static void getDB() {
		// Once db is set it is never cleared in this class, so later calls return immediately and
		// reuse the same open handle.
		if (db == null) {
			Database database = new Database(App.appContext);
			// Opening for writing is what triggers onCreate or onUpgrade, so any schema or seed
			// changes happen during the first getDB call.
			db = database.getWritableDatabase();
			// Takes an extra reference on the handle, so a single release elsewhere does not close
			// the database this class keeps using.
			db.acquireReference();
		}
	}
	
	/**
	 * Shared handle set by getDB; null until then, and used by the public static methods without
	 * further checks.
	 */
	private static SQLiteDatabase db;

	/**
	 * Saves a screen as its name plus its JSON, inserting it when it has no id yet and otherwise
	 * updating the row with that id; after an insert the screen carries the new row id, so a
	 * second call on the same object updates instead of adding a duplicate.
	 */
	public static void write_item(Screen s) {
		// Checks the calling thread through App.assert_thread before any database work, as every
		// data method here does.
		App.assert_thread(LOG_TAG, false, "write_item");

		// The name is kept in its own column so loadItems can sort by it without parsing the JSON.
		ContentValues cv = new ContentValues();
		cv.put(NAME, s.getName());
		// The serialised text is stored whole and is the only thing loadItems reads back to
		// rebuild the screen.
		String json = s.to_json();
		App.log(LOG_TAG, "json: '" + json + "'");
		cv.put(CONTENT, json);

		// Screen.NO_ID marks a screen that has never been stored, which decides between insert and
		// update.
		if (s.id == Screen.NO_ID) {
			// Leaves the id out of the values so SQLite assigns one through AUTOINCREMENT.
			cv.remove(ID);
			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that
			// value becomes the screen's id either way.
			s.id = db.insert(TABLE_SCREEN, null, cv);
		} else {
			// Writing the id back into its own row leaves it unchanged; the filter below selects
			// the row.
			cv.put(ID, s.id);
			
			// Overwrites the shared argument slot just before the update so it refers to this
			// screen.
			where_args[0] = String.valueOf(s.id);
			
			// If no row has this id, for example because it was deleted meanwhile, the update
			// changes nothing and no new row is created.
			db.update(TABLE_SCREEN, cv, WHERE_CLAUSE, where_args);
		}
	}
	
	/**
	 * Removes the stored row of a screen; a screen that was never stored is left alone, and the
	 * object itself keeps its id afterwards.
	 */
	public static void delete_item(Screen s) {
		App.assert_thread(LOG_TAG, false, "delete_item");

		// Skipping NO_ID avoids issuing a delete whose filter could not match any real row.
		if (s.id != Screen.NO_ID) {
			// Shares the same static argument slot as write_item, set right before use.
			where_args[0] = String.valueOf(s.id);
			db.delete(TABLE_SCREEN, WHERE_CLAUSE, where_args);
		}
	}

	/**
	 * Reads every stored screen, sorted by name ascending, and returns them as Screen objects with
	 * their row ids attached; an empty table gives an empty list.
	 */
	public static ArrayList<Screen> loadItems() {
		App.assert_thread(LOG_TAG, false, "loadItems");
		
		ArrayList<Screen> res = new ArrayList<Screen>();

		// Selects id, name and content in that order, so column 0 is the id and column 2 the JSON;
		// the name column is fetched only for the ORDER BY and is not read below, the name coming
		// from the JSON instead.
		Cursor cur = db.rawQuery("SELECT " + ID + ", " + NAME + ", " + CONTENT + " FROM " + TABLE_SCREEN + " ORDER BY " + NAME + " ASC",
				null);
		// On an empty result isAfterLast is already true after this, so the loop body never runs.
		cur.moveToFirst();
		// Walks the cursor row by row until it has passed the last row.
		while (!cur.isAfterLast()) {
			// Rebuilds the screen purely from the stored JSON text.
			Screen s = Screen.from_json(cur.getString(2));
			// Rows whose JSON gives back null are skipped silently, so a damaged row does not stop
			// the other screens from loading.
			if (s != null) {
				// The id is not part of the JSON, so it is taken from the row here; write_item and
				// delete_item need it to target this row later.
				s.id = cur.getLong(0);
				
				// Runs the screen's post-load setup only after the id is set, just before the
				// screen is handed out.
				s.init_after_load();
				res.add(s);
			}
			cur.moveToNext();
		}
		// Closes the cursor once all rows are read, because the returned list holds no reference
		// to it.
		cur.close();
		return res;
	}
	
	/**
	 * Loads all tasker rows into a map keyed by name; if two rows ever shared a name, the one read
	 * later would replace the earlier one in the map.
	 */
	public static HashMap<String, Tasker.TaskerItem> loadTaskerItems() {
		App.assert_thread(LOG_TAG, false, "loadTaskerItems");
		
		// A map lets callers look a value up by its name directly.
		HashMap<String, Tasker.TaskerItem> res =  new HashMap<String, Tasker.TaskerItem>();

		// Reads name as column 0 and value as column 1, sorted by name.
		Cursor cur = db.rawQuery("SELECT " + NAME + ", " + VALUE + " FROM " + TABLE_TASKER + " ORDER BY " + NAME + " ASC", null);
			
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			// Each row gets its own new TaskerItem, so the map entries never share state.
			Tasker.TaskerItem ti = new Tasker.TaskerItem();
			ti.name = cur.getString(0);
			ti.value = cur.getString(1);
			// Keys the map by the same name stored in the item.
			res.put(ti.name, ti);
			cur.moveToNext();
		}
		cur.close();
		return res;
	}
	
	/**
	 * Stores a name and value pair, updating the value when the name already exists and inserting
	 * a new row otherwise; this lookup is what keeps names from repeating, since the table has no
	 * unique constraint.
	 */
	public static void write_tasker_item(Tasker.TaskerItem ti) {
		App.assert_thread(LOG_TAG, false, "write_tasker_item");
		
		// Looks for an existing row with this name; String.valueOf turns a null name into the text
		// "null" for the lookup.
		Cursor cur = db.rawQuery("SELECT " + VALUE + " FROM " + TABLE_TASKER + " WHERE " + NAME + " = ?", new String[] { String.valueOf(ti.name) });
		// Only whether any row exists matters; the stored value read by the query is not used.
		boolean found = false;
		cur.moveToFirst();
		// After moveToFirst, isAfterLast is false exactly when at least one row matched.
		if (!cur.isAfterLast()) {
			found = true;
		}
		// The cursor is closed before writing so no read stays open during the update or insert.
		cur.close();
		// Existing names are updated in place; the update matches every row with this name.
		if (found) {
			// Update
			ti.value.replace("'",  "");
			Analytics.event(ANALYTICS_CAT, "tasker_update", null, null);
			// Passes the value and name as bound arguments to execSQL, so quotes in either cannot
			// change the statement.
			db.execSQL("UPDATE " + TABLE_TASKER + " SET " + VALUE + " = ? WHERE " + NAME + " = ?", new Object[] { ti.value, String.valueOf(ti.name) });
		}
		else {
			// New names get a fresh row built from the item's name and value.
			ContentValues cv = new ContentValues();
			Analytics.event(ANALYTICS_CAT, "tasker_insert", null, null);
			cv.put(NAME,  ti.name);
			cv.put(VALUE, ti.value);
			// Both columns are NOT NULL, so a null name or value makes this insert fail and no row
			// is written.
			db.insert(TABLE_TASKER, null, cv);
		}
	}

	/**
	 * Imports screens from a file opened through an Intent: a single screen from a .pcs file or a
	 * list of screens from a .pcsb file. content URIs are first copied to a local file named after
	 * the extension, while file URIs are read in place, and the first line of the file is then
	 * handed to the matching insert method using the shared db.
	 */
	public static void load_screen_from_file(Intent intent) {
		App.log(LOG_TAG, "load_screen_from_file: '" + intent.toString() + "'");
		Analytics.event(ANALYTICS_CAT, "load_file", null, null);
		
		// Declared outside the try so the finally block can close whichever streams were opened,
		// whatever step failed.
		InputStream is = null; 
		FileOutputStream os = null;
		BufferedReader br = null;
		
		try {
			// The data URI names the file to import; with no URI there is nothing to read.
			Uri intent_uri = intent.getData();

			// Returns before any stream is opened, so the finally block has nothing to close.
			if (intent_uri == null)
				return;

			// Stays null when a content URI has an extension other than .pcs or .pcsb, which ends
			// the import further down.
			File file = null;
			
			// These two flags record which format the extension indicates and pick the insert
			// method after reading.
			boolean extPcs = false;
			boolean extPcsb = false;
			
			// Content URIs cannot be opened as plain files, so their bytes are copied into the
			// app's external files directory first.
			if (intent.getScheme().equals("content")) {
				App.log(LOG_TAG, "resolve //content to file");
				
				// The format is decided purely by the URI path text, not by the file's contents.
				String path = intent_uri.getPath();
				
				// Takes the last dot in the whole path; for a path ending in /exports/watch.pcs
				// the extension is .pcs, but for /dir.v2/file it becomes .v2/file, which matches
				// neither format.
				int lastDot = path.lastIndexOf(".");
				if (lastDot < 0)
					App.log(LOG_TAG, "no extension for content scheme");
				// A path with no dot yields an empty extension, so neither format matches and file
				// stays null.
				String ext = lastDot < 0 ? "" : path.substring(lastDot);
				
				// The comparison is case-sensitive, so .PCS is not accepted.
				if (ext.equals(".pcs")) {
					extPcs = true;
					// The copy goes to a fixed file name per format, so each import replaces the
					// previous copy of the same format.
					file = new File(App.appContext.getExternalFilesDir(null), "import.pcs");
				}
				else if (ext.equals(".pcsb")) {
					// Bundles get their own fixed copy name, separate from single screen files.
					extPcsb = true;
					file = new File(App.appContext.getExternalFilesDir(null), "import.pcsb");
				}
					
				// Copy
				if (file != null) {
					// Clears any copy left by an earlier import before writing the new one.
					file.delete();
				
					// Counts bytes per chunk; the stream is opened through the content resolver
					// because only it can read content URIs.
					int bytesRead = 0;
					is = App.appContext.getContentResolver().openInputStream(intent_uri); 
					os = new FileOutputStream(file); 
		
					// Copies in 4096-byte chunks; a 10000-byte file is read as 4096, 4096 and 1808
					// bytes before read returns -1 and ends the loop.
					byte[] buffer = new byte[4096]; 
					// Writes exactly the count read each time, because read may fill less than the
					// whole buffer.
					while((bytesRead = is.read(buffer)) > 0) { 	     
				           os.write(buffer, 0, bytesRead); 
				    }  
					// Closes both streams as soon as the copy is done so the file is complete
					// before it is read back below.
					os.close();
					is.close();
				}
			}
			else if (intent.getScheme().equals("file")) {
				// File URIs point straight at a readable path, so no copy is made here.
				file = new File(intent_uri.getPath());
				int lastDot = intent_uri.getPath().lastIndexOf(".");
			
				if (lastDot < 0) {
					App.log(LOG_TAG, "no extension for content scheme");
				}
				// Same last-dot rule as the content branch, applied to the URI path.
				String ext = lastDot < 0 ? "" : intent_uri.getPath().substring(lastDot);
			
				// Unlike the content branch, file stays set even for other extensions, so the file
				// is read below but neither insert runs.
				if (ext.equals(".pcs")) 
					extPcs = true;
				else if (ext.equals(".pcsb"))
					extPcsb = true;
			}
			else {
				// Any other scheme is logged and the import stops without reading anything.
				App.log(LOG_TAG, "unsupported scheme: " + intent.getScheme());
				return;
			}

			// Reached with a null file only from the content branch when the extension matched
			// neither format.
			if (file == null)
				return;
			
			// FileReader opens the local file, either the copy made above or the original file
			// path.
			br = new BufferedReader(new FileReader(file));
			// Only the first line is read, so the whole JSON is expected on a single line;
			// anything after the first line break is ignored.
			String json = br.readLine();
		
			App.log(LOG_TAG, "extPcs = " + extPcs + " extPcsb = " + extPcsb + " json: '" + json + "'");
			
			// A .pcs file holds one screen, which is stored with its original JSON text.
			if (extPcs) {
				insert_screen_from_json(json, db);
			}
			else if (extPcsb) {
				// A .pcsb file holds a list of screens, each stored as its own row.
				insert_screens_from_json(json, db);
			}
			
			App.log(LOG_TAG, "done");
		}
		catch (FileNotFoundException e) {
			// The user sees the file-not-found status and the exception is logged.
			Status.update_status(R.string.file_not_found);
			App.exception(LOG_TAG, e);
		}
		catch (IOException e) {
			// Other read or copy errors are reported with the same status as a missing file.
			Status.update_status(R.string.file_not_found);
			App.exception(LOG_TAG, e);
		}
		finally {
			// Each close has its own try, so a failure closing one stream still lets the others be
			// closed; on the success path os and is were already closed after the copy.
			if (br != null) try { br.close(); } catch (IOException e) { App.exception(LOG_TAG, e); }
			if (os != null) try { os.close(); } catch (IOException e) { App.exception(LOG_TAG, e); }
			if (is != null) try { is.close(); } catch (IOException e) { App.exception(LOG_TAG, e); }
		}
	}
	
	/**
	 * Parses one screen's JSON and inserts it as a new row with its name and the unchanged
	 * original text, unless the screen needs a newer canvas version; used for built-in screens,
	 * upgrade steps and .pcs imports.
	 */
	private static void insert_screen_from_json(String json, SQLiteDatabase _db) {
		try {
			// Parsing serves to read the name and canvas_version; the stored content is the
			// original json argument, not a re-serialised form.
			Screen s = Screen.from_json(json);
			
			// Rejects screens built for a newer version; all built-in screens carry canvas_version
			// 45, so they are stored only when the installed version is at least 45.
			if (s.canvas_version > App.canvas_installed_version) {
				App.log(LOG_TAG, "Can't load screen from v" + s.canvas_version + " (" + s.getName() + ")");
				// Rejected screens add no row and only set a status message.
				Status.update_status(R.string.screen_requires_newer_version_of_canvas);
			}
			else {
				// A new row gets only name and content, so AUTOINCREMENT supplies the id.
				ContentValues cv = new ContentValues();
				cv.put(NAME, s.getName());
				cv.put(CONTENT, json);
		
				// Writes through the handle passed in, which lets onCreate and onUpgrade insert
				// before the static db exists.
				_db.insert(TABLE_SCREEN, null, cv);
			}
		}
		catch (JsonSyntaxException e) {
			// Malformed JSON is logged and reported as an invalid screen file, and nothing is
			// inserted.
			App.exception(LOG_TAG, e);
			Status.update_status(R.string.invalid_screen_file);
		}
		catch (NullPointerException e) {
			// Parsing may succeed yet return null or leave parts missing, which surfaces here as a
			// null dereference and is reported the same way as bad JSON.
			App.exception(LOG_TAG, e);
			Status.update_status(R.string.invalid_screen_file);
		}
	}

	/**
	 * Parses a list of screens and inserts each as its own row, in list order, with the same
	 * version check as the single-screen path.
	 */
	private static void insert_screens_from_json(String json, SQLiteDatabase _db) {
		try {
			// The bundle is parsed once into separate Screen objects, so each can be checked and
			// stored on its own.
			List<Screen> screens = Screen.screens_list_from_json(json);
			
			// Screens are inserted one at a time without a transaction.
			for (Screen s : screens) {
				// The version is checked per screen as the loop reaches it.
				if (s.canvas_version > App.canvas_installed_version) {
					App.log(LOG_TAG, "Can't load screen from v" + s.canvas_version + " (" + s.getName() + ")");
					Status.update_status(R.string.screen_requires_newer_version_of_canvas);
					// Stops at the first screen that needs a newer version; screens earlier in the
					// list stay inserted and later ones are skipped. For a list of three where the
					// second is too new, only the first is stored.
					return;
				}
				ContentValues cv = new ContentValues();
				cv.put(NAME, s.getName());
				// Each screen is re-serialised individually, since the bundle's text covers the
				// whole list rather than one screen.
				cv.put(CONTENT, s.to_json());
		
				// Each screen gets its own row and id, exactly as a single import would.
				_db.insert(TABLE_SCREEN, null, cv);
			}
		}
		catch (JsonSyntaxException e) {
			App.exception(LOG_TAG, e);
			Status.update_status(R.string.invalid_screen_file);
		}
		catch (NullPointerException e) {
			App.exception(LOG_TAG, e);
			Status.update_status(R.string.invalid_screen_file);
		}
	}
	
	/**
	 * Re-inserts the ten built-in screens into the shared database; needs getDB to have run first,
	 * and since it always inserts, calling it again adds a second copy of each.
	 */
	public static void load_init_screens() {
		load_init_screens(db);
	}
	
	/**
	 * Inserts the built-in screens in this fixed order through the handle given; onCreate passes
	 * its own handle because the static one is not set yet.
	 */
	private static void load_init_screens(SQLiteDatabase _db) {
		App.log(LOG_TAG, "load_init_screens");
		
		// Each insert is independent, so a failing screen reports a status and the rest are still
		// added.
		insert_screen_from_json(  JSON_12_HOUR, _db);
		insert_screen_from_json( JSON_TEXT_AND_BATTERY, _db);
		insert_screen_from_json( JSON_WORLD_TIME, _db);
		insert_screen_from_json( JSON_HOMETIME, _db);
		insert_screen_from_json( JSON_BIRTHDAY, _db);
		insert_screen_from_json( JSON_NEXT_APPOINTMENT, _db);
		insert_screen_from_json( JSON_WEATHER, _db);
		insert_screen_from_json( JSON_UNREAD_NEW, _db);
		insert_screen_from_json( JSON_NOW_PLAYING_V2, _db);
		insert_screen_from_json( JSON_INVERSION_PROPER, _db);
	}
	
	/**
	 * Built-in screen named Unread/missed (new), used when seeding a fresh database; the version 3
	 * upgrade step inserts a screen with this same name.
	 */
	private static final String JSON_UNREAD_NEW = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Unread/missed (new)\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":51.0,\"mode\":0,\"mono_thresh\":190,\"dither_mode\":0,\"rotate\":0,\"static_image_id\":14,\"w\":51.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":4,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"SMS icon\",\"height\":55,\"background_colour\":0,\"pos_x\":2,\"pos_y\":52,\"width\":57}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":14,\"countdown_mode\":0,\"content\":0,\"animate\":2,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":58,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%e %b\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":16,\"countdown_mode\":0,\"content\":0,\"animate\":1,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Date\",\"height\":41,\"background_colour\":0,\"pos_x\":2,\"pos_y\":126,\"width\":142}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%S\",\"dynamic_content\":3,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Missed\",\"height\":34,\"background_colour\":0,\"pos_x\":39,\"pos_y\":60,\"width\":41}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%G1\",\"dynamic_content\":3,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Gmail\",\"height\":34,\"background_colour\":0,\"pos_x\":106,\"pos_y\":95,\"width\":37}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":38.0,\"mode\":0,\"mono_thresh\":50,\"dither_mode\":0,\"rotate\":0,\"static_image_id\":15,\"w\":38.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":4,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Calls icon\",\"height\":43,\"background_colour\":0,\"pos_x\":75,\"pos_y\":58,\"width\":42}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%M\",\"dynamic_content\":3,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Calls\",\"height\":37,\"background_colour\":0,\"pos_x\":108,\"pos_y\":60,\"width\":31}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":28.0,\"mode\":0,\"mono_thresh\":110,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":30,\"w\":37.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":4,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Gmail icon\",\"height\":38,\"background_colour\":0,\"pos_x\":75,\"pos_y\":98,\"width\":45}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%B%\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"New layer\",\"height\":33,\"background_colour\":0,\"pos_x\":1,\"pos_y\":93,\"width\":68}}],\"canvas_version\":45}";
	
	/**
	 * Built-in screen named Weather, seeded on fresh installs; the version 3 upgrade step also
	 * adds a screen with this name.
	 */
	private static final String JSON_WEATHER = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Weather\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":68.0,\"mode\":1,\"mono_thresh\":20,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":0,\"w\":68.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":4,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Weather img\",\"height\":72,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":72}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":14,\"countdown_mode\":0,\"content\":0,\"animate\":2,\"align_image\":1,\"text_colour\":2,\"align\":1,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":72,\"background_colour\":0,\"pos_x\":0,\"pos_y\":60,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%N: %C\u00b0C (%S)\",\"dynamic_content\":4,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":2,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":2,\"active\":true,\"wrap\":0,\"name\":\"Temp\",\"height\":62,\"background_colour\":1,\"pos_x\":60,\"pos_y\":0,\"width\":82}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%e %b\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":0,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Date\",\"height\":34,\"background_colour\":1,\"pos_x\":0,\"pos_y\":134,\"width\":72}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"dynamic_format\":\"%B%\",\"dynamic_content\":0,\"countdown_time\":0,\"dynamic_value_index\":0,\"font\":7,\"countdown_mode\":0,\"content\":3,\"animate\":0,\"align_image\":1,\"text_colour\":2,\"align\":2,\"active\":true,\"wrap\":1,\"name\":\"Battery\",\"height\":34,\"background_colour\":0,\"pos_x\":66,\"pos_y\":134,\"width\":78}}],\"canvas_version\":45}";
	
	/**
	 * Built-in screen named Next appointment (New), seeded on fresh installs; the version 2
	 * upgrade step inserts a screen of the same name.
	 */
	private static final String JSON_NEXT_APPOINTMENT = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Next appointment (New)\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":9,\"content\":0,\"animate\":2,\"text_colour\":2,\"align\":0,\"active\":true,\"dynamic_content\":0,\"name\":\"Time\",\"height\":51,\"background_colour\":1,\"pos_x\":8,\"pos_y\":11,\"width\":127}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%R %ET\",\"wrap\":0,\"countdown_time\":0,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":2,\"content\":3,\"animate\":0,\"text_colour\":1,\"align\":0,\"active\":true,\"dynamic_content\":2,\"name\":\"App time\",\"height\":58,\"background_colour\":2,\"pos_x\":0,\"pos_y\":59,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"(%H:%M) \",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":1370476800,\"countdown_mode\":1,\"dynamic_value_index\":0,\"font\":4,\"content\":2,\"animate\":0,\"text_colour\":1,\"align\":2,\"active\":true,\"dynamic_content\":0,\"name\":\"Countdown\",\"height\":34,\"background_colour\":0,\"pos_x\":63,\"pos_y\":90,\"width\":81}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%R %ET\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"dynamic_value_index\":1,\"font\":2,\"content\":3,\"animate\":0,\"text_colour\":2,\"align\":0,\"active\":true,\"dynamic_content\":2,\"name\":\"App 2\",\"height\":38,\"background_colour\":0,\"pos_x\":0,\"pos_y\":116,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%EL\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":1,\"content\":3,\"animate\":0,\"text_colour\":1,\"align\":0,\"active\":true,\"dynamic_content\":2,\"name\":\"Location\",\"height\":21,\"background_colour\":0,\"pos_x\":0,\"pos_y\":99,\"width\":85}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"(%H:%M) \",\"static_text\":\"\",\"countdown_format\":\"(%H:%M) \",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":1371081600,\"countdown_mode\":1,\"dynamic_value_index\":1,\"font\":4,\"content\":2,\"animate\":0,\"text_colour\":2,\"align\":2,\"active\":true,\"dynamic_content\":0,\"name\":\"Countdown 2\",\"height\":25,\"background_colour\":0,\"pos_x\":67,\"pos_y\":143,\"width\":77}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%EL\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"dynamic_value_index\":1,\"font\":1,\"content\":3,\"animate\":0,\"text_colour\":2,\"align\":0,\"active\":true,\"dynamic_content\":2,\"name\":\"Location 2\",\"height\":16,\"background_colour\":0,\"pos_x\":0,\"pos_y\":152,\"width\":85}}],\"canvas_version\":45}";
	
	/**
	 * Built-in screen named Birthday, added only when a database is first created.
	 */
	private static final String JSON_BIRTHDAY = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Birthday\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%e %b\",\"static_text\":\"\",\"countdown_format\":\"%R\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":7,\"content\":0,\"animate\":0,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Month\",\"height\":41,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":103}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%R\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":9,\"content\":0,\"animate\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":49,\"background_colour\":1,\"pos_x\":0,\"pos_y\":61,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"Birthday %Dd\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":1375696846,\"font\":6,\"content\":2,\"animate\":0,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Birthday\",\"height\":43,\"background_colour\":1,\"pos_x\":0,\"pos_y\":125,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"%T\u00b0\",\"dynamic_content\":1,\"countdown_time\":0,\"font\":7,\"content\":3,\"animate\":0,\"text_colour\":2,\"align\":2,\"active\":true,\"wrap\":1,\"name\":\"Temp\",\"height\":36,\"background_colour\":1,\"pos_x\":66,\"pos_y\":0,\"width\":78}}],\"canvas_version\":45}";
	
	/**
	 * Built-in screen named Hometime, added only when a database is first created.
	 */
	private static final String JSON_HOMETIME = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Hometime\",\"height\":0,\"background_colour\":2,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%K\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"font\":9,\"content\":0,\"animate\":2,\"text_colour\":1,\"align\":2,\"active\":true,\"dynamic_content\":0,\"name\":\"Time\",\"height\":54,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":140}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%L\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"font\":10,\"content\":0,\"animate\":2,\"text_colour\":1,\"align\":2,\"active\":true,\"dynamic_content\":0,\"name\":\"Time 2\",\"height\":52,\"background_colour\":0,\"pos_x\":0,\"pos_y\":34,\"width\":140}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%N\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"font\":10,\"content\":0,\"animate\":2,\"text_colour\":1,\"align\":2,\"active\":true,\"dynamic_content\":0,\"name\":\"Time 3\",\"height\":53,\"background_colour\":0,\"pos_x\":0,\"pos_y\":68,\"width\":140}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"home\",\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":0,\"countdown_mode\":0,\"font\":5,\"content\":1,\"animate\":0,\"text_colour\":2,\"align\":0,\"active\":true,\"dynamic_content\":0,\"name\":\"Label\",\"height\":51,\"background_colour\":1,\"pos_x\":0,\"pos_y\":117,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"%H:%M\",\"dynamic_format\":\"\",\"wrap\":1,\"countdown_time\":1370538028,\"countdown_mode\":0,\"font\":10,\"content\":2,\"animate\":2,\"text_colour\":2,\"align\":2,\"active\":true,\"dynamic_content\":0,\"name\":\"Countdown\",\"height\":43,\"background_colour\":0,\"pos_x\":24,\"pos_y\":123,\"width\":118}}],\"canvas_version\":45}";
	
	/**
	 * Built-in screen named 12 hour, the first one load_init_screens inserts.
	 */
	private static final String JSON_12_HOUR = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"12 hour\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":17,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"time_format\":\"%I:%M\",\"static_text\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"font\":9,\"index\":1,\"content\":0,\"align\":1,\"text_colour\":2,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":55,\"background_colour\":1,\"pos_x\":0,\"pos_y\":54,\"width\":144,\"timezone\":\"Local\"}},{\"type\":\"LayerText\",\"properties\":{\"time_format\":\"%d %b\",\"static_text\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"font\":5,\"index\":2,\"content\":0,\"align\":1,\"text_colour\":2,\"active\":true,\"wrap\":1,\"name\":\"Date\",\"height\":39,\"background_colour\":1,\"pos_x\":0,\"pos_y\":5,\"width\":144,\"timezone\":\"Local\"}},{\"type\":\"LayerText\",\"properties\":{\"time_format\":\"%p\",\"static_text\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"font\":10,\"index\":3,\"content\":0,\"align\":1,\"text_colour\":2,\"active\":true,\"wrap\":1,\"name\":\"AMPM\",\"height\":51,\"background_colour\":1,\"pos_x\":0,\"pos_y\":101,\"width\":144,\"timezone\":\"Local\"}}],\"canvas_version\":45}";
	/**
	 * Built-in screen named Text watch & battery, added only when a database is first created.
	 */
	private static final String JSON_TEXT_AND_BATTERY = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Text watch & battery\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"%B%\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":10,\"content\":3,\"animate\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Battery\",\"height\":52,\"background_colour\":0,\"pos_x\":0,\"pos_y\":116,\"width\":130}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%K\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":9,\"content\":0,\"animate\":2,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":48,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%L\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":10,\"content\":0,\"animate\":1,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Time 2\",\"height\":56,\"background_colour\":0,\"pos_x\":0,\"pos_y\":38,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%N\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":10,\"content\":0,\"animate\":2,\"text_colour\":2,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Time 3\",\"height\":51,\"background_colour\":0,\"pos_x\":0,\"pos_y\":75,\"width\":144}}],\"canvas_version\":45}";
	
	/**
	 * Built-in screen named World Time; one of its layers uses the America/Los_Angeles zone while
	 * the others use Local.
	 */
	private static final String JSON_WORLD_TIME = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"World Time\",\"height\":0,\"background_colour\":2,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%e %b\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":6,\"content\":0,\"animate\":0,\"text_colour\":1,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Date\",\"height\":45,\"background_colour\":0,\"pos_x\":6,\"pos_y\":2,\"width\":120}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":9,\"content\":0,\"animate\":0,\"text_colour\":1,\"align\":2,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":53,\"background_colour\":0,\"pos_x\":6,\"pos_y\":44,\"width\":130}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"America/Los_Angeles\",\"time_format\":\"LA %R\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":6,\"content\":0,\"animate\":0,\"text_colour\":1,\"align\":2,\"active\":true,\"wrap\":1,\"name\":\"LA Time\",\"height\":35,\"background_colour\":0,\"pos_x\":6,\"pos_y\":133,\"width\":132}},{\"type\":\"LayerText\",\"properties\":{\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"countdown_format\":\"\",\"dynamic_format\":\"%B%\",\"dynamic_content\":0,\"countdown_time\":0,\"font\":6,\"content\":3,\"animate\":0,\"text_colour\":1,\"align\":0,\"active\":true,\"wrap\":1,\"name\":\"Battery\",\"height\":44,\"background_colour\":0,\"pos_x\":8,\"pos_y\":96,\"width\":120}}],\"canvas_version\":45}";
	
	/**
	 * Built-in screen named Inversion, seeded on fresh installs; the version 6 upgrade step
	 * inserts a screen of the same name.
	 */
	private static final String JSON_INVERSION_PROPER = "{\"description\":\"\",\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Inversion\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%d/%m\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"%B%\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":10,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":600,\"layer_type\":2,\"animate\":1,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Date\",\"height\":53,\"background_colour\":0,\"pos_x\":0,\"pos_y\":116,\"width\":147}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%K\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":9,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":500,\"layer_type\":2,\"animate\":2,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Time\",\"height\":56,\"background_colour\":0,\"pos_x\":0,\"pos_y\":-6,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%L\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":10,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":800,\"layer_type\":2,\"animate\":1,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Time 2\",\"height\":53,\"background_colour\":0,\"pos_x\":0,\"pos_y\":36,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%N\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":10,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1100,\"layer_type\":2,\"animate\":2,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Time 3\",\"height\":54,\"background_colour\":0,\"pos_x\":0,\"pos_y\":76,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"%B/100\",\"dynamic_format\":\"%B%\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":true,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":7,\"content\":3,\"inverter\":true,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Phone battery\",\"height\":168,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":72}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":60.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":60.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"%n/100\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":true,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":7,\"content\":0,\"inverter\":true,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Watch battery\",\"height\":168,\"background_colour\":1,\"pos_x\":72,\"pos_y\":0,\"width\":72}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"ratio\":0.0,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"%S/59\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":true,\"dyn_right\":true,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":7,\"content\":0,\"inverter\":true,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Seconds\",\"height\":168,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":144}}],\"canvas_version\":45}";
	
	/**
	 * Built-in screen named Now Playing (plugin) v2, seeded on fresh installs; the version 5
	 * upgrade step inserts a screen of the same name.
	 */
	private static final String JSON_NOW_PLAYING_V2 = "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":{\"name\":\"Now Playing (plugin) v2\",\"height\":0,\"background_colour\":2,\"pos_x\":0,\"pos_y\":0,\"width\":0}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"plugin_uid\":\"com.cynelin.canvasnowplayingplugin,2\",\"image\":{\"ext_h\":24.0,\"ext_w\":144.0,\"flip\":false,\"h\":100.0,\"mode\":3,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":100.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":7,\"content\":4,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1400,\"layer_type\":2,\"animate\":3,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Art\",\"height\":100,\"background_colour\":2,\"pos_x\":44,\"pos_y\":68,\"width\":100}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"plugin_uid\":\"com.cynelin.canvasnowplayingplugin,1\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"%A\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":5,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":15,\"content\":3,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1100,\"layer_type\":2,\"animate\":2,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":1,\"align_image\":0,\"align\":2,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Artist\",\"height\":30,\"background_colour\":0,\"pos_x\":0,\"pos_y\":0,\"width\":144}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%H\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":8,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":1,\"align_image\":1,\"align\":1,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Hour\",\"height\":37,\"background_colour\":0,\"pos_x\":0,\"pos_y\":85,\"width\":45}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%M\",\"static_text\":\"\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":0,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":8,\"content\":0,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":1000,\"layer_type\":2,\"animate\":0,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":1,\"align_image\":1,\"align\":1,\"vibrate\":0,\"active\":true,\"wrap\":1,\"name\":\"Minute\",\"height\":37,\"background_colour\":0,\"pos_x\":0,\"pos_y\":120,\"width\":45}},{\"type\":\"LayerText\",\"properties\":{\"vibrate_pat\":\"2\",\"timezone\":\"Local\",\"time_format\":\"%R\",\"static_text\":\"\",\"plugin_uid\":\"com.cynelin.canvasnowplayingplugin,1\",\"image\":{\"ext_h\":0.0,\"ext_w\":0.0,\"flip\":false,\"h\":0.0,\"mode\":0,\"mono_thresh\":150,\"dither_mode\":2,\"rotate\":0,\"static_image_id\":12,\"w\":0.0},\"countdown_format\":\"%Dd %H:%M:%S\",\"dynamic_size_format\":\"\",\"dynamic_format\":\"%T\",\"countdown_time\":0,\"dyn_left\":false,\"dyn_right\":false,\"dyn_top\":false,\"dynamic_content\":5,\"dyn_bottom\":false,\"countdown_mode\":0,\"dynamic_value_index\":0,\"font\":3,\"content\":3,\"inverter\":false,\"autohide\":false,\"animate_duration_ms\":800,\"layer_type\":2,\"animate\":1,\"analogue_sec_width\":2,\"analogue_min_width\":3,\"analogue_hour_width\":5,\"text_colour\":2,\"align_image\":1,\"align\":0,\"vibrate\":0,\"active\":true,\"wrap\":0,\"name\":\"Title\",\"height\":40,\"background_colour\":1,\"pos_x\":0,\"pos_y\":28,\"width\":144}}],\"canvas_version\":45}";
}
