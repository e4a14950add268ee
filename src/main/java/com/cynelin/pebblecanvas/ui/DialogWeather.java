/*
 * Edits the weather settings in a dialog. Three spinners choose the update interval, the provider
 * and the location mode, and text fields edit the place name, latitude, longitude and key. Spinner
 * choices are written to Settings and saved at once, while text edits go into the shared Weather
 * entry's current data and are saved through it on each accepted change. The dialog registers on
 * the bus in onCreate, redraws its status line and visible rows on each EventRefreshScreens, and
 * unregisters in onDestroy. Any change sets a flag, and dismissing the dialog with that flag set
 * posts EventEditMade so other bus listeners can react.
 */
package com.cynelin.pebblecanvas.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.C;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.dynamic.Weather;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.EventRefreshScreens;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.util.Settings;
import com.squareup.otto.Subscribe;

public class DialogWeather extends PebbleDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String logTag = DialogWeather.class.getSimpleName();
    /**
     * Set by any spinner choice that differs from the saved value or by any accepted text edit,
     * and read only in onDismiss to decide whether to post EventEditMade.
     */
    private boolean changed = false;
    private Spinner update_interval, provider, location;
    /**
     * Taken from Data.dynamic_types in onCreateView; the text watchers write straight into its
     * current fields, so the edits land in the same object the list holds.
     */
    private Weather weather;
    private EditText place, lat, lon, openweather_key;
    private LinearLayout row_place, row_lat, row_lon;
    private ImageButton refresh_weather;
    private TextView last_result;
    
    // ___________________________________________________________________________________
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API level 10 or below the dialog gets a normal style with the app's light theme;
        // later versions keep the DialogFragment default style.
        if (Build.VERSION.SDK_INT <= 10) {
            setStyle(STYLE_NORMAL, R.style.Theme_PebbleCanvas_Light);
        }

        // Paired with the unregister call in onDestroy, so the bus delivers EventRefreshScreens to
        // this dialog only between those two calls.
        PebbleBus.register(this);
    }

    // ___________________________________________________________________________________
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        App.log(logTag, "onCreateView");
        
        View v = inflater.inflate(R.layout.dialog_weather, container, false);
        
        refresh_weather = (ImageButton) v.findViewById(R.id.refresh_weather);
        last_result = (TextView) v.findViewById(R.id.last_result);
        
        update_interval = (Spinner) v.findViewById(R.id.update_interval);
        provider = (Spinner) v.findViewById(R.id.provider);
        location = (Spinner) v.findViewById(R.id.location);
        
        row_place = (LinearLayout) v.findViewById(R.id.row_place);
        row_lat = (LinearLayout) v.findViewById(R.id.row_lat);
        row_lon = (LinearLayout) v.findViewById(R.id.row_lon);
        
        place = (EditText) v.findViewById(R.id.place);
        lat = (EditText) v.findViewById(R.id.lat);
        lon = (EditText) v.findViewById(R.id.lon);
        openweather_key = (EditText) v.findViewById(R.id.openweather_key);
        
        // The entry at index 4 is cast to Weather; get_weather_result_string reads the same index.
        weather = (Weather)Data.dynamic_types.get(4);

        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        refresh_weather.setOnClickListener(this);

        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        update_interval.setOnItemSelectedListener(this);
        // Listeners are attached before the adapters and stored selections are set, and the
        // selection callback only writes when the position differs from the saved setting, so
        // restoring the saved choice here neither sets changed nor saves again.
        String[] weather_update_time_descs = App.appContext.getResources().getStringArray(R.array.weather_update_time_descs);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                weather_update_time_descs);
        update_interval.setAdapter(adapter);
        
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        provider.setOnItemSelectedListener(this);
        String[] provider_descs = App.appContext.getResources().getStringArray(R.array.weather_provider_descs);
        ArrayAdapter<String> prov_adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                provider_descs);
        provider.setAdapter(prov_adapter);
        // Settings.weather_provider and Settings.weather_mode are used directly as spinner
        // positions, so their values must follow the order of the provider and location string
        // arrays.
        provider.setSelection(Settings.weather_provider);
        
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        location.setOnItemSelectedListener(this);
        String[] location_descs = App.appContext.getResources().getStringArray(R.array.weather_location_descs);
        ArrayAdapter<String> location_adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                location_descs);
        location.setAdapter(location_adapter);
        location.setSelection(Settings.weather_mode);
        
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        App.log(logTag, "Settings.weather_update_freq_secs: "+Settings.weather_update_freq_secs);
        // Looks for the interval entry whose minutes times 60 equal the saved seconds; for
        // example, a saved 1800 matches an entry of 30. If no entry matches, no selection is made
        // here and the spinner keeps its default position.
        for(int i=0; i<C.WEATHER_UPDATE_MINS.length; i++) {
            int secs = C.WEATHER_UPDATE_MINS[i]*60;
            if(secs==Settings.weather_update_freq_secs) {    
                update_interval.setSelection(i);
            }
        }
        
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        place.setText(weather.current.user_input_name);
        // The coordinates are shown with String.valueOf, so each field holds the float's default
        // decimal text, such as 51.5.
        lat.setText(String.valueOf(weather.current.lat));
        lon.setText(String.valueOf(weather.current.lon));
        openweather_key.setText(weather.current.openweather_key);
        
        // The watchers are added only after the fields are filled; otherwise each setText would
        // fire afterTextChanged, save the weather data and mark the dialog changed before the user
        // typed anything.
        place.addTextChangedListener(new WeatherTextWatcher(place));
        lat.addTextChangedListener(new WeatherTextWatcher(lat));
        lon.addTextChangedListener(new WeatherTextWatcher(lon));
        openweather_key.addTextChangedListener(new WeatherTextWatcher(openweather_key));
        
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        getDialog().setTitle(R.string.weather_settings);
        
        refresh();
        
        return v;
    }
    
    // ___________________________________________________________________________________
    @Subscribe
    public void content_changed_callback(EventRefreshScreens event) {
        App.log(logTag, "content_changed_callback() " + event);
        
        refresh();
    }
    
    // ___________________________________________________________________________________
    public void refresh() {
        last_result.setText(get_weather_result_string());
        
        // GPS mode hides all three location rows, lat/long mode shows only the two coordinate
        // rows, and place-name mode shows only the place row. A mode that matches none of the
        // three leaves the rows as they were.
        if(Settings.weather_mode==Weather.MODE_GPS) {
            row_place.setVisibility(View.GONE);
            row_lat.setVisibility(View.GONE);
            row_lon.setVisibility(View.GONE);
        }
        else if(Settings.weather_mode==Weather.MODE_LAT_LONG) {
            row_place.setVisibility(View.GONE);
            row_lat.setVisibility(View.VISIBLE);
            row_lon.setVisibility(View.VISIBLE);
        }
        else if(Settings.weather_mode==Weather.MODE_PLACE_NAME) {
            row_place.setVisibility(View.VISIBLE);
            row_lat.setVisibility(View.GONE);
            row_lon.setVisibility(View.GONE);
        }
    }
    
    // ___________________________________________________________________________________
    public static String get_weather_result_string() {
        // Returns an empty string until Data.get_location exists. Otherwise it gives the whole
        // minutes since the last update, truncated by integer division so that 119 seconds reads
        // as 1, then the localized suffix and, when the Weather entry is present, its status in
        // parentheses.
        String result = "";
        
        if(Data.get_location!=null) {
            int mins = (int)(Data.get_location.secs_since_last_update()/60L);
            result = mins + " " + App.appContext.getString(R.string.mins_since_update);
            
            Weather currentWeather = (Weather)Data.dynamic_types.get(4);
            if(currentWeather!=null) {
                String status = currentWeather.current.status;
                result += " ("+status+")";
            }
        }
        
        return result;
    }
    
    // ___________________________________________________________________________________
    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate, so the bus keeps no reference to the destroyed
        // dialog.
        PebbleBus.unregister(this);
        
        super.onDestroy();
    }

    // ___________________________________________________________________________________
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Posted only when something was changed, so opening and closing the dialog without edits
        // sends no EventEditMade.
        if (changed) {
            EventEditMade event = new EventEditMade();
            PebbleBus.post(event);
        }

        super.onDismiss(dialog);
    }

    // ___________________________________________________________________________________
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.refresh_weather) {
            // The refresh button acts only once Data.get_location exists, and it then passes true
            // to that object's update method; otherwise the tap does nothing.
            if(Data.get_location!=null) {
                Data.get_location.get_location_andor_weather_if_time_elapsed(true);
            }
        }
    }
    
    // ___________________________________________________________________________________
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves all three spinners, so the parent's id tells which spinner fired.
        int view_id = parent.getId();
        
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        if(view_id==R.id.update_interval) {
            // Converts the chosen entry's minutes to seconds, the unit Settings stores. The
            // position indexes C.WEATHER_UPDATE_MINS, so that array must have the same order and
            // at least the length of the description array shown in the spinner.
            int secs = C.WEATHER_UPDATE_MINS[position]*60;
            
            if(secs!=Settings.weather_update_freq_secs) {
                changed = true;
                App.log(logTag, "ois: setting Settings.weather_update_freq_secs = " + secs);
                Settings.weather_update_freq_secs = secs;
                Settings.save_settings();
            }
        }
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        else if(view_id==R.id.provider) {
            if(position!=Settings.weather_provider) {
                changed = true;
                App.log(logTag, "ois: Settings.weather_provider = " + position);
                Settings.weather_provider = position;
                Settings.save_settings();
            }
        }
        // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
        else if(view_id==R.id.location) {
            if(position!=Settings.weather_mode) {
                changed = true;
                App.log(logTag, "ois: Settings.weather_mode = " + position);
                Settings.weather_mode = position;
                
                // refresh runs before saving, so the place and coordinate rows switch as soon as
                // the mode changes.
                refresh();
                Settings.save_settings();
            }
        }
    }

    // ___________________________________________________________________________________
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    
    // ___________________________________________________________________________________
    private class WeatherTextWatcher implements TextWatcher {
        /**
         * One watcher is created per field, and that field's id chooses which Weather field
         * receives the text.
         */
        private View view;
        
        private WeatherTextWatcher(View view) {
            this.view = view;
        }
        
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
        
        @Override
        public void afterTextChanged(Editable editable) {
            String newval = editable.toString();
            
            // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
            int id = view.getId();
            // The place name and key are stored exactly as typed, including empty text.
            if(id==R.id.place) {
                weather.current.user_input_name = newval;
            }
            // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
            else if(id==R.id.lat) {
                try {
                    // Returning here also skips the save below and leaves changed as it was, so
                    // only coordinates that parse are persisted.
                    weather.current.lat = Float.parseFloat(newval);
                } catch (NumberFormatException e) {
                    // incomplete or empty input, keep the previous value
                    return;
                }
            }
            // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
            else if(id==R.id.lon) {
                try {
                    weather.current.lon = Float.parseFloat(newval);
                } catch (NumberFormatException e) {
                    // incomplete or empty input, keep the previous value
                    return;
                }
            }
            // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
            else if(id==R.id.openweather_key) {
                weather.current.openweather_key = newval;
            }
            // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
            // always save, even if value unchanged. If user has edited field, make sure last edit is persisted
            weather.save_current_weather();
            
            // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::            
            changed = true;
        }
    }
}
