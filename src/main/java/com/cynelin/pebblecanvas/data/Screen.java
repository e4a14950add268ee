/*
 * Holds one watch screen as an ordered list of layers plus metadata, and moves it to and from JSON
 * through one shared Gson that tags each layer with its concrete class name so the mixed layer
 * list can be rebuilt. After from_json parses a screen, it migrates the colours of data older than
 * version 60. init_after_load then trims the list to 26 entries, normalises text layers and sets
 * use from the exclusion settings. Copying, adding text layers and the dynamic-value lookup all
 * walk defs, and the two save methods write the same JSON into the app's external files directory.
 */
package com.cynelin.pebblecanvas.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.util.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Screen
{
    /**
     * Sentinel for image_mode that makes screen_uses_generic_dynamic_value ignore image layers
     * entirely.
     */
    private static final int NO_IMAGE = -1;
    /**
     * Screens parsed with a canvas_version below this have every layer's colours migrated in
     * from_json.
     */
    private static final int VERSION_NEW_COLOURS = 60;
    private static final String SCREEN_LOG_TAG = Screen.class.getSimpleName();
    /**
     * Id of a screen that has none yet; the no-argument constructor sets it, and Gson uses that
     * constructor, so parsed screens start with it too.
     */
    public static final long NO_ID = -1;

	/**
	 * Layers in order; the name of the layer at index 0 serves as the screen's name, and
	 * init_after_load keeps at most 26 entries.
	 */
	public ArrayList<Layer> defs;

    // not saved in json by Gson's default exclusion using transient
    public transient long id;
    /**
     * Set by init_after_load from Settings.screens_exclude: false when this screen's id is listed
     * there, true otherwise.
     */
    public transient boolean use;

	public String description;
	public String stackmob_id;
    public String parse_id;
    /**
     * Compared with VERSION_NEW_COLOURS on load; JSON without this key leaves it at 0, so its
     * layers get migrated.
     */
    public int canvas_version;

    /**
     * The adapter registered for Layer lets defs hold different Layer subclasses and still
     * round-trip through every method here that reads or writes JSON.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(Layer.class, new AbstractLayerAdapter()).create();

    public Screen()
    {
        id = NO_ID;
        defs = new ArrayList<Layer>();
        use = true;
        description = "";
        stackmob_id = null;
        parse_id = null;
    }

    public Screen(int ver)
    {
        this();
        canvas_version = ver;
    }

    public String to_json()
    {
        return gson.toJson(this);
    }

    /**
     * Returns null on any exception, from parsing or from a null parse result, so callers must
     * check. Migration changes only the object in memory; nothing is written back here.
     */
    public static Screen from_json(String jfinput)
    {
        try {
            Screen s = gson.fromJson(jfinput, Screen.class);
            App.log(SCREEN_LOG_TAG, "loading screen " + s.description + " from v" + s.canvas_version);
            // Example: a screen saved with canvas_version 45 has migrateColours run on every layer
            // and is stamped 60, so saving and reloading it will not migrate it twice.
            if (s.canvas_version < VERSION_NEW_COLOURS)
            {
                for (Layer l : s.defs) {
                    l.migrateColours();
                }
                s.canvas_version = VERSION_NEW_COLOURS;
            }
            return s;
        }
        catch (Exception e)
        {
            App.exception(SCREEN_LOG_TAG, e);
            return null;
        }
    }

    /**
     * Parses a JSON array of screens, the form save_backup_to_file writes, and returns null on
     * failure; unlike from_json it runs no colour migration.
     */
    public static List<Screen> screens_list_from_json(String jfinput)
    {
        List<Screen> s = null;

        try {
            // The anonymous TypeToken subclass keeps the element type that erasure would drop, so
            // Gson builds Screen objects rather than generic maps.
            Type listType = new TypeToken<ArrayList<Screen>>(){}.getType();
            s = gson.fromJson(jfinput, listType);
        }
        catch (Exception e)
        {
            App.exception(SCREEN_LOG_TAG, e);
        }
        return s;
    }

    /**
     * Requires at least one layer; an empty defs makes get(0) throw IndexOutOfBoundsException.
     */
    public String getName()
    {
        return defs.get(0).name;
    }

    public void init_after_load()
    {
        // limit the number of layers (including the background)
        if (defs.size() > 26)
        {
        	App.log(SCREEN_LOG_TAG, "screen '" + getName() + "' contains too many layers (" + defs.size() + " inc bg)");
        	// Removes from the end so earlier indices do not shift, keeping indices 0 to 25; with
        	// 30 entries, indices 29, 28, 27 and 26 go.
        	for (int n = defs.size() - 1; n > 25; n--)
        	{
        		App.log(SCREEN_LOG_TAG, "removing layer index " + n);
        		defs.remove(n);
        	}
        }

    	for (Layer l : defs)
        {
    		if (l instanceof LayerText)
    		{
    			LayerText lt = (LayerText) l;

                if (lt.content == 0)
            	{
            		// Gson fills fields directly, so re-running these setters with the stored
            		// values lets LayerText recompute whatever it derives from them.
            		lt.set_time_zone(lt.timezone);
            	}
                else if (lt.content == 2) // set countdown time
                {
                    lt.set_countdown_time(lt.countdown_time);
                }
                else if (lt.content == 4) // finish loading images
                {
                    lt.image.init_after_load();
                }
                else if (lt.content == 1)
                {
                    lt.animate = 0;
                }

                // Any layer_type below 2 is raised to 2, the value add_text_layer gives new
                // layers.
                if (lt.layer_type < 2)
                    lt.layer_type = 2;
            }
        }
        // init if being used on app or not
        if (Settings.screens_exclude.contains(id))
            use = false;
        else
            use = true;
    }

    /**
     * Asks every text layer to refresh its time zone offsets; other layer types are skipped.
     */
    public void set_time_zone_offsets()
    {
        for (Layer l : defs)
        {
            if (l instanceof LayerText)
            {
                LayerText lt = (LayerText) l;
                lt.set_time_zone_offsets();
            }
        }
    }

    /**
     * The copy is stamped with the installed canvas version, not the source's version.
     */
    public Screen deep_copy()
    {
        // produces an independent copy
        Screen cp = new Screen(App.canvas_installed_version);
        // The id is kept, so saving the copy with save_to_file targets the same file name as the
        // original while the first layer's name matches.
        cp.id = this.id;
        cp.description = this.description;
        cp.stackmob_id = this.stackmob_id;
        cp.parse_id = this.parse_id;
        cp.use = this.use;
        // A fresh list filled with each layer's copy() means adding or removing layers on the copy
        // leaves this screen's list untouched.
        cp.defs = new ArrayList<Layer>();

        for (Layer l : this.defs)
        {
            cp.defs.add(l.copy());
        }
        return cp;
    }

    /**
     * Appends to the end of defs either a default text layer or a copy of copy_from, whose copy()
     * must return a LayerText for the cast to succeed.
     */
    public void add_text_layer(LayerText copy_from)
    {
        // create a default text layer
        LayerText tl;

        if (copy_from == null)
        {
            // new layer from scratch
            tl = new LayerText();
            tl.active = true;
            tl.name = App.appContext.getString(R.string.new_layer);
            // The default box is 120 by 33 at offset (5,5), with white text on black and content
            // 0.
            tl.height = 33;
            tl.width = 120;
            tl.pos_x = 5;
            tl.pos_y = 5;
            tl.layer_type = 2;

            tl.content = 0;
            tl.background_colour = Colours.getInstance().getColour("Black").intValue;
            tl.text_colour = Colours.getInstance().getColour("White").intValue;
            tl.font = Font.FONT_KEY_ANDROID_GOTHIC_28_BOLD;
            tl.time_format = "%R"; // 24 hour clock and minutes
            tl.countdown_format = "%Dd %H:%M:%S";
            tl.timezone = "Local";
            tl.wrap = 1;
        }
        else // copy of existing
        {
            tl = (LayerText) copy_from.copy();
        }

        this.defs.add(tl);
    }

    /**
     * Returns the file even when writing failed, because IOExceptions here are only logged.
     */
    public File save_to_file() {
        App.assert_thread(SCREEN_LOG_TAG, false, "save_to_file");

        // For example, id 12 and name "My Watch" give "12_My_Watch.pcs". Spaces and slashes are replaced.
        String filename = this.id + "_" + getName().replace(' ', '_').replace('/', '_') + ".pcs";
        App.log(SCREEN_LOG_TAG, "save_to_file: '" + filename + "'");
        File f = new File(App.appContext.getExternalFilesDir(null), filename);
        f.delete(); // ensure no preexisting content

        //write the bytes in file
        BufferedWriter bw = null;

        try {
            FileWriter fw = new FileWriter(f);
            bw = new BufferedWriter(fw);
            bw.write(this.to_json());
            bw.close();
        } catch (IOException ioe) {
            App.exception(SCREEN_LOG_TAG, ioe);
        }
        finally
        {
            // Closes the writer when the try block failed after creating it, such as when write
            // threw.
            if (bw != null)
            {
                try {
                    bw.close();
                } catch (IOException ioe) {
                    App.exception(SCREEN_LOG_TAG, ioe);
                }
            }
        }
        return f;
    }

    // backup
    public static File save_backup_to_file(List<Screen> screens) {
        App.assert_thread(SCREEN_LOG_TAG, false, "save_backup_to_file");

        // A timestamp to the second keeps backup names distinct between seconds; Locale.UK keeps
        // the digits ASCII whatever the device locale.
        String date_now = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.UK).format(new Date());
        String filename = "canvas_backup_" + date_now + ".pcsb";
        App.log(SCREEN_LOG_TAG, "save_backup_to_file: '" + filename + "'");
        File f = new File(App.appContext.getExternalFilesDir(null), filename);
        f.delete(); // ensure no preexisting content

        //write the bytes in file
        BufferedWriter bw = null;

        try {
            FileWriter fw = new FileWriter(f);
            bw = new BufferedWriter(fw);
            // The whole list is written as one JSON array, the form screens_list_from_json reads
            // back.
            bw.write(gson.toJson(screens));
            bw.close();
        } catch (IOException ioe) {
            App.exception(SCREEN_LOG_TAG, ioe);
        }
        finally
        {
            if (bw != null)
            {
                try {
                    bw.close();
                } catch (IOException ioe) {
                    App.exception(SCREEN_LOG_TAG, ioe);
                }
            }
        }

        return f;
    }

    /**
     * Hashes only the layer list, so id, description and version do not affect the value.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((defs == null) ? 0 : defs.hashCode());
		return result;
	}

    /**
     * Same check with image layers ignored, by passing NO_IMAGE.
     */
    public static boolean screen_uses_generic_dynamic_value(Screen s, int dynamic_content, String mask)
    {
        return screen_uses_generic_dynamic_value(s, dynamic_content, mask, NO_IMAGE);
    }

    /**
     * Returns true at the first active text layer that uses dynamic_content with mask, or, when
     * image_mode is not NO_IMAGE, whose image has that mode; a null screen gives false.
     */
    public static boolean screen_uses_generic_dynamic_value(Screen s, int dynamic_content, String mask, int image_mode)
    {
		boolean ret = false;

        if (s != null) {
            for (Layer l : s.defs) {
                if (l instanceof LayerText) {
                    LayerText lt = (LayerText) l;
                    if (lt.active) {
                        // Content 3 matches when dynamic_content is equal and mask occurs in
                        // dynamic_format, or in dynamic_size_format if any of the four dyn_ edge
                        // flags is set. Example: mask "X" with dynamic_format null and
                        // dynamic_size_format "aXb" matches only if dyn_top, dyn_left, dyn_right
                        // or dyn_bottom is true.
                        if (lt.content == 3) {
                            if ((lt.dynamic_content == dynamic_content) &&
                                    (((lt.dynamic_format != null) && lt.dynamic_format.contains(mask)) ||
                                            ((lt.dyn_bottom || lt.dyn_left || lt.dyn_right || lt.dyn_top) && (lt.dynamic_size_format != null) && lt.dynamic_size_format.contains(mask)))) {
                                ret = true;
                                break;
                            }
                        }
                        else if (image_mode != NO_IMAGE && lt.content == 4 && lt.image != null)
                        {
                            if (lt.image.mode == image_mode) {
                                ret = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Wraps each layer as an object with "type", the class's simple name, and "properties", its
     * fields. Reading looks the name up inside Layer's package, so subclasses must live there, and
     * renaming one stops saved files from loading.
     */
    private static class AbstractLayerAdapter implements JsonSerializer<Layer>, JsonDeserializer<Layer> {
        private static final String LAYER_SUBCLASS_PREFIX = Layer.class.getPackage().getName() + ".";
        private static final String TYPE = "type";
        private static final String PROPERTIES = "properties";

        @Override
        public JsonElement serialize(Layer src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject result = new JsonObject();
            result.add(TYPE, new JsonPrimitive(src.getClass().getSimpleName()));
            // Serialising with the runtime class instead of Layer avoids re-entering this adapter,
            // which is registered for Layer itself, and writes the subclass's own fields.
            result.add(PROPERTIES, context.serialize(src, src.getClass()));
            return result;
        }

        @Override
        public Layer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            JsonObject jsonObject = json.getAsJsonObject();
            String type = jsonObject.get(TYPE).getAsString();
            JsonElement element = jsonObject.get(PROPERTIES);

            try {
                // For example, type "LayerText" loads com.cynelin.pebblecanvas.data.LayerText; an
                // unknown name becomes a JsonParseException, which from_json catches and turns
                // into null.
                return context.deserialize(element, Class.forName(LAYER_SUBCLASS_PREFIX + type));
            } catch (ClassNotFoundException cnfe) {
                throw new JsonParseException("Unknown element type: " + type, cnfe);
            }
        }
    }
}
