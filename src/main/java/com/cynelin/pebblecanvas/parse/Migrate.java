package com.cynelin.pebblecanvas.parse;

import com.cynelin.pebblecanvas.App;

/**
 * Migrate holds the backend schema and key names, and the entry point for migrating backend data
 *
 */
public class Migrate {

    private static final String logTag = Migrate.class.getSimpleName();

    /**
     * The backend class every upload and query uses; changing it points at a different table, so
     * existing uploads no longer show.
     */
    public static final String SCHEMA_BACKENDSCREEN = "parsescreen4";
    public static final String OBJECT_ID = "objectId";
    public static final String KEY_NAME = "name";
    /**
     * These key names must match the columns of objects already stored.
     */
    public static final String KEY_JSON = "json";
    public static final String KEY_CANVAS_VERSION = "canvas_version";
    public static final String KEY_AUTHOR_NAME = "author_name";
    public static final String KEY_USER_HASH = "user_hash";
    public static final String KEY_DOWNLOADS = "downloads";
    /**
     * Filled in by parse.com itself and never written here.
     */
    public static final String KEY_CREATED = "createdAt";   /* parse.com column, handled automatically */

    /**
     * Currently only logs; nothing is moved.
     */
    public static void migrate() {
        App.log(logTag, "migrate()");
    }


}
