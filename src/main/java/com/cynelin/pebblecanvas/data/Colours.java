/*
 * Loads a colour palette from a bundled asset once and indexes each entry by name, by its ARGB int
 * and by a packed one-byte form. getInstance builds the single shared instance lazily. Callers
 * then look colours up by name, snap any ARGB colour onto the palette's four levels per channel
 * with getNearestColor, or find a byte-wise inverse with invert, whose results are cached per
 * input colour. Lookups that find nothing return null.
 */
package com.cynelin.pebblecanvas.data;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.util.AssetUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Colours {

    private static final String TAG = "Colors";

    private static final String FIELD_IDENTIFIER = "identifier";
    private static final String FIELD_HTML = "html";
    private static final String COLOR_DEFINITIONS_FILE_NAME = "snowy_colours.zip";

    /**
     * Width of one channel level: 255 / 3.0 truncates to 85, giving the levels 0, 85, 170 and 255.
     */
    private static final int STEP_4_BITS = (int) (255 / 3.0);
    /**
     * Stays null until the first getInstance call builds it.
     */
    private static Colours sInstance;
    /**
     * Keys are upper-cased identifiers, so name lookups ignore case.
     */
    private Map<String, Details> mIdentifierToDetailsMap = new HashMap<String, Details>();
    private SparseArray<Details> mIntToDetailsMap = new SparseArray<Colours.Details>();
    /**
     * Keyed by Details.byteValue; invert uses it to find the palette entry for a computed byte.
     */
    private SparseArray<Details> mByteToDetailsMap = new SparseArray<Details>();
    /**
     * Caches invert results under the raw colour passed in, not the snapped one, so ints that snap
     * to the same entry each get their own slot.
     */
    private SparseArray<Details> mInvertMap = new SparseArray<Details>();

    private Colours(Context context) {
        try {
            // Each top-level value in the JSON must be an object with identifier and html strings;
            // the top-level keys only serve to fetch those objects.
            String json = AssetUtil.getFileAsString(context, COLOR_DEFINITIONS_FILE_NAME, true);
            JSONObject items = new JSONObject(json);
            Iterator<String> iter = items.keys();
            while (iter.hasNext()) {
                JSONObject item = items.getJSONObject(iter.next());
                String identifier = item.getString(FIELD_IDENTIFIER);
                String html = item.getString(FIELD_HTML);
                Details details = new Details(identifier, html);
                mIdentifierToDetailsMap.put(identifier.toUpperCase(Locale.US), details);
                // A later entry with the same int or byte replaces an earlier one in these two
                // maps.
                mIntToDetailsMap.put(details.intValue, details);
                mByteToDetailsMap.put(details.byteValue, details);
                App.log(TAG, "adding colour " + identifier + " int = " + details.intValue + 
                        " byte = " + details.byteValue + " (" +
                        Colours.printBits(details.byteValue) + ")");

            }
            // Transparent entry added by hand with int 0, which makes byteValue return 0, distinct
            // from black's 0xC0; it is skipped if anything earlier in the try throws.
            String identifier = "GColorClear";
            String html = "#00000000";
            Details gColourClear = new Details(identifier, html, 0);
            mIdentifierToDetailsMap.put(identifier.toUpperCase(Locale.US), gColourClear);
            mIntToDetailsMap.put(gColourClear.intValue, gColourClear);
            mByteToDetailsMap.put(gColourClear.byteValue, gColourClear);
        } catch (IOException e) {
            App.log(TAG, "Error loading colours json"+e);
        } catch (JSONException e) {
            App.log(TAG, "Error loading colours json"+e);
        } catch (IllegalArgumentException e) {
            App.log(TAG, "Error loading colours json"+e);
        }
        App.log(TAG, "black colour int = "+getColour("Black").intValue+" vs should be "+Color.BLACK);
        App.log(TAG, "white colour int = "+getColour("White").intValue+" vs should be "+Color.WHITE);
    }

    public Collection<Details> getColours() {
        return mIdentifierToDetailsMap.values();
    }

    /**
     * Synchronized so concurrent first calls still build only one instance from the application
     * context.
     */
    public static synchronized Colours getInstance() {
        if (sInstance == null) {
            sInstance = new Colours(App.appContext);
        }
        return sInstance;
    }

    public Details getColour(String identifier) {
        return mIdentifierToDetailsMap.get(identifier.toUpperCase(Locale.US));
    }

    public static String printBits(int b) {
        // Adding 0x100 before printing keeps leading zeros, so the result is nine digits starting
        // with an extra 1; 5 prints as 100000101.
        return Integer.toBinaryString((b & 0xFF) + 0x100);
    }

    /**
     * Snaps c to the palette, flips the six colour bits of its byte while keeping the top two set,
     * then looks the result up by byte. White 0xFF gives ~0xFF | 0xC0 = 0xC0, black. If no entry
     * has that byte, the snapped colour itself is returned and nothing is cached; a found inverse
     * is cached under c.
     */
    public Details invert(int c) {
        Details inverted = mInvertMap.get(c);
        if (inverted==null) {
            Details pb_colour = getNearestColor(c);
            int invert = (~ (pb_colour.byteValue)) | 0xC0;
            invert &= 0xff;
            inverted = mByteToDetailsMap.get(invert);
            if (inverted == null) {
                return pb_colour;
            } else {
                mInvertMap.put(c,  inverted);
            }
        }
        return inverted;
    }

    /**
     * parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws IllegalArgumentException
     * for anything else.
     */
    public Details getNearestColor(String html) throws IllegalArgumentException {
        int colour = Color.parseColor(html);
        return getNearestColor(colour);
    }

    /**
     * Return the nearest color represented using only 4 bits.
     */
    public Details getNearestColor(int colour) {
        // Channels are rounded to the nearest step, so 169 becomes 170. Alpha is dropped, and a
        // stepped colour missing from the palette gives null.
        int red = ((Color.red(colour) + STEP_4_BITS / 2) / STEP_4_BITS) * STEP_4_BITS;
        int green = ((Color.green(colour) + STEP_4_BITS / 2) / STEP_4_BITS) * STEP_4_BITS;
        int blue = ((Color.blue(colour) + STEP_4_BITS / 2) / STEP_4_BITS) * STEP_4_BITS;
        // Color.rgb sets alpha to 0xFF, so only opaque palette entries can match; the transparent
        // entry with int 0 cannot.
        int steppedColour = Color.rgb(red, green, blue);
        return mIntToDetailsMap.get(steppedColour);
    }

    /**
     * Exact match with no snapping; null if colour is not one of the palette ints.
     */
    public Details fromInt(int colour) {
        return mIntToDetailsMap.get(colour);
    }

    /**
     * One palette entry: name, html text, ARGB int and packed byte, all fixed at construction.
     */
    public static class Details {
        public final String identifier;
        public final String htmlValue;
        public final int intValue;
        public final int byteValue;
        
        /**
         * Packs each channel's level, the channel divided by 85 and truncated (unlike the rounding
         * in getNearestColor), as red in bits 4-5, green in bits 2-3 and blue in bits 0-1, with
         * bits 6-7 set. For example, rgb(255,85,0) gives 0xC0 | 3<<4 | 1<<2 | 0 = 0xF4. Only an
         * int of exactly 0 yields 0; opaque black yields 0xC0.
         */
        private static int byteValue(int c) {
            int b = 0;
            if (c != 0) {
                b = (0xFF & (Color.red(c) / STEP_4_BITS)) << 4 | 0xC0 | (0xFF & (Color.green(c) / STEP_4_BITS)) << 2 | (0xFF & (Color.blue(c) / STEP_4_BITS));
                b &= 0xff;
            }
            return b;
        }

        Details(String id, String html) throws IllegalArgumentException {
            identifier = id;
            htmlValue = html;
            // Throws IllegalArgumentException for an unparseable html value, which the Colours
            // constructor catches.
            intValue = Color.parseColor(htmlValue);
            byteValue = byteValue(intValue);
        }

        Details(String id, String html, int colour) throws IllegalArgumentException {
            identifier = id;
            htmlValue = html;
            intValue = colour;
            byteValue = byteValue(intValue);
        }
    }

}
