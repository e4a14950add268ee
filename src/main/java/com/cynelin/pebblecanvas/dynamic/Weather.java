/*
 * Keeps one current weather snapshot, refreshes it through a pluggable provider and expands
 * weather placeholders in a text layer's format string. The constructor builds both providers,
 * loads description arrays from resources and restores the last snapshot from the JSON stored in
 * Settings, or starts an empty one. get_weather_json lets the provider chosen by
 * Settings.weather_provider fill the shared current object in place, then stamps status, time and
 * provider name, persists it and posts a screen refresh event. getValueString later reads that
 * same object and leaves a placeholder untouched whenever its value still holds the NOT_SET or
 * zero marker.
 */
package com.cynelin.pebblecanvas.dynamic;

import android.text.format.Time;

import com.google.gson.Gson;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.events.EventRefreshScreens;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.util.FormatMask;
import com.cynelin.pebblecanvas.util.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Weather extends Dynamic
{
	/**
	 * Texts for current.rising, looked up with that value as the index; filled from a string array
	 * resource in the constructor.
	 */
	private ArrayList<String> rising_desc = new ArrayList<String>();

	public static final String LAT_LON_DELIM = ",";
	
	private static final String logTag = Weather.class.getSimpleName();
	
	/**
	 * Marker for a missing value, far outside real readings so fields such as temp_f or humidity
	 * can flag absent data; -1000 converts exactly, so comparing it with doubles works.
	 */
	static final int NOT_SET = -1000;
	
	
	public static final int MODE_GPS = 0;
	public static final int MODE_PLACE_NAME = 1;
	public static final int MODE_LAT_LONG = 2;
	
	/**
	 * Indexes into providers and provider_descs; Settings.weather_provider must hold one of these.
	 */
	public static final int WEATHER_OPENWEATHER = 0;
	public static final int WEATHER_YAHOO = 1;
	
	private static final int WEATHER_NUM_PROVIDERS = 2;
	
	/**
	 * Fahrenheit = Kelvin × 1.8 − 459.67.
	 */
	private static final double KELVIN_TO_FARENHEIT_OFFSET = 459.67;
	private static final double KELVIN_TO_FARENHEIT_FACTOR = 1.8;
	static final float MB_PER_INHG = 33.863888f;
	
	/**
	 * Dividing a miles-per-hour speed by this factor gives km/h: 10 mph / 0.62137 ≈ 16.09 km/h.
	 */
	private static final double MILES_TO_KM = 0.62137;
	
	private static final String MASK_STATUS = "%i";
	private static final String MASK_LOCATION_NAME = "%N";
	private static final String MASK_DESCRIPTION_SHORT = "%S";
	private static final String MASK_DESCRIPTION_LONG = "%L";
	private static final String MASK_DEGREES_C = "%C";
	private static final String MASK_DEGREES_C_INTEGER = "%c";
	private static final String MASK_FEELS_LIKE_C = "%xc";
	private static final String MASK_DEGREES_F = "%F";
	private static final String MASK_DEGREES_F_INTEGER = "%f";
	private static final String MASK_FEELS_LIKE_F = "%xf";
	private static final String MASK_WIND_SPEED_MPH = "%W";
	private static final String MASK_WIND_SPEED_KPH = "%w";
	private static final String MASK_WIND_GUST_MPH = "%G";
	private static final String MASK_WIND_GUST_KPH = "%g";
	private static final String MASK_HUMIDITY = "%H";
	private static final String MASK_CLOUD_COVER = "%A";
	private static final String MASK_PRESSURE_HPA = "%P";
	private static final String MASK_PRESSURE_INHG = "%h";
	private static final String MASK_WIND_DEG = "%D";
	private static final String MASK_SUNRISE = "%R";
	private static final String MASK_SUNSET = "%s";
	private static final String MASK_RISING = "%r";
	private static final String MASK_VISIBILITY = "%V";
	private static final String MASK_WIND_DIRECTION = "%d";
	private static final String MASK_BEAUFORT = "%B";
	private static final String MASK_TODAY_HIGH_C = "%tHC";
	private static final String MASK_TODAY_LOW_C = "%tLC";
	private static final String MASK_TODAY_HIGH_F = "%tHF";
	private static final String MASK_TODAY_LOW_F = "%tLF";
	private static final String MASK_TODAY_DESC_SHORT = "%tdS";
	private static final String MASK_TODAY_DESC_LONG = "%tdL";
	private static final String MASK_PROVIDER = "%p";
	private static final String MASK_LAST_UPDATED = "%U";
	/**
	 * Nine entries so that a bearing which rounds up to sector 8 (from 337.5° on) wraps back to N.
	 */
	public static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};

	
	/**
	 * This order sets both the replacement order in getValueString and the pairing with the
	 * description array in getFormatMasks. Longer masks such as %xc and %tHC contain no shorter
	 * mask, so no earlier replacement consumes them.
	 */
	private static final String[] FORMAT_MASKS =
	{
		MASK_LOCATION_NAME,
		MASK_DESCRIPTION_SHORT,
		MASK_DESCRIPTION_LONG,
		MASK_DEGREES_C,
		MASK_DEGREES_F,
		MASK_DEGREES_C_INTEGER,
		MASK_DEGREES_F_INTEGER,
		MASK_WIND_SPEED_MPH,
		MASK_WIND_SPEED_KPH,
		MASK_WIND_GUST_MPH,
		MASK_WIND_GUST_KPH,
		MASK_HUMIDITY,
		MASK_CLOUD_COVER,
		MASK_PRESSURE_HPA,
		MASK_PRESSURE_INHG,
		MASK_WIND_DEG,
		MASK_SUNRISE,
		MASK_SUNSET,
		MASK_RISING,
		MASK_VISIBILITY,
		MASK_WIND_DIRECTION,
		MASK_BEAUFORT,
		MASK_TODAY_HIGH_C,
		MASK_TODAY_LOW_C,
		MASK_TODAY_HIGH_F,
		MASK_TODAY_LOW_F,
		MASK_TODAY_DESC_SHORT,
		MASK_TODAY_DESC_LONG,
		MASK_PROVIDER,
		MASK_LAST_UPDATED,
		MASK_FEELS_LIKE_C,
		MASK_FEELS_LIKE_F,
		MASK_STATUS
		
	};
	
	private static final Gson gson = new Gson();
	
	/**
	 * Shared snapshot that providers write into and getValueString reads; only the constructor
	 * assigns a new object.
	 */
	public CurrentWeather current;
	
	private WeatherProvider[] providers = new WeatherProvider[WEATHER_NUM_PROVIDERS];
	private String[] provider_descs;
	
	/**
	 * Reused by format_time_local for every conversion.
	 */
	private Time time = new Time();
	
    public Weather()
    {
		// Each provider gets a back reference to this object before any fetch.
		providers[WEATHER_OPENWEATHER] = new Weather_OpenWeather();
		providers[WEATHER_OPENWEATHER].set_parent(this);
		
		providers[WEATHER_YAHOO] = new Weather_Yahoo();
		providers[WEATHER_YAHOO].set_parent(this);
		
		// Entries must line up with the WEATHER_ constants, since get_weather_json indexes this
		// array with Settings.weather_provider.
		provider_descs = App.appContext.getResources().getStringArray(R.array.weather_provider_descs);
		
		String[] tmp = App.appContext.getResources().getStringArray(R.array.weather_rising_descs);
		for (int i=0; i<tmp.length; i++)
		{
			rising_desc.add(tmp[i]);
		}
		
    	// A stored snapshot lets the masks show the last known weather before any new fetch.
    	if (Settings.current_weather_json != null)
    	{
    		try
    		{
		       	current = gson.fromJson(Settings.current_weather_json, CurrentWeather.class);
		       	
		       	App.log(logTag, "loaded weather from prefs..");
		       	dump_current_weather();
    		}
    		catch (Exception e)
    		{
    			// Unreadable JSON is logged and replaced by an empty snapshot, so bad saved data
    			// does not stop construction.
    			App.exception(logTag, e);
    			
    			current = new CurrentWeather();
    		}
    	}
    	else
    		current = new CurrentWeather();
    }
    
	/**
	 * Data holder serialized whole by Gson into Settings.current_weather_json. Fields defaulting
	 * to NOT_SET are the ones getValueString tests for presence; Celsius fields have no marker and
	 * are shown only when their Fahrenheit twin is set.
	 */
	public class CurrentWeather
	{
		public double temp_kelvin;
		public double temp_c;
		public double temp_f = (double)NOT_SET;
		public double wind_speed_mph = (double)NOT_SET;
		public double wind_gust_mph = (double)NOT_SET;
		public int icon_id;
		public int code;
		public int humidity;
		public int clouds;
		public int pressure_mb;
		public double pressure_inHG;
		public int wind_deg;
		/**
		 * Epoch seconds, compared directly with the clock in is_day and multiplied by 1000 for
		 * formatting; 0 keeps %R and %s unreplaced.
		 */
		public long sunrise_gmt;
		public long sunset_gmt;
		/**
		 * Index into rising_desc.
		 */
		public int rising;
		public double visibility;
		public String name;
		public double lat;
		public double lon;
		/**
		 * Epoch seconds of the last successful fetch; 0 keeps %U unreplaced.
		 */
		public long last_updated_time_secs_utc;
		
		public String short_desc;
		public String long_desc;
		
		/**
		 * Being transient, Gson leaves it out of the saved JSON. When true, get_weather_json
		 * appends the success text to the existing status instead of replacing it.
		 */
		public transient boolean used_old_loc = false;
		
		public double forecast_high_kelvin;
		public double forecast_low_kelvin;
		public double forecast_high_f = (double)NOT_SET;
		public double forecast_low_f = (double)NOT_SET;
		public double forecast_high_c;
		public double forecast_low_c;

		public double feels_like_c;
		public double feels_like_f = (double)NOT_SET;
		public String forecast_short_desc;
		public String forecast_long_desc;
		
		public String user_input_name; 
		
		public String openweather_key;
		
		public String provider;

		public String status;
	}
	
	
	/**
	 * Resets the marker-guarded fields so the masks that test them stay unreplaced instead of
	 * showing earlier numbers. Celsius, Kelvin, text, sun times and rising keep their values;
	 * Celsius masks still stay unreplaced because they test the Fahrenheit fields.
	 */
	protected static void wipe_weather_values(CurrentWeather to_wipe)
	{
		to_wipe.temp_f = NOT_SET;
		to_wipe.wind_speed_mph = NOT_SET;
		to_wipe.wind_gust_mph = NOT_SET;
		to_wipe.forecast_high_f = NOT_SET;
		to_wipe.forecast_low_f = NOT_SET;
		to_wipe.feels_like_f = NOT_SET;
		to_wipe.humidity = NOT_SET;
		to_wipe.clouds = NOT_SET;
		to_wipe.pressure_mb = NOT_SET;
		to_wipe.pressure_inHG = (double)NOT_SET;
		to_wipe.wind_deg = NOT_SET;
		to_wipe.visibility = (double)NOT_SET;
	}

    /**
     * One implementation per service; get_weather_json fills the passed snapshot in place, and a
     * true return makes Weather stamp, save and publish it.
     */
    public interface WeatherProvider
    {
    	boolean get_weather_json(CurrentWeather current);
    	public void set_parent(Weather parent);
    }

    
    /**
     * A false return from the provider leaves the snapshot unsaved and posts no event.
     */
    public void get_weather_json()
    {
    	App.log(logTag, "weather from api.. mode = "+Settings.weather_mode);
    	
    	boolean res = providers[Settings.weather_provider].get_weather_json(current);
    	
		if (res == true)
		{
			dump_current_weather();

			// A status X already written by the provider becomes "X (Success)", using the text of
			// R.string.success.
			if (this.current.used_old_loc == true)
				this.current.status = this.current.status + " (" + App.appContext.getString(R.string.success) + ")";
			else
				this.current.status = App.appContext.getString(R.string.success);

			// Time and provider name are stamped before saving so both reach the persisted JSON.
			this.current.last_updated_time_secs_utc = System.currentTimeMillis() / 1000;
			this.current.provider = provider_descs[Settings.weather_provider];

			save_current_weather();

			// Tells screens to re-render with the updated snapshot.
			EventRefreshScreens event = new EventRefreshScreens();
			PebbleBus.post(event);
		}
    }

    
	/**
	 * Turns seconds after local midnight into epoch seconds for today. Midnight is found by
	 * subtracting the current hour, minute and second from now: at 14:30:15 that is 52215 s, and
	 * time = 3600 then yields today at 01:00 local. Milliseconds are dropped by the integer
	 * division.
	 */
	public static long time_to_date(long time)
	{
		App.log(logTag, "time_to_date() time = "+time);
		
		Calendar now = Calendar.getInstance();
		
		long midnight = now.getTimeInMillis()/1000;
		midnight -= (((now.get(Calendar.HOUR_OF_DAY)*60)*60));
		midnight -= (now.get(Calendar.MINUTE)*60);
		midnight -= ((now.get(Calendar.SECOND)));

		long ret = midnight + time;
		
		
		App.log(logTag, "ret: "+ret);
		
		return ret;
	}
	
	
	/**
	 * True from sunrise up to but not including sunset, both compared in epoch seconds; with both
	 * fields at 0 the result is false.
	 */
	public boolean is_day()
	{
        Date d = new Date();
        long secs = d.getTime() / 1000;
        return (secs >= this.current.sunrise_gmt && secs < this.current.sunset_gmt);
	}

	/**
	 * The providers' URLs go to the real hosts unless the system property
	 * pebblecanvas.weather_server names another server ("http://localhost:8080"), which then gets
	 * the same paths and queries.
	 */
	static String host(String url)
	{
		String server = System.getProperty("pebblecanvas.weather_server");
		// The pattern matches only a lowercase scheme plus host and port, so a URL without that
		// prefix comes back unchanged. The server value is a replaceFirst replacement, so a $ or
		// backslash in it is read as a group reference or escape.
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
	}

	/**
	 * 300 K gives 26.85 °C.
	 */
	public static double kelvin_to_celcius(double kelvin)
	{
		return kelvin - 273.15;
	}
	
	/**
	 * 300 K gives 540 − 459.67 = 80.33 °F.
	 */
	public static double kelvin_to_farenheit(double kelvin)
	{
		return ((kelvin * KELVIN_TO_FARENHEIT_FACTOR) - KELVIN_TO_FARENHEIT_OFFSET);
	}
	
	public static double farenheit_to_celcius(double farenheit)
	{
		// 212 °F gives 180 × 5 / 9 = 100 °C; the double operand keeps the division from
		// truncating.
		return (farenheit - 32) * 5 / 9;
	}
	
	
	/**
	 * Logs every field; called after a restore from Settings and after each successful fetch.
	 */
	private void dump_current_weather()
	{
        App.log(logTag, "name: " + current.name + " temp: " + current.temp_c + "(C) code = " + current.code);
        App.log(logTag, "main_string: " + current.short_desc + " description: " + current.long_desc + " icon_id: " + current.icon_id + " humidity: " + current.humidity + "% clouds: " + current.clouds + "% pressure: " + current.pressure_mb + "mb / "+current.pressure_inHG+"inHG sunrise: " + current.sunrise_gmt + " sunset: " + current.sunset_gmt + " wind_speed: " + current.wind_speed_mph+"mph wind_gust: "+current.wind_gust_mph+"mph wind_deg: " + current.wind_deg + " rising: " + current.rising + " visibility: " + current.visibility);
        App.log(logTag, "<forecast> temp h: " + current.forecast_high_c + " temp low: " + current.forecast_low_c + " main_string: " + current.forecast_short_desc + " description: " + current.forecast_long_desc + " feel like: "+current.feels_like_c+"(C) provider: "+current.provider+" updated: "+format_time_local(current.last_updated_time_secs_utc)+" status: "+current.status);
	}
	
	/**
	 * Persists the whole snapshot so the next construction can restore it.
	 */
	public void save_current_weather()
	{
       	Settings.current_weather_json = gson.toJson(current);
       	
       	App.log(logTag, "current_weather_json: '"+Settings.current_weather_json+"'");
       	
       	Settings.save_settings();
	}
	
	/**
	 * status is a string resource id: its text goes into the snapshot and is persisted, the same
	 * id goes to Status, and screens are refreshed so %i shows it at once.
	 */
	public void set_weather_status(int status)
	{
		String status_str = App.appContext.getString(status);
		
		current.status = status_str;
		
    	Settings.current_weather_json = gson.toJson(current);
    	
    	Settings.save_settings();
    	
    	Status.update_status(status);
    	
		EventRefreshScreens event = new EventRefreshScreens();
		PebbleBus.post(event);
	}
	
	
	/**
	 * Gives a 24-hour HH:MM string in the Time object's zone, which for new Time() is the device
	 * default; 90 seconds past local midnight gives 00:01.
	 */
	private String format_time_local(long time_utc_secs)
	{
		time.set(time_utc_secs * 1000);
		
		return time.format("%H:%M");
	}
	
	@Override
	public String getValueString(LayerText layer, String override_mask)
	{
		// An explicit override_mask wins over the layer's stored format.
		String mask = override_mask;
		if (mask == null)
			mask = layer.dynamic_format;

		// Each mask is replaced throughout the string in FORMAT_MASKS order, so text inserted by
		// an earlier mask is scanned by later ones. A mask whose value is missing stays in the
		// output as typed.
		for (String fm : FORMAT_MASKS)
		{
			if (fm.equals(MASK_LOCATION_NAME))
			{
				if (current.name != null)
					mask = mask.replace(fm, current.name);
			}
			else if (fm.equals(MASK_DESCRIPTION_SHORT))
			{
				if (current.short_desc != null)
					mask = mask.replace(fm, current.short_desc);
			}
			else if (fm.equals(MASK_DESCRIPTION_LONG))
			{
				if (current.long_desc != null)
					mask = mask.replace(fm, current.long_desc);
			}
			else if (fm.equals(MASK_DEGREES_C))
			{
				// Celsius is gated on temp_f because temp_c has no NOT_SET default.
				if (current.temp_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.temp_c, 1);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_DEGREES_F))
			{
				if (current.temp_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.temp_f, 1);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_DEGREES_C_INTEGER))
			{
				if (current.temp_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.temp_c, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_DEGREES_F_INTEGER))
			{
				if (current.temp_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.temp_f, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_WIND_SPEED_MPH))
			{
				if (current.wind_speed_mph != NOT_SET)
				{
					String temp_string = Sensors.round(current.wind_speed_mph, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_WIND_SPEED_KPH))
			{
				if (current.wind_speed_mph != NOT_SET)
				{
					// Converted to km/h: 20 mph / 0.62137 ≈ 32 km/h.
					String temp_string = Sensors.round((current.wind_speed_mph / MILES_TO_KM), 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_WIND_GUST_MPH))
			{
				if (current.wind_gust_mph != NOT_SET)
				{
					String temp_string = Sensors.round(current.wind_gust_mph, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_WIND_GUST_KPH))
			{
				if (current.wind_gust_mph != NOT_SET)
				{
					String temp_string = Sensors.round((current.wind_gust_mph / MILES_TO_KM), 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_HUMIDITY))
			{
				if (current.humidity != NOT_SET)
				{
					String temp_string = String.valueOf(current.humidity);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_CLOUD_COVER))
			{
				if (current.clouds != NOT_SET)
				{
					String temp_string = String.valueOf(current.clouds);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_PRESSURE_HPA))
			{
				if (current.pressure_mb != NOT_SET)
				{
					String temp_string = String.valueOf(current.pressure_mb);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_PRESSURE_INHG))
			{
				if (current.pressure_inHG != NOT_SET)
				{
					String temp_string = Sensors.round(current.pressure_inHG, 1);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_WIND_DEG))
			{
				if (current.wind_deg != NOT_SET)
				{
					String temp_string = String.valueOf(current.wind_deg);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_SUNRISE))
			{
				// 0 marks an unknown time; the seconds are scaled to milliseconds for TimeDate.
				if (current.sunrise_gmt != 0)
				{
					String temp_string = TimeDate.format_time_date("%H:%M", current.sunrise_gmt * 1000);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_SUNSET))
			{
				if (current.sunset_gmt != 0)
				{
					String temp_string = TimeDate.format_time_date("%H:%M", current.sunset_gmt * 1000);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_RISING))
			{
				// current.rising must be a valid index into rising_desc for this lookup to
				// succeed.
				mask = mask.replace(fm, rising_desc.get(current.rising));
			}
			else if (fm.equals(MASK_VISIBILITY))
			{
				if (current.visibility != NOT_SET)
				{
					String temp_string = String.valueOf(current.visibility);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_WIND_DIRECTION))
			{
				if (current.wind_deg != NOT_SET)
				{
					// Bearings snap to 45° sectors: 100° / 45 = 2.22 rounds to 2, E; 350° / 45 =
					// 7.78 rounds to 8, the extra N entry.
					mask = mask.replace(fm, DIRECTIONS[(int) Math.round((((double) current.wind_deg % 360) / 45))]);
				}
			}
			else if (fm.equals(MASK_BEAUFORT))
			{
				// Beaufort number from km/h as (v / 3.01)^(2/3), rounded by adding 0.5 before
				// truncation. At 20 mph, 32.19 km/h / 3.01 = 10.69, raised to 2/3 ≈ 4.85, giving
				// 5. With wind at NOT_SET the negative base makes Math.pow return NaN, which the
				// int cast turns into 0.
				int beaufort = (int) (0.5 + Math.pow((current.wind_speed_mph / MILES_TO_KM / 3.01), 0.6666));

				if (beaufort > 12)
					beaufort = 12;

				String temp_string = String.valueOf(beaufort);
				mask = mask.replace(fm, temp_string);
			}
			else if (fm.equals(MASK_TODAY_HIGH_C))
			{
				// Forecast Celsius values follow the Fahrenheit markers, as the current
				// temperature does.
				if ((current.forecast_high_f != NOT_SET))
				{
					String temp_string = Sensors.round(current.forecast_high_c, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_TODAY_LOW_C))
			{
				if (current.forecast_low_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.forecast_low_c, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_TODAY_HIGH_F))
			{
				if (current.forecast_high_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.forecast_high_f, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_TODAY_LOW_F))
			{
				if (current.forecast_low_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.forecast_low_f, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_TODAY_DESC_SHORT))
			{
				if (current.forecast_short_desc != null)
					mask = mask.replace(fm, current.forecast_short_desc);
			}
			else if (fm.equals(MASK_TODAY_DESC_LONG))
			{
				if (current.forecast_long_desc != null)
					mask = mask.replace(fm, current.forecast_long_desc);
			}
			else if (fm.equals(MASK_PROVIDER))
			{
				if (current.provider != null)
					mask = mask.replace(fm, current.provider);
			}
			else if (fm.equals(MASK_LAST_UPDATED))
			{
				if (current.last_updated_time_secs_utc != 0)
					mask = mask.replace(fm, format_time_local(current.last_updated_time_secs_utc));
			}
			else if (fm.equals(MASK_FEELS_LIKE_C))
			{
				if (current.feels_like_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.feels_like_c, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_FEELS_LIKE_F))
			{
				if (current.feels_like_f != NOT_SET)
				{
					String temp_string = Sensors.round(current.feels_like_f, 0);
					mask = mask.replace(fm, temp_string);
				}
			}
			else if (fm.equals(MASK_STATUS))
			{
				// Status comes last in FORMAT_MASKS, so its inserted text is not scanned for
				// further masks.
				if (current.status != null)
					mask = mask.replace(fm, current.status);
			}
		}

		return mask;
	}

	/**
	 * Pairs each mask with the description at the same index of a resource array, which must hold
	 * at least as many entries, in the same order, as FORMAT_MASKS.
	 */
	@Override
	public ArrayList<FormatMask> getFormatMasks(LayerText layer)
	{
		ArrayList<FormatMask> ret = new ArrayList<FormatMask>();

		String[] descs = App.appContext.getResources().getStringArray(R.array.weather_format_string_descs);

		for (int i=0; i<FORMAT_MASKS.length; i++)
		{
			FormatMask fm = new FormatMask();
			fm.mask = FORMAT_MASKS[i];
			fm.desc = descs[i];

			ret.add(fm);
		}

		return ret;
	}

	/**
	 * Expands to something like "Home: 12.3°C (Clouds)" once the masks are filled in.
	 */
	@Override
	public String getDefaultFormatString(LayerText layer)
	{
		String ret = MASK_LOCATION_NAME + ": "
		+ MASK_DEGREES_C
		+ "\u00b0"
		+ "C ("
		+ MASK_DESCRIPTION_SHORT
		+ ")";

		return ret;
	}
}
