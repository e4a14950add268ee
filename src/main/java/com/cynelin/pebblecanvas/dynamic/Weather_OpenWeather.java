/*
 * Fetches current conditions and a short forecast from the OpenWeatherMap HTTP API and copies them
 * into a Weather.CurrentWeather parcel for the parent Weather object. get_weather_json builds a
 * request from the parcel's location fields according to Settings.weather_mode and reads the whole
 * reply into a string. It then fills the temperature, humidity, pressure, cloud, sun and wind
 * fields section by section; a missing section is logged and skipped. A second request to the
 * forecast endpoint follows, and its first list entry supplies the high, low and descriptions.
 * get_weather_image turns the condition code into a raw icon resource using the parent's day flag,
 * so set_parent must be called before any fetch.
 */
package com.cynelin.pebblecanvas.dynamic;

import android.net.Uri;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Settings;
import com.cynelin.pebblecanvas.util.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather_OpenWeather implements Weather.WeatherProvider {

   private static final String LOG_TAG = Weather_OpenWeather.class.getSimpleName();
   private static final String ANALYTICS_CAT = "weather";
   private static final int BUFFER_SIZE = 8192;
   // the service gives wind in m/s
   private static final double MPS_TO_MPH = 2.23694;

   /**
    * Both endpoint prefixes end in '?', so query fragments are appended directly: LAT starts the
    * query, LON carries its own '&' separator, and Q_NAME replaces the lat/lon pair for place-name
    * lookups.
    */
   private static final String URL_WEATHER_1 = "http://api.openweathermap.org/data/2.5/weather?";
   private static final String URL_FORECAST_1= "http://api.openweathermap.org/data/2.5/forecast?";
   private static final String LAT = "lat=";
   private static final String LON= "&lon=";
   private static final String Q_NAME= "q=";

   /**
    * JSON keys read from the replies. MAIN serves twice: as the object holding temperature data,
    * and as the short-description key inside each weather array element.
    */
   private static final String WEATHER = "weather";
   private static final String MAIN = "main";
   private static final String WIND = "wind";
   private static final String CLOUDS = "clouds";
   private static final String SYS = "sys";
   private static final String DESCRIPTION = "description";
   private static final String ID = "id";
   private static final String SUNSET = "sunset";
   private static final String SUNRISE = "sunrise";
   private static final String TEMP = "temp";
   private static final String TEMP_MIN = "temp_min";
   private static final String TEMP_MAX = "temp_max";
   private static final String DEG = "deg";
   private static final String SPEED = "speed";
   private static final String GUST = "gust";
   private static final String HUMIDITY = "humidity";
   private static final String PRESSURE = "pressure";
   private static final String ALL = "all";
   private static final String LIST = "list";
   private static final String NAME = "name";

   /**
    * Owning Weather object, supplied through set_parent. get_weather_json calls is_day and
    * set_weather_status on it, so it must be set before the first fetch.
    */
   private Weather parent;

   @Override
   public void set_parent(Weather parent) {
      this.parent = parent;
   }

   /**
    * Maps a service condition code to a raw resource id, choosing a day or night variant for some
    * codes from the day flag. Codes without a case, and the cases that only break, leave altraw at
    * 0, so callers get 0 for any such code.
    */
   private static int get_weather_image(final int code, final boolean day) {
      int altraw = 0;

      // Shared pair used by several codes below, so changing either value changes all of those
      // codes at once.
      int day_raw = R.raw.w2;
      int night_raw = R.raw.w1;
      switch (code) {
         case 200:
            altraw = R.raw.w31;
            break;
         case 201:
            altraw = day ? R.raw.w32 : R.raw.w34;
            break;
         case 202:
            altraw = R.raw.w29;
            break;
         case 210:
            altraw = R.raw.w27;
            break;
         case 211:
            altraw = day ? R.raw.w32 : R.raw.w34;
            break;
         case 212:
            altraw = R.raw.w33;
            break;
         case 221:
            altraw = R.raw.w33;
            break;
         case 230:
            altraw = day ? R.raw.w28 : R.raw.w30;
            break;
         case 231:
            altraw = day ? R.raw.w28 : R.raw.w30;
            break;
         case 232:
            altraw = day ? R.raw.w32 : R.raw.w34;
            break;
         case 300:
            altraw = day ? R.raw.w12 : R.raw.w14;
            break;
         case 301:
            altraw = day ? R.raw.w12 : R.raw.w14;
            break;
         case 302:
            altraw = R.raw.w11;
            break;
         case 310:
            altraw = day ? R.raw.w12 : R.raw.w14;
            break;
         case 311:
            altraw = day ? R.raw.w12 : R.raw.w14;
            break;
         case 312:
            altraw = R.raw.w11;
            break;
         case 321:
            altraw = R.raw.w11;
            break;
         case 500:
            altraw = day ? R.raw.w12 : R.raw.w14;
            break;
         case 501:
            altraw = R.raw.w11;
            break;
         case 502:
            altraw = R.raw.w15;
            break;
         case 503:
            altraw = R.raw.w17;
            break;
         case 504:
            altraw = R.raw.w17;
            break;
         case 511:
            altraw = R.raw.w17;
            break;
         case 520:
            altraw = day ? R.raw.w12 : R.raw.w14;
            break;
         case 521:
            altraw = day ? R.raw.w16 : R.raw.w18;
            break;
         case 522:
            altraw = R.raw.w17;
            break;
         case 531:
            // NOT USED
            break;

         case 600:
            altraw = day ? R.raw.w20 : R.raw.w22;
            break;
         case 601:
            altraw = R.raw.w23;
            break;
         case 602:
            altraw = R.raw.w25;
            break;
         case 611:
            altraw = R.raw.w19;
            break;
         case 621:
            altraw = R.raw.w21;
            break;
         case 622:
            // NOT USED
            break;

         case 701:
            altraw = R.raw.w6;
            break;
         case 711:
            altraw = R.raw.w7;
            break;
         case 721:
            altraw = day ? day_raw : night_raw;
            break;
         case 731:
            altraw = day ? day_raw : night_raw;
            break;
         case 741:
            altraw = day ? R.raw.w8 : R.raw.w10;
            break;

         case 800:
            altraw = day ? R.raw.w3 : R.raw.w4;
            break;
         case 801:
            altraw = day ? day_raw : night_raw;
            break;
         case 802:
            altraw = day ? day_raw : night_raw;
            break;
         case 803:
            altraw = day ? day_raw : night_raw;
            break;
         case 804:
            altraw = day ? R.raw.w8 : R.raw.w10;
            break;

         case 900:
            altraw = R.raw.w9;
            break;
         case 901:
            altraw = R.raw.w9;
            break;
         case 902:
            altraw = R.raw.w9;
            break;
         case 903:
            altraw = day ? day_raw : night_raw;
            break;
         case 904:
            altraw = day ? R.raw.w3 : R.raw.w4;
            break;
         case 905:
            altraw = R.raw.w6;
            break;
         case 906:
            altraw = R.raw.w15;
            break;
      }
      return altraw;
   }

   /**
    * Builds the key parameter with a leading '&', so it must follow at least one other parameter.
    * The key from the parcel is appended without URL encoding.
    */
   private static String addKey(Weather.CurrentWeather outParcel) {
      return "&APPID=" + outParcel.openweather_key;
   }

   @Override
   public boolean get_weather_json(Weather.CurrentWeather outParcel) {
      boolean ok = false;
      App.assert_thread(LOG_TAG, false, "get_weather_json");

      Analytics.event(ANALYTICS_CAT, "openweather_get", null, null);

      URLUtil.URLParams url_params = new URLUtil.URLParams();

      // GPS and fixed lat/long modes build the same URL from the parcel's lat and lon; only
      // place-name mode uses the encoded user text. For example, lat 51.5 and lon -0.12 give
      // weather?lat=51.5&lon=-0.12, followed by the key parameter.
      if (Settings.weather_mode == Weather.MODE_GPS) {
         url_params.urlString = URL_WEATHER_1 + LAT + outParcel.lat + LON + outParcel.lon + addKey(outParcel);
      } else if (Settings.weather_mode == Weather.MODE_LAT_LONG) {
         url_params.urlString = URL_WEATHER_1 + LAT + outParcel.lat + LON + outParcel.lon + addKey(outParcel);
      } else if (Settings.weather_mode == Weather.MODE_PLACE_NAME) {
         url_params.urlString = URL_WEATHER_1 + Q_NAME + Uri.encode(outParcel.user_input_name) + addKey(outParcel);
      }
      // The finished URL goes through Weather.host before the fetch, as the forecast URL does
      // below.
      url_params.urlString = Weather.host(url_params.urlString);

      try {
         URLUtil.getUrlStream(url_params);

         // A fetch that is not ok raises no exception. The method falls through and returns false
         // without touching the parcel or setting a status.
         if (url_params.ok) {
            StringBuilder buff = new StringBuilder();
            BufferedReader in_main = new BufferedReader(new InputStreamReader(url_params.stream), BUFFER_SIZE);
            String line;
            // Lines are joined without separators, which does not affect JSON because newlines
            // there are only whitespace.
            while ((line = in_main.readLine()) != null) {
               buff.append(line);
            }
            in_main.close();
            String json_string = buff.toString();

            JSONObject reader = new JSONObject(json_string);

            // The parcel is wiped only after the reply parses as JSON, so a malformed body never
            // reaches it.
            Weather.wipe_weather_values(outParcel);

            // The name is required. A missing key throws JSONException to the outer handler, which
            // logs it and returns false with the parcel already wiped.
            outParcel.name = reader.getString(NAME);

            // Each section below has its own try, so a missing object or key only logs and skips
            // that section's fields instead of failing the whole update.
            try {
               JSONObject json_main = reader.getJSONObject(MAIN);
               outParcel.temp_kelvin  = json_main.getDouble(TEMP);
               outParcel.temp_c       = Weather.kelvin_to_celcius(outParcel.temp_kelvin);
               outParcel.temp_f       = Weather.kelvin_to_farenheit(outParcel.temp_kelvin);
               outParcel.humidity     = json_main.getInt(HUMIDITY);
               outParcel.pressure_mb  = json_main.getInt(PRESSURE);
               // The cast forces floating-point division whatever the type of the constant.
               outParcel.pressure_inHG= (double)outParcel.pressure_mb / Weather.MB_PER_INHG;
            } catch (JSONException je) {
               App.log(LOG_TAG, "parsing main: " + je);
            }

            try {
               JSONObject json_clouds = reader.getJSONObject(CLOUDS);
               outParcel.clouds      = json_clouds.getInt(ALL);
            } catch (JSONException je) {
               App.log(LOG_TAG, "parsing clouds: " + je);
            }

            try {
               JSONObject json_sys = reader.getJSONObject(SYS);
               outParcel.sunrise_gmt  = json_sys.getLong(SUNRISE);
               outParcel.sunset_gmt   = json_sys.getLong(SUNSET);
            } catch (JSONException je) {
               App.log(LOG_TAG, "parsing sys: " + je);
            }

            try {
               JSONObject json_wind = reader.getJSONObject(WIND);
               // Speed is converted from m/s; for example, 5 m/s times 2.23694 gives about 11.18
               // mph.
               outParcel.wind_speed_mph = json_wind.getDouble(SPEED) * MPS_TO_MPH;
            } catch (JSONException je) {
               App.log(LOG_TAG, "parsing wind: " + je);
            }

            // Gust is read in a block separate from speed and direction, so its absence does not
            // lose the other wind values. On failure it is set to 0.
            try {
               JSONObject json_wind = reader.getJSONObject(WIND);
               outParcel.wind_gust_mph  = json_wind.getDouble(GUST) * MPS_TO_MPH;
            } catch (JSONException je) {
               App.log(LOG_TAG, "parsing gust: " + je);
               outParcel.wind_gust_mph  = 0d;
            }

            try {
               JSONObject json_wind = reader.getJSONObject(WIND);
               outParcel.wind_deg   = json_wind.getInt(DEG);
            } catch (JSONException je) {
               App.log(LOG_TAG, "parsing wind: " + je);
            }

            // The weather array itself is required and throws to the outer handler if missing. An
            // empty array only leaves the code, descriptions and icon unset, and just the first
            // element is ever used.
            JSONArray weather = reader.getJSONArray(WEATHER);
            if (weather.length() > 0) {
               JSONObject weatherObject = weather.getJSONObject(0);
               outParcel.short_desc = weatherObject.getString(MAIN);
               outParcel.long_desc  = weatherObject.getString(DESCRIPTION);
               outParcel.code       = weatherObject.getInt(ID);
               // The day or night icon variant comes from parent.is_day(), so parent must already
               // be set here.
               outParcel.icon_id    = get_weather_image(outParcel.code, parent.is_day());
            }

            {
               // A second request to the forecast endpoint uses the same location rules and key.
               // It runs only after the current weather has parsed, and only its successful fetch
               // sets ok.
               URLUtil.URLParams url_params_upcoming = new URLUtil.URLParams();
               if (Settings.weather_mode == Weather.MODE_GPS) {
                  url_params_upcoming.urlString = URL_FORECAST_1 + LAT + outParcel.lat + LON + outParcel.lon + addKey(outParcel);
               } else if (Settings.weather_mode == Weather.MODE_LAT_LONG) {
                  url_params_upcoming.urlString = URL_FORECAST_1 + LAT + outParcel.lat + LON + outParcel.lon + addKey(outParcel);
               } else if (Settings.weather_mode == Weather.MODE_PLACE_NAME) {
                  url_params_upcoming.urlString = URL_FORECAST_1 + Q_NAME + Uri.encode(outParcel.user_input_name) + addKey(outParcel);
               }
               url_params_upcoming.urlString = Weather.host(url_params_upcoming.urlString);

               URLUtil.getUrlStream(url_params_upcoming);

               if (url_params_upcoming.ok) {
                  StringBuilder buff_upcoming = new StringBuilder();
                  BufferedReader in_upcoming = new BufferedReader(new InputStreamReader(url_params_upcoming.stream), BUFFER_SIZE);
                  // The line variable from the first read is reused here.
                  while ((line = in_upcoming.readLine()) != null) {
                     buff_upcoming.append(line);
                  }
                  in_upcoming.close();
                  String json_string_2 = buff_upcoming.toString();

                  JSONObject reader_uc = new JSONObject(json_string_2);

                  // A missing list key throws to the outer handler and gives false. An empty list
                  // skips the forecast fields but still counts as success.
                  JSONArray list = reader_uc.getJSONArray(LIST);
                  // just take the first entry
                  if (list.length() > 0) {
                     // Only the first list entry is used, so the high and low are that single
                     // entry's temp_max and temp_min.
                     JSONObject listObject = list.getJSONObject(0);

                     try {
                        JSONObject json_main = listObject.getJSONObject(MAIN);
                        outParcel.forecast_high_kelvin = json_main.getDouble(TEMP_MAX);
                        outParcel.forecast_low_kelvin  = json_main.getDouble(TEMP_MIN);

                        outParcel.forecast_high_c = Weather.kelvin_to_celcius(outParcel.forecast_high_kelvin);
                        outParcel.forecast_low_c  = Weather.kelvin_to_celcius(outParcel.forecast_low_kelvin);
                        outParcel.forecast_high_f = Weather.kelvin_to_farenheit(outParcel.forecast_high_kelvin);
                        outParcel.forecast_low_f  = Weather.kelvin_to_farenheit(outParcel.forecast_low_kelvin);
                     } catch (JSONException je) {
                        App.log(LOG_TAG, "parsing forecast main: " + je);
                     }

                     // The forecast weather array is required, like the current one; an empty
                     // array leaves the forecast descriptions unset.
                     JSONArray weather2 = listObject.getJSONArray(WEATHER);
                     if (weather2.length() > 0) {
                        JSONObject weatherObject = weather2.getJSONObject(0);
                        outParcel.forecast_short_desc = weatherObject.getString(MAIN);
                        outParcel.forecast_long_desc = weatherObject.getString(DESCRIPTION);
                     }
                  }

                  ok = true;
               }
            }
         }
      } catch (IOException io) {
         // Connection and permission failures set the connection-problem status on the parent.
         // JSON failures below only log and leave the parent's status unchanged.
         parent.set_weather_status(R.string.connection_problem_for_weather);
         App.exception(LOG_TAG, io);
      } catch (SecurityException se) {
         parent.set_weather_status(R.string.connection_problem_for_weather);
         App.exception(LOG_TAG, se);
      } catch (JSONException je) {
         App.exception(LOG_TAG, je);
      }

      return ok;
   }
}
