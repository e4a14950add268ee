package com.cynelin.pebblecanvas.parse;

import com.parse.ParseObject;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Screen;

import java.io.IOException;

/**
 * ParseScreen is a wrapper object that contains additional information about a screen from the
 *   store.
 * parseObject - the backend object that was originally downloaded
 * screen - the screen that was downloaded
 * author_name, user_hash, name - details of the uploaded screen
 * downloads - the screen download count
 *
 */
public class ParseScreen {

	private static final String logTag = ParseScreen.class.getSimpleName();

    public ParseObject parseObject;
	public Screen screen;
	public String author_name;
	public int user_hash;
	public String name;
	public int downloads;

    /**
     * Never throws in practice: any failure is logged and a partly filled ParseScreen is still
     * returned, with screen and parseObject possibly null, so callers must check them.
     */
    public static ParseScreen fromParseObject(ParseObject parseObj) throws IOException {
        ParseScreen parseScreen = new ParseScreen();

        for (String key : parseObj.keySet()) {
            Object obj = parseObj.get(key);
            App.log(logTag, "key = " + key + " type = " +
                    obj.getClass());
        }

        final byte[] bytes = parseObj.getBytes(Migrate.KEY_JSON);
        // Only logged; decompress(byte[]) maps null to "", which Screen.from_json then receives.
        if (bytes == null) {
            App.log(logTag, "bytes null");
        }

        try {
            parseScreen.author_name = parseObj.getString(Migrate.KEY_AUTHOR_NAME);
            parseScreen.downloads = parseObj.getInt(Migrate.KEY_DOWNLOADS);
            parseScreen.user_hash = parseObj.getInt(Migrate.KEY_USER_HASH);
            parseScreen.name = parseObj.getString(Migrate.KEY_NAME);
            App.log(logTag, "name: " + parseScreen.name);

            String jsonString = Backend.decompress(bytes);

            parseScreen.screen = Screen.from_json(jsonString);

            // Set before init_after_load so the screen keeps its backend ID.
            parseScreen.screen.parse_id = parseObj.getObjectId();
            parseScreen.screen.init_after_load();

            parseScreen.parseObject = parseObj;
        } catch (Exception e) {
            App.exception(logTag, e);
        }
        return parseScreen;
    }
}
