/*
 * Describes the fonts the app can draw with. load_fonts fills a list with one Font per Android
 * key, and each entry pairs a Pebble key, a point size and tuning numbers with the index of a
 * bundled TrueType file. getTypeFace turns that index into an Android Typeface. It caches the
 * result in a static array shared by every instance, so entries that name the same file share one
 * Typeface.
 */
package com.cynelin.pebblecanvas.data;

import android.graphics.Typeface;

import com.cynelin.pebblecanvas.App;

import java.util.ArrayList;

public class Font {

    /**
     * Android keys run from 0 to 17 without gaps. load_fonts adds entries in this same order, so
     * on an empty list an entry's position equals its key_android_pcs.
     */
    public static final int FONT_KEY_ANDROID_GOTHIC_14 = 0;
    public static final int FONT_KEY_ANDROID_GOTHIC_14_BOLD = 1;
    public static final int FONT_KEY_ANDROID_GOTHIC_18 = 2;
    public static final int FONT_KEY_ANDROID_GOTHIC_18_BOLD = 3;
    public static final int FONT_KEY_ANDROID_GOTHIC_24 = 4;
    public static final int FONT_KEY_ANDROID_GOTHIC_24_BOLD = 5;
    public static final int FONT_KEY_ANDROID_GOTHIC_28 = 6;
    public static final int FONT_KEY_ANDROID_GOTHIC_28_BOLD = 7;
    public static final int FONT_KEY_ANDROID_GOTHAM_30_BLACK = 8;
    public static final int FONT_KEY_ANDROID_GOTHAM_42_BOLD = 9;
    public static final int FONT_KEY_ANDROID_GOTHAM_42_LIGHT = 10;
    public static final int FONT_KEY_ANDROID_GOTHAM_42_MEDIUM_NUMBERS = 11;
    public static final int FONT_KEY_ANDROID_GOTHAM_34_MEDIUM_NUMBERS = 12;
    public static final int FONT_KEY_ANDROID_DROID_SERIF_28_BOLD = 13;
    public static final int FONT_KEY_ANDROID_ROBOTO_49_BOLD_NUMBERS = 14;
    public static final int FONT_KEY_ANDROID_ROBOTO_25_BOLD = 15;
    public static final int FONT_KEY_ANDROID_ROBOTO_35 = 16;
    public static final int FONT_KEY_ANDROID_ROBOTO_CONDENSED_21 = 17;

    private static final String logTag = Font.class.getSimpleName();

    /**
     * Indices into TTF_FILENAMES and the typefaces cache, so their order must match the filename
     * array; for example TTF_ROBOTO_BOLD = 4 selects "Roboto-Bold.ttf".
     */
    private static final int TTF_GOTHIC = 0;
    private static final int TTF_DROID_SERIF = 1;
    private static final int TTF_GOTHAM_BLACK = 2;
    private static final int TTF_GOTHAM_LIGHT = 3;
    private static final int TTF_ROBOTO_BOLD = 4;
    private static final int TTF_ROBOTO_CONDENSED = 5;
    private static final int TTF_ROBOTO_REGULAR = 6;

    /**
     * Indexed by the TTF_ constants, and the typefaces cache is sized from this length, so a new
     * file here also needs a constant with the next index.
     */
    public static final String[] TTF_FILENAMES = {
            "CarroisGothic-Regular.ttf",
            "DroidSerif-Bold.ttf",
            "Montserrat-Bold.ttf",
            "Montserrat-Regular.ttf",
            "Roboto-Bold.ttf",
            "RobotoCondensed-Regular.ttf",
            "Roboto-Regular.ttf"
    };

    /**
     * Regular expression matching any run of characters other than the digits 0 to 9 and the
     * colon; only the three numbers-only entries use it as their subset.
     */
    private static final String FONT_SUBSET_NUMBERS = "[^0-9:]+";

    private static Typeface[] typefaces = new Typeface[Font.TTF_FILENAMES.length];

    public String desc;
    /**
     * key_android_pcs identifies the entry and key_pebble is the Pebble-side key paired with it;
     * the two are equal except in the last four entries.
     */
    public int key_android_pcs;
    public int key_pebble;
    /**
     * getTypeFace uses this as an array index without a range check, so it must lie between 0 and
     * 6.
     */
    public int font_ttf;
    public String subset;
    public float size;
    /**
     * True only for the Gothic bold entries, which reuse the regular Gothic file instead of a bold
     * one.
     */
    public boolean fakeBold;

    /**
     * Tuning numbers set only through load_fonts in this class; every line_gap is negative, as are
     * the top margins of the four Roboto entries.
     */
    public float size_factor;
    public float top_margin;
    public float line_gap;
    public float scale_x_factor;

