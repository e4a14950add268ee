/*
 * Appends timestamped lines to a log file on external storage, opening it on first use and naming
 * it after the time of that first line. A line is flushed when the caller asks, or when more than
 * flushPer milliseconds have passed since the last flush. close drops the writer, so the next line
 * opens a fresh file. createDiagnostics sends a non-fatal Crashlytics report and shows a status
 * message.
 */
package com.cynelin.pebblecanvas.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.CrashlyticsListener;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Write log lines to a file, flushing periodically */

@SuppressLint("SimpleDateFormat")
public class LogBuffer {
	public static final String KEY_DIAGNOSTICS_COMMENTS = "diagnostics_comments";
	public static final String KEY_IS_PEBBLE_CONNECTED = "is_pebble_connected";
	public static final String KEY_IS_DATA_INITED = "is_data_inited";
	public static final String KEY_CURRENT_FW = "current_fw";
	public static final String KEY_PEBBLE_ANDROID_APP_VER = "current_pebble_android_app_ver";
	public static final String KEY_TIMED_OUT = "timed_out";
	public static final String KEY_RUNNING_IN_SDK = "running_in_sdk";
	public static final String KEY_SERVICE_DELAY = "service_delay";
	public static final String KEY_ACTIVE_SCREEN_JSON = "active_screen_json";
	public static final String KEY_LOG_FILE = "log_file";
	
	private static final int flushPer = 10000;

	/**
	 * Starts at 0, so the very first line is always flushed: the elapsed time is then the whole
	 * epoch clock, far above 10000.
	 */
	private static long flushTime;
	private static BufferedWriter out;

	public static void logFile(String s, boolean flush) {
		try {
			String date = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(new Date());
			// If opening fails, out stays null and the next call tries again under a new file
			// name. On any IOException the line is dropped and the error only goes to logcat.
			if (out == null) {
				File file = new File("/storage/extSdCard/canvas_" + date + ".log");
		        FileWriter writer = new FileWriter(file);
		        out = new BufferedWriter(writer);
			}
		    out.write(date + ": " + s + "\r\n");
		    if (flush || (System.currentTimeMillis() - flushTime) > flushPer) {
		    	out.flush();
		    	flushTime = System.currentTimeMillis();
		    }
		} catch (IOException e) {
		    Log.e("PEBBLE_CANVAS", "Could not write log file " + e.getMessage());
		}
	}
	
	public static void close() {
		if (out != null)
			try {
				out.close();
				// Reached only when close succeeds; after a failed close, out keeps the old
				// writer.
				out = null;
			} catch (IOException e) {
		    	Log.e("PEBBLE_CANVAS", "Could not close log file " + e.getMessage());
			}
	}
	
	public static void createDiagnostics() {
		Crashlytics.logException(new Throwable("Diagnostics: " + System.currentTimeMillis()));
		Status.update_status(R.string.sending_diagnostics);
	}
	
	public static class CrashReportListener implements CrashlyticsListener {

		@Override
		public void crashlyticsDidDetectCrashDuringPreviousExecution() {
			Log.i("PEBBLE_CANVAS","crashlyticsDidDetectCrashDuringPreviousExecution");
		}
		
	}
	
}
