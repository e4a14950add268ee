/*
 * Uploads screens to the parse.com store, fetches one back by object ID, and provides the gzip
 * helpers both paths use. upload_screen gzips the screen JSON with compressToBytes and saves it in
 * the background, and ParseScreen.fromParseObject reverses this with decompress(byte[]). Both
 * network calls report their outcome through Status messages and PebbleBus events: a store refresh
 * after an upload, or a store screen to show after a load. The String compress/decompress pair
 * carries raw gzip bytes inside a String.
 */
package com.cynelin.pebblecanvas.parse;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.events.EventRefreshStore;
import com.cynelin.pebblecanvas.events.EventShowStoreScreen;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Backend handles uploading and downloading of screens to the parse.com backend
 *
 */
public class Backend {

	private static final String logTag = Backend.class.getSimpleName();
	private static final String ANALYTICS_CAT = "backend";
	/**
	 * ISO-8859-1 maps each of the 256 byte values to exactly one char and back, so gzip bytes
	 * survive the String round trip; for example, the gzip header bytes 0x1F 0x8B become U+001F
	 * and U+008B and then turn back into the same bytes.
	 */
	private static final String CHARSET = "ISO-8859-1";

	/**
	 * decompress(String) removes every occurrence of this one-char string from its result.
	 */
	private static final char[] EXTENDED_ASCII_JUNK = {194};
	private static final String EXTENDED_ASCII_JUNK_STR = new String(EXTENDED_ASCII_JUNK);


    /**
     * Only the gzip step can throw IOException here, because network failures arrive later in the
     * save callback.
     */
    public static void upload_screen(Screen screen) throws IOException {

        /* User must be logged in to upload screens to the store */
        if (Settings.stackmob_email == null) {
            App.log(logTag, "stackmob email null");
            return;
        }

        Analytics.event(ANALYTICS_CAT, "upload_to_store", null, null);

        App.log(logTag, "upload_screen");

        // A new object is created on each call, so uploading the same screen twice makes two store
        // entries, each with its download count starting at 0.
        final ParseObject parseObj = new ParseObject(Migrate.SCHEMA_BACKENDSCREEN);
        parseObj.put(Migrate.KEY_NAME, screen.getName());

        byte[] json_gzip = compressToBytes(screen.to_json());
        parseObj.put(Migrate.KEY_JSON, json_gzip);

        parseObj.put(Migrate.KEY_CANVAS_VERSION, App.canvas_installed_version);
        parseObj.put(Migrate.KEY_AUTHOR_NAME, Settings.stackmob_author_name == null?
                "": Settings.stackmob_author_name);
        parseObj.put(Migrate.KEY_DOWNLOADS, 0);
        // Only String.hashCode of the email is stored, so equal emails always give the same
        // user_hash; for example, "a" stores 97.
        parseObj.put(Migrate.KEY_USER_HASH, Settings.stackmob_email.hashCode());

        // The save runs asynchronously, so upload_screen returns before the outcome is known.
        parseObj.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Successful save

                    App.log(logTag, "..screen save success id = " + parseObj.getObjectId());
                    Status.update_status(R.string.screen_uploaded);

                    /* tell the store to refresh its list */
                    PebbleBus.post(new EventRefreshStore());

                } else {
                    // Failed...
                    App.log(logTag, "..screen save failure: " + e.getMessage());
                    Status.update_status(R.string.failed_to_upload_screen);
                }
            }

        });
    }

	/**
	 * Load a screen from the backend datastore based on its ID
	 * Only screens created with a Canvas version not newer than the installed version are found;
	 *   an error status is shown if none is found
	 * @param screen_id the backend object ID of the screen to display
	 */
	public static void load_screen_from_id_and_display(String screen_id) {

        // Both conditions apply together, so an existing ID whose screen was made with a newer
        // Canvas version returns an empty list and shows the not-found status.
        ParseQuery<ParseObject> queryP = ParseQuery.getQuery(Migrate.SCHEMA_BACKENDSCREEN);
        queryP.whereLessThanOrEqualTo(Migrate.KEY_CANVAS_VERSION, App.canvas_installed_version);
        queryP.whereEqualTo(Migrate.OBJECT_ID, screen_id);

        queryP.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> result, ParseException e) {
                if (e == null) {
                    App.assert_thread(logTag, false, "item success");

                    App.log(logTag, "item success: " + result.size());
                    if (!result.isEmpty()) {

                        try {
                            // Only the first match is used; an object ID should match at most one
                            // row.
                            ParseScreen ps = ParseScreen.fromParseObject(result.get(0));

                            EventShowStoreScreen event = new EventShowStoreScreen();
                            event.screen_to_show = ps;
                            PebbleBus.post(event);
                        } catch (NullPointerException npe) {

                            App.exception(logTag, npe);
                            Status.update_status(R.string.invalid_screen_file);
                        } catch (IOException ioe) {

                            App.exception(logTag, ioe);
                            Status.update_status(R.string.invalid_screen_file);
                        }
                    } else {

                        App.log(logTag, "item empty");

                        /* could be invalid ID so report error */
                        Status.update_status(R.string.store_screen_not_found);
                    }
                } else {
                    App.exception(logTag, e);

                    /* could be invalid ID so report error */
                    Status.update_status(R.string.error_loading_store_screen);
                }
            }
        });
	}

	/**
	 * A null or empty input is returned unchanged; otherwise the text is encoded with the platform
	 * default charset before gzipping.
	 */
	public static String compress(String input) throws IOException {

		String outStr;
		if (input == null || input.length() == 0) {
			outStr = input;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(input.getBytes());
			// Closing finishes the deflater and writes the gzip trailer; reading out before this
			// would yield a truncated stream.
			gzip.close();
			outStr = out.toString(CHARSET);

			App.log(logTag, "compress String in: " + input.length() +
					" out: " + outStr.length());
		}
		return outStr;
	}

    public static byte[] compressToBytes(String input) throws IOException {

        byte[] result;
        if (input == null || input.length() == 0) {
            // Empty or null input gives a zero-length array, which decompress(byte[]) turns back
            // into an empty string.
            result = new byte[0];
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(input.getBytes());
            gzip.close();
            result = out.toByteArray();
        }
        return result;
    }

	public static String decompress(String input) throws IOException {
		String res;
		if (input == null || input.length() == 0) {
			res = input;
		} else {

			// getBytes(CHARSET) undoes the ISO-8859-1 mapping in compress and restores the exact
			// gzip bytes.
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(input.getBytes(CHARSET)));
			// The text itself was encoded with the platform default charset, as compressToBytes does.
			BufferedReader bf = new BufferedReader(new InputStreamReader(gis));
			String line;
			StringBuffer outStr = new StringBuffer();

			// readLine strips the terminator from each line, so lines are appended without
			// separators.
			while ((line = bf.readLine()) != null) {
				outStr.append(line);
			}
			res = outStr.toString().replace(EXTENDED_ASCII_JUNK_STR, "");
			App.log(logTag, "decompress String in: " + input.length() + " out: " + res.length());
		}
		return res;
	}

    public static String decompress(byte[] bytes) throws IOException {

        // Unlike the String overload, which returns null input as null, this overload returns an
        // empty string for both null and empty input.
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes));
        // Decodes with the platform default charset, as the String path does.
        BufferedReader bf = new BufferedReader(new InputStreamReader(gis));
        String line;
        StringBuffer outStr = new StringBuffer();

        while ((line = bf.readLine()) != null) {
            outStr.append(line);
        }
        return outStr.toString();
    }

}