    @Override
    public String toString() {
        return desc;
    }

    /**
     * Package-private fluent setters: each stores its argument without checks and returns this, so
     * load_fonts can build an entry in one chained expression.
     */
    Font sKeyAndroid(final int _key) { this.key_android_pcs = _key; return this;}
    Font sKeyPebble(final int _key) { this.key_pebble = _key; return this;}
    Font sTTF(final int ttf) { this.font_ttf = ttf; return this;}
    Font sSize(final float _size) { this.size = _size; return this;}
    Font sFakeBold(final boolean _bold) { this.fakeBold = _bold; return this;}
    Font sDesc(final String _desc) { this.desc = _desc; return this;}
    Font sSubset(final String _subset) { this.subset = _subset; return this;}
    Font sSizeFactor(final float factor) { this.size_factor = factor; return this;}
    Font sTopMargin(final float margin) { this.top_margin = margin; return this;}
    Font sLineGap(final float gap) { this.line_gap = gap; return this;}
    Font sScaleX(final float factor) { this.scale_x_factor = factor; return this;}

    /**
     * Appends the 18 definitions without clearing the list, so calling it twice yields duplicates;
     * no font file is opened until getTypeFace.
     */
    public static void load_fonts(ArrayList<Font> fonts) {

        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHIC_14).sKeyPebble(FONT_KEY_ANDROID_GOTHIC_14).sSize(14).sFakeBold(false).sDesc("Gothic 14").sSubset(null).sTTF(TTF_GOTHIC).sSizeFactor(0.94f).sTopMargin( 1.50f).sLineGap( -1.50f).sScaleX(0.83f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHIC_14_BOLD).sKeyPebble(FONT_KEY_ANDROID_GOTHIC_14_BOLD).sSize(14).sFakeBold(true).sDesc("Gothic 14 Bold").sSubset(null).sTTF(TTF_GOTHIC).sSizeFactor(0.95f).sTopMargin( 1.80f).sLineGap( -1.50f).sScaleX(0.91f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHIC_18).sKeyPebble(FONT_KEY_ANDROID_GOTHIC_18).sSize(18).sFakeBold(false).sDesc("Gothic 18").sSubset(null).sTTF(TTF_GOTHIC).sSizeFactor(0.94f).sTopMargin( 2.80f).sLineGap( -1.90f).sScaleX(0.83f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHIC_18_BOLD).sKeyPebble(FONT_KEY_ANDROID_GOTHIC_18_BOLD).sSize(18).sFakeBold(true).sDesc("Gothic 18 Bold").sSubset(null).sTTF(TTF_GOTHIC).sSizeFactor(0.95f).sTopMargin( 3.10f).sLineGap( -1.90f).sScaleX(0.83f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHIC_24).sKeyPebble(FONT_KEY_ANDROID_GOTHIC_24).sSize(24).sFakeBold(false).sDesc("Gothic 24").sSubset(null).sTTF(TTF_GOTHIC).sSizeFactor(0.94f).sTopMargin( 3.40f).sLineGap( -2.30f).sScaleX(0.83f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHIC_24_BOLD).sKeyPebble(FONT_KEY_ANDROID_GOTHIC_24_BOLD).sSize(24).sFakeBold(true).sDesc("Gothic 24 Bold").sSubset(null).sTTF(TTF_GOTHIC).sSizeFactor(0.95f).sTopMargin( 3.70f).sLineGap( -2.30f).sScaleX(0.83f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHIC_28).sKeyPebble(FONT_KEY_ANDROID_GOTHIC_28).sSize(28).sFakeBold(false).sDesc("Gothic 28").sSubset(null).sTTF(TTF_GOTHIC).sSizeFactor(0.91f).sTopMargin( 4.28f).sLineGap( -2.60f).sScaleX(0.83f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHIC_28_BOLD).sKeyPebble(FONT_KEY_ANDROID_GOTHIC_28_BOLD).sSize(28).sFakeBold(true).sDesc("Gothic 28 Bold").sSubset(null).sTTF(TTF_GOTHIC).sSizeFactor(0.88f).sTopMargin( 4.86f).sLineGap( -1.60f).sScaleX(0.82f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHAM_30_BLACK ).sKeyPebble(FONT_KEY_ANDROID_GOTHAM_30_BLACK ).sSize(30).sFakeBold(false).sDesc("Bitham 30 Black").sSubset(null).sTTF(TTF_GOTHAM_BLACK).sSizeFactor(0.96f).sTopMargin(  2.30f).sLineGap(   -5.42f).sScaleX(1.06f));
        // Bitham 42 Bold uses the same file as Bitham 30 Black (Montserrat-Bold), while the Light
        // and Medium Numbers entries use Montserrat-Regular.
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHAM_42_BOLD  ).sKeyPebble(FONT_KEY_ANDROID_GOTHAM_42_BOLD  ).sSize(42).sFakeBold(false).sDesc("Bitham 42 Bold").sSubset(null).sTTF(TTF_GOTHAM_BLACK).sSizeFactor(0.96f).sTopMargin(  3.07f).sLineGap(   -7.83f).sScaleX(1.00f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHAM_42_LIGHT ).sKeyPebble(FONT_KEY_ANDROID_GOTHAM_42_LIGHT ).sSize(42).sFakeBold(false).sDesc("Bitham 42 Light").sSubset(null).sTTF(TTF_GOTHAM_LIGHT).sSizeFactor(0.97f).sTopMargin(  2.99f).sLineGap(   -7.38f).sScaleX(0.91f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHAM_42_MEDIUM_NUMBERS).sKeyPebble(FONT_KEY_ANDROID_GOTHAM_42_MEDIUM_NUMBERS).sSize(42).sFakeBold(false).sDesc("Bitham 42 Medium Numbers").sSubset(FONT_SUBSET_NUMBERS).sTTF(TTF_GOTHAM_LIGHT).sSizeFactor(0.97f).sTopMargin(  2.99f).sLineGap(   -7.38f).sScaleX(0.93f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_GOTHAM_34_MEDIUM_NUMBERS ).sKeyPebble(FONT_KEY_ANDROID_GOTHAM_34_MEDIUM_NUMBERS ).sSize(34).sFakeBold(false).sDesc("Bitham 34 Medium Numbers").sSubset(FONT_SUBSET_NUMBERS).sTTF(TTF_GOTHAM_LIGHT).sSizeFactor(0.97f).sTopMargin(  2.50f).sLineGap(   -6.00f).sScaleX(0.93f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_DROID_SERIF_28_BOLD ).sKeyPebble(FONT_KEY_ANDROID_DROID_SERIF_28_BOLD ).sSize(28).sFakeBold(false).sDesc("Droid Serif 28 Bold").sSubset(null).sTTF(TTF_DROID_SERIF).sSizeFactor(0.99f).sTopMargin(  2.00f).sLineGap(   -4.67f).sScaleX(1.00f));
        // the Pebble-side keys of the last four fonts differ from their Android keys
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_ROBOTO_49_BOLD_NUMBERS ).sKeyPebble(FONT_KEY_ANDROID_ROBOTO_25_BOLD ).sSize(49).sFakeBold(false).sDesc("Roboto 49 Bold Numbers").sSubset(FONT_SUBSET_NUMBERS).sTTF(TTF_ROBOTO_BOLD).sSizeFactor(0.96f).sTopMargin(-1.48f).sLineGap(  -13.33f).sScaleX(1.00f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_ROBOTO_25_BOLD ).sKeyPebble(FONT_KEY_ANDROID_ROBOTO_35 ).sSize(25).sFakeBold(false).sDesc("Roboto 25 Bold").sSubset(null).sTTF(TTF_ROBOTO_BOLD).sSizeFactor(1.05f).sTopMargin(-3.17f).sLineGap(   -9.18f).sScaleX(0.93f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_ROBOTO_35 ).sKeyPebble(FONT_KEY_ANDROID_ROBOTO_CONDENSED_21 ).sSize(35).sFakeBold(false).sDesc("Roboto 35").sSubset(null).sTTF(TTF_ROBOTO_REGULAR).sSizeFactor(0.98f).sTopMargin(-1.20f).sLineGap(  -10.00f).sScaleX(1.00f));
        fonts.add(new Font().sKeyAndroid(FONT_KEY_ANDROID_ROBOTO_CONDENSED_21 ).sKeyPebble(FONT_KEY_ANDROID_ROBOTO_49_BOLD_NUMBERS ).sSize(21).sFakeBold(false).sDesc("Roboto Condensed 21").sSubset(null).sTTF(TTF_ROBOTO_CONDENSED).sSizeFactor(0.98f).sTopMargin(-0.80f).sLineGap(   -6.00f).sScaleX(1.02f));
    }

    /**
     * Creates the Typeface from App.appContext's assets on the first request for this file index,
     * so App.appContext must be set before then; later calls for the same index return the cached
     * object.
     */
    public Typeface getTypeFace() {
        if (typefaces[font_ttf] == null) {
            App.log(logTag, "loading typeface " + TTF_FILENAMES[font_ttf]);
            // If createFromAsset throws, the slot stays null and the next call tries the load
            // again.
            typefaces[font_ttf] = Typeface.createFromAsset(App.appContext.getAssets(), TTF_FILENAMES[font_ttf]);
        }

        return typefaces[font_ttf];
    }


}
