/*
 * Gets current conditions and a forecast for one location from the Yahoo YQL weather service and
 * writes them into a Weather.CurrentWeather parcel, converting Fahrenheit temperatures to Celsius.
 * When the location comes from coordinates, get_weather_location_from_lat_lon first turns them
 * into a place name through an OpenStreetMap Nominatim reverse lookup; in place-name mode the
 * user's text is used directly. get_weather_json then embeds that name in a YQL query and reads
 * the single reply. It fills the name, wind, atmosphere, sunrise and sunset, current-condition and
 * forecast fields, most of them in their own try blocks. The condition code picks an icon through
 * get_weather_image, and set_parent must be called before fetching because failures are reported
 * through the parent.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather_Yahoo implements Weather.WeatherProvider {

   private static final String LOG_TAG = Weather_Yahoo.class.getSimpleName();
   private static final String ANALYTICS_CAT = "weather";
   private static final int BUFFER_SIZE = 8192;

   /**
    * Owning Weather object from set_parent. get_weather_json calls set_weather_status on it when
    * no location is found or the connection fails.
    */
   private Weather parent;

   @Override
   public void set_parent(Weather parent) {
      this.parent = parent;
   }

   /**
    * Maps a condition code to a raw resource id with no day or night choice. 3200 and any code
    * without a case return 0.
    */
   private static int get_weather_image(int code) {
      int altraw = 0;

      switch (code) {
         case 0:
            altraw = R.raw.w9;
            break;
         case 1:
            altraw = R.raw.w17;
            break;
         case 2:
            altraw = R.raw.w9;
            break;
         case 3:
            altraw = R.raw.w33;
            break;
         case 4:
            altraw = R.raw.w31;
            break;
         case 5:
            altraw = R.raw.w19;
            break;
         case 6:
            altraw = R.raw.w19;
            break;
         case 7:
            altraw = R.raw.w23;
            break;
         case 8:
            altraw = R.raw.w15;
            break;
         case 9:
            altraw = R.raw.w12;
            break;
         case 10:
            altraw = R.raw.w15;
            break;
         case 11:
            altraw = R.raw.w11;
            break;
         case 12:
            altraw = R.raw.w11;
            break;
         case 13:
            altraw = R.raw.w21;
            break;
         case 14:
            altraw = R.raw.w19;
            break;
         case 15:
            altraw = R.raw.w23;
            break;
         case 16:
            altraw = R.raw.w19;
            break;
         case 17:
            altraw = R.raw.w19;
            break;
         case 18:
            altraw = R.raw.w15;
            break;
         case 19:
            altraw = R.raw.w6;
            break;
         case 20:
            altraw = R.raw.w7;
            break;
         case 21:
            altraw = R.raw.w6;
            break;
         case 22:
            altraw = R.raw.w6;
            break;
         case 23:
            altraw = R.raw.w5;
            break;
         case 24:
            altraw = R.raw.w5;
            break;
         case 25:
            altraw = R.raw.w7;
            break;
         case 26:
            altraw = R.raw.w5;
            break;
         case 27:
            altraw = R.raw.w10;
            break;
         case 28:
            altraw = R.raw.w8;
            break;
         case 29:
            altraw = R.raw.w1;
            break;
         case 30:
            altraw = R.raw.w2;
            break;
         case 31:
            altraw = R.raw.w4;
            break;
         case 32:
            altraw = R.raw.w3;
            break;
         case 33:
            altraw = R.raw.w4;
            break;
         case 34:
            altraw = R.raw.w3;
            break;
         case 35:
            altraw = R.raw.w17;
            break;
         case 36:
            altraw = R.raw.w3;
            break;
         case 37:
            altraw = R.raw.w27;
            break;
         case 38:
            altraw = R.raw.w27;
            break;
         case 39:
            altraw = R.raw.w27;
            break;
         case 40:
            altraw = R.raw.w11;
            break;
         case 41:
            altraw = R.raw.w21;
            break;
         case 42:
            altraw = R.raw.w19;
            break;
         case 43:
            altraw = R.raw.w21;
            break;
         case 44:
            altraw = R.raw.w6;
            break;
         case 45:
            altraw = R.raw.w29;
            break;
         case 46:
            altraw = R.raw.w23;
            break;
         case 47:
            altraw = R.raw.w29;
            break;
         case 3200:
            break;
      }
      return altraw;
   }

   /**
    * Returns the display_name from a reverse geocode of the coordinates, or null when the fetch is
    * not ok or an IOException or JSONException occurs; the caller treats null as no location. For
    * example, lat 51.5 and lon -0.12 produce reverse?format=json&lat=51.5&lon=-0.12.
    */
   private String get_weather_location_from_lat_lon(double lat, double lon) {
      URLUtil.URLParams url_params = new URLUtil.URLParams();

      String reverse_lookup_name = null;
      {
         url_params.urlString =
                 "http://nominatim.openstreetmap.org/reverse?format=json&lat=" + lat + "&lon=" + lon;
         // Passed through Weather.host like the other requests in this class.
         url_params.urlString = Weather.host(url_params.urlString);
         try {
            URLUtil.getUrlStream(url_params);

            if (url_params.ok) {
               StringBuilder buff = new StringBuilder();
               BufferedReader in_main = new BufferedReader(new InputStreamReader(url_params.stream), BUFFER_SIZE);
               String line;
               while ((line = in_main.readLine()) != null) {
                  buff.append(line);
               }
               in_main.close();
               String json_string = buff.toString();
               JSONObject json_reply = new JSONObject(json_string);
               reverse_lookup_name = json_reply.getString("display_name");
            }
         } catch (IOException io) {
            App.exception(LOG_TAG, io);
         } catch (JSONException je) {
            App.exception(LOG_TAG, je);
         }
      }

      return reverse_lookup_name;
   }

   /**
    * Returns true once the reply reaches query.results.channel and its astronomy object has
    * sunrise and sunset keys. Other sections that fail only log, so true does not mean every field
    * was filled.
    */
   @Override
   public boolean get_weather_json(Weather.CurrentWeather outParcel) {
      boolean ok = false;
      App.assert_thread(LOG_TAG, false, "get_weather_json");

      Analytics.event(ANALYTICS_CAT, "yahoo_get", null, null);

      URLUtil.URLParams url_params = new URLUtil.URLParams();

      String which_location = null;

      // Both coordinate modes go through the reverse lookup, which adds a network request on each
      // update. Any other mode leaves which_location null.
      if (Settings.weather_mode == Weather.MODE_GPS) {
         which_location = get_weather_location_from_lat_lon(outParcel.lat, outParcel.lon);
      } else if (Settings.weather_mode == Weather.MODE_LAT_LONG) {
         which_location = get_weather_location_from_lat_lon(outParcel.lat, outParcel.lon);
      } else if (Settings.weather_mode == Weather.MODE_PLACE_NAME) {
         which_location = outParcel.user_input_name;
      }

      // A null location, whether from a failed lookup, a null place name or another mode, sets the
      // connection-problem status and returns false without making a weather request.
      if (which_location == null) {
         parent.set_weather_status(R.string.connection_problem_for_weather);
      } else {
         // The location text goes inside double quotes in the query. u="f" matches the parsing
         // below, which treats every temperature as Fahrenheit, and the whole query is then
         // URL-encoded as one q parameter.
         String sql = "select location,wind,atmosphere,astronomy,item.condition,item.forecast from weather.forecast where woeid in (select woeid from geo.places(1) where text=\"" + which_location + "\") and u=\"f\" limit 1";

         String encoded_sql = Uri.encode(sql);
         url_params.urlString =
                 "https://query.yahooapis.com/v1/public/yql?q=" + encoded_sql + "&format=json";
         url_params.urlString = Weather.host(url_params.urlString);

         try {
            URLUtil.getUrlStream(url_params);

            if (url_params.ok) {
               StringBuilder buff = new StringBuilder();
               BufferedReader in_main = new BufferedReader(new InputStreamReader(url_params.stream), BUFFER_SIZE);
               String line;
               while ((line = in_main.readLine()) != null) {
                  buff.append(line);
               }
               in_main.close();
               // The parcel is wiped before parsing, so a reply that is not valid JSON still
               // reaches the wipe and then returns false.
               Weather.wipe_weather_values(outParcel);

               String json_string = buff.toString();

               try {
                  JSONObject reader = new JSONObject(json_string);
                  // This path is required. If any of the three objects is missing, the catch below
                  // logs it and ok stays false.
                  JSONObject channel = reader.getJSONObject("query").getJSONObject("results").getJSONObject("channel");

                  try {
                     JSONObject json_location = channel.getJSONObject("location");
                     outParcel.name = json_location.getString("city");
                  } catch (JSONException je) {
                     App.exception(LOG_TAG, je);
                  }

                  try {
                     JSONObject json_wind = channel.getJSONObject("wind");
                     // Speed is stored as mph without conversion, and gust has no source here, so
                     // it is set to 0. The chill value serves as the feels-like temperature.
                     outParcel.wind_speed_mph = json_wind.getDouble("speed");
                     outParcel.wind_gust_mph = 0d;
                     outParcel.wind_deg = json_wind.getInt("direction");
                     outParcel.feels_like_f = json_wind.getInt("chill");

                     outParcel.feels_like_c = Weather.farenheit_to_celcius(outParcel.feels_like_f);
                  } catch (JSONException je) {
                     App.exception(LOG_TAG, je);
                  }

                  try {
                     JSONObject json_atmosphere = channel.getJSONObject("atmosphere");
                     outParcel.humidity = json_atmosphere.getInt("humidity");
                     outParcel.pressure_inHG = json_atmosphere.getDouble("pressure");
                     // The reply gives inches of mercury and the millibar value is derived from
                     // it; the int cast truncates, so 1015.9 becomes 1015.
                     outParcel.pressure_mb = (int) (outParcel.pressure_inHG * Weather.MB_PER_INHG);

                     outParcel.rising = json_atmosphere.getInt("rising");
                     outParcel.visibility = json_atmosphere.getDouble("visibility");
                  } catch (JSONException je) {
                     App.exception(LOG_TAG, je);
                  }

                  // Astronomy is read outside a section try. A missing object, or a missing
                  // sunrise or sunset key inside it, throws to the outer catch and fails the whole
                  // update.
                  JSONObject json_astronomy = channel.getJSONObject("astronomy");
                  try {
                     // Times carry only hour, minute and marker, so in UTC the parsed Date falls
                     // on the epoch day and getTime()/1000 is seconds after midnight. For example,
                     // "06:45 AM" gives 6*3600+45*60 = 24300 before Weather.time_to_date converts
                     // it. The fixed locale keeps parsing independent of the device locale.
                     SimpleDateFormat f = new SimpleDateFormat("hh:mm aa", Locale.UK);
                     f.setTimeZone(TimeZone.getTimeZone("UTC"));
                     outParcel.sunrise_gmt = Weather.time_to_date(f.parse(json_astronomy.getString("sunrise")).getTime() / 1000);
                     outParcel.sunset_gmt = Weather.time_to_date(f.parse(json_astronomy.getString("sunset")).getTime() / 1000);
                  } catch (ParseException pe) {
                     App.log(LOG_TAG, "parsing rise/set: " + pe);
                  }


                  try {
                     JSONObject json_item = channel.getJSONObject("item");
                     JSONObject condition_item = json_item.getJSONObject("condition");

                     outParcel.temp_f = condition_item.getInt("temp");
                     outParcel.temp_c = Weather.farenheit_to_celcius(outParcel.temp_f);

                     outParcel.code = condition_item.getInt("code");
                     outParcel.short_desc = condition_item.getString("text");
                     // The service gives one condition text, so it fills both the short and the
                     // long description; the forecast below does the same.
                     outParcel.long_desc = outParcel.short_desc;
                  } catch (JSONException je) {
                     App.exception(LOG_TAG, je);
                  }

                  try {
                     JSONObject json_item = channel.getJSONObject("item");
                     // The forecast is read as a single object. If that read or any key fails, the
                     // section only logs and leaves the forecast fields it did not reach unset.
                     JSONObject forecast_item = json_item.getJSONObject("forecast");

                     outParcel.forecast_high_f = forecast_item.getInt("high");
                     outParcel.forecast_low_f = forecast_item.getInt("low");
                     outParcel.forecast_high_c = Weather.farenheit_to_celcius(outParcel.forecast_high_f);
                     outParcel.forecast_low_c = Weather.farenheit_to_celcius(outParcel.forecast_low_f);
                     outParcel.forecast_short_desc = forecast_item.getString("text");
                     outParcel.forecast_long_desc = outParcel.forecast_short_desc;
                  } catch (JSONException je) {
                     App.exception(LOG_TAG, je);
                  }

                  // The icon comes from whatever code holds at this point, which this method does
                  // not set if the condition section failed.
                  outParcel.icon_id = get_weather_image(outParcel.code);

                  // Reached even when sections above only logged errors.
                  ok = true;
               } catch (JSONException je) {
                  App.exception(LOG_TAG, je);
               }
            }
         } catch (IOException io) {
            // IO and permission failures set the parent's connection-problem status; JSON failures
            // are caught inside and only logged.
            parent.set_weather_status(R.string.connection_problem_for_weather);
            App.exception(LOG_TAG, io);
         } catch (SecurityException se) {
            parent.set_weather_status(R.string.connection_problem_for_weather);
            App.exception(LOG_TAG, se);
         }
      }
      return ok;
   }

}
