/*
 * Holds the app-wide static state: lookup lists built from string resources, the shared dynamic
 * data sources, the saved screens and the active screen. init must run before the rest is used. It
 * reloads settings and screens on every call but builds the lookup lists and sources only on the
 * first call, guarded by loaded_static_data. Each list entry's key is its position in its resource
 * array, so stored keys depend on that array order. navigate_screen walks the screen list from the
 * active screen and publishes the next usable one.
 */
package com.cynelin.pebblecanvas.data;

import com.crashlytics.android.Crashlytics;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.WatchApp;
import com.cynelin.pebblecanvas.dynamic.Calendar;
import com.cynelin.pebblecanvas.dynamic.Countdown;
import com.cynelin.pebblecanvas.dynamic.Dynamic;
import com.cynelin.pebblecanvas.dynamic.GetLocation;
import com.cynelin.pebblecanvas.dynamic.PhoneState;
import com.cynelin.pebblecanvas.dynamic.PluginDummy;
import com.cynelin.pebblecanvas.dynamic.Sensors;
import com.cynelin.pebblecanvas.dynamic.Tasker;
import com.cynelin.pebblecanvas.dynamic.TimeDate;
import com.cynelin.pebblecanvas.dynamic.TimeZones;
import com.cynelin.pebblecanvas.dynamic.Unread;
import com.cynelin.pebblecanvas.dynamic.Weather;
import com.cynelin.pebblecanvas.events.EventRefreshScreens;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.parse.Backend;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Database;
import com.cynelin.pebblecanvas.util.Settings;

import java.io.IOException;
import java.util.ArrayList;

public class Data {
    private static final String logTag = Data.class.getSimpleName();

    public static ArrayList<ContentType> content_types = new ArrayList<ContentType>();
    /**
     * The index matches Dynamic.key and the dynamic_content value a text layer stores, which
     * ContentType reads.
     */
    public static ArrayList<Dynamic> dynamic_types = new ArrayList<Dynamic>();
    public static GetLocation get_location;
    public static TimeDate timedate;
    public static ArrayList<Font> fonts = new ArrayList<Font>();
    public static ArrayList<TextAlign> textalign = new ArrayList<TextAlign>();
    public static ArrayList<GAlign> galign = new ArrayList<GAlign>();
    public static ArrayList<TextWrap> textwrap = new ArrayList<TextWrap>();
    public static ArrayList<String> countdown_desc = new ArrayList<String>();
    public static ArrayList<String> calendar_event_desc = new ArrayList<String>();
    public static Countdown countdown;
    public static WatchApp watchapp;
    public static WatchBattery watch_battery;
    public static ArrayList<String> connection_desc = new ArrayList<String>();
    public static String[] image_type_desc;

    /**
     * Replaced on every init call with the result of Database.loadItems.
     */
    public static ArrayList<Screen> screens;
    private static Screen current_active_screen = null;

    public static Screen get_active_screen() {
        return current_active_screen;
    }

    /**
     * Also attaches the new screen's compressed JSON to crash reports; a compression IOException
     * is only logged and the screen is still set. Passing null clears the active screen without
     * touching the report value.
     */
    public static void set_active_screen(Screen s) {
        current_active_screen = s;
        if (s!=null) {
            try {
                Crashlytics.setString("active_screen_json", Backend.compress(s.to_json()));
            } catch (IOException e) {
                App.exception(logTag, e);
            }
        }
    }
    public static boolean force_update_all_dynamic = true;

    private static boolean loaded_static_data = false;

    public static void init() {
        init(null);
    }
    /**
     * phone_state_instace is used only on the first call, as dynamic source 0; later calls skip
     * the static block and ignore it.
     */
    public static void init(PhoneState phone_state_instace) {
        App.log(logTag, "Data.init()");
        App.assert_thread(logTag, false, "init");

        Settings.load_settings();

        // The lists are appended to, so this flag keeps a second call from duplicating every
        // entry.
        if (loaded_static_data==false) {
            String[] content_type_desc = App.appContext.getResources().getStringArray(R.array.content_type_desc);
            for (int i = 0; i < content_type_desc.length; i++) {
                ContentType ct = new ContentType();
                ct.key = i;
                ct.desc = content_type_desc[i];
                content_types.add(ct);
            }
            timedate = new TimeDate();

            get_location = new GetLocation();
            String[] content_dynamic_desc = App.appContext.getResources().getStringArray(R.array.content_dynamic_desc);
            for (int i = 0; i < content_dynamic_desc.length; i++) {
                Dynamic d = null;
                int key = i;
                // Each array position maps to a fixed source class, so the order of
                // content_dynamic_desc must match these cases.
                switch(key) {
                    case 0:
                        d=phone_state_instace;
                        break;
                    case 1:
                        d = new Sensors();
                        break;
                    case 2:
                        d = new Calendar();
                        break;
                    case 3:
                        d = new Unread();
                        break;
                    case 4:
                        d = new Weather();
                        break;
                    case 5:
                        d = new PluginDummy();
                        break;
                    case 6:
                        d = new Tasker();
                        break;
                }
                d.key = key;
                d.desc = content_dynamic_desc[i];
                dynamic_types.add(d);
            }

            Font.load_fonts(fonts);

            String[] textalign_desc = App.appContext.getResources().getStringArray(R.array.textalign_desc);
            for (int i = 0; i < textalign_desc.length; i++) {
                TextAlign ta = new TextAlign();
                ta.key = i;
                ta.desc = textalign_desc[i];
                textalign.add(ta);
            }

            String[] galign_desc = App.appContext.getResources().getStringArray(R.array.galign_desc);
            for (int i = 0; i < galign_desc.length; i++) {
                GAlign ga = new GAlign();
                ga.key = i;
                ga.desc = galign_desc[i];
                galign.add(ga);
            }

            String[] textwrap_desc = App.appContext.getResources().getStringArray(R.array.textwrap_desc);
            for (int i = 0; i < textwrap_desc.length; i++) {
                TextWrap tw = new TextWrap();
                tw.key = i;
                tw.desc = textwrap_desc[i];
                textwrap.add(tw);
            }

            String[] connection_descs_local = App.appContext.getResources().getStringArray(R.array.connection_desc);
            for (int i = 0; i<connection_descs_local.length; i++) {
                connection_desc.add(connection_descs_local[i]);
            }

            String[] countdown_mode_desc = App.appContext.getResources().getStringArray(R.array.countdown_mode_desc);
            for (int i = 0; i < countdown_mode_desc.length; i++) {
                countdown_desc.add(countdown_mode_desc[i]);
            }

            // Calendar event choices are just the labels 1 to 5.
            for (int i=0;i<5;i++) {
                calendar_event_desc.add(String.valueOf(i + 1));
            }

            image_type_desc = App.appContext.getResources().getStringArray(R.array.image_type_desc);
            watchapp = new WatchApp();
            countdown = new Countdown();
            watch_battery = new WatchBattery();

            TimeZones.load_time_zones();
            // Set last, so an exception above leaves it false.
            loaded_static_data = true;
        }

        // Runs on every call, so init can reload screens after the static data is in place.
        screens = Database.loadItems();
    }


    /**
     * Returns null until App.is_data_inited is set; otherwise returns a screen at the installed
     * version with one black background layer, named from resources, and one default text layer.
     */
    public static Screen new_screen() {
        Screen screen = null;
        if (App.is_data_inited) {
            screen = new Screen(App.canvas_installed_version);
            LayerBackground lb = new LayerBackground();
            lb.name = App.appContext.getString(R.string.new_screen);
            Colours colours = Colours.getInstance();
            lb.background_colour = colours.getColour("Black").intValue;
            screen.defs.add(lb);
            screen.add_text_layer(null);
        }
        return screen;
    }

    /**
     * Appends the screen at the end, then posts a refresh event so listeners redraw the list.
     */
    public static void add_screen(Screen s) {
        Data.screens.add(s);
        EventRefreshScreens event = new EventRefreshScreens();
        PebbleBus.post(event);
    }

    /**
     * Publishes the next (forward) or previous usable screen, wrapping around the list; if the
     * active screen is not in the list, nothing happens.
     */
    public static void navigate_screen(boolean forward) {
        App.log(logTag, "navigate_screen: forward = "+forward);
        Analytics.event("interact", "navigate_screen", String.valueOf(forward), null);
        int current_active_index = -1;
        int i=0;
        // Matches by identity; if the same object appears twice, the last index wins.
        for (Screen s : Data.screens) {
            if (s==Data.get_active_screen()) {
                current_active_index = i;
            }
            i++;
        }
        boolean once_reset = false;
        if (current_active_index!=-1) {
            i = current_active_index;
            if (forward) {
                i++;
            } else {
                i--;
            }
            // Ends when a usable screen is published, when the index equals the start before
            // wrapping, or when it would wrap a second time. With three screens, active at 2 and
            // moving forward: 3 wraps to 0; if screen 0 is unused, 1 is tried, then 2 equals the
            // start and the method returns.
            while (true) {
                if (i == current_active_index) {
                    return;
                }
                // Past the end wraps to 0 and before the start wraps to the last index; once_reset
                // allows only one wrap in either direction.
                if (i>= Data.screens.size()) {
                    if (once_reset) {
                        return;
                    }
                    i = 0;
                    once_reset = true;
                }

                if (i<0) {
                    if (once_reset) {
                        return;
                    }
                    i = Data.screens.size()-1;
                    once_reset = true;
                }

                try {
                    Screen s = Data.screens.get(i);
                    // Screens with use set to false are skipped; publishing one ends the walk.
                    if (s.use) {
                        Communicate.publish_screen(s);
                        return;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // An index error is logged and the walk moves on to the next index.
                    App.exception(logTag, e);
                }
                if (forward) {
                    i++;
                } else {
                    i--;
                }
            }
        }
    }

}
