/*
 * Decides when weather must be refreshed and where the location comes from, then triggers
 * Background.get_weather. In GPS mode it connects a Play Services LocationClient, and the result
 * arrives through onConnected or onConnectionFailed, which either store the new coordinates or
 * fall back to the last ones kept on the Weather object. Settings.last_got_location_secs throttles
 * requests, and it is stamped before connecting so repeated calls during a pending connection do
 * nothing. Only one client is kept, and each path ends by disconnecting it.
 */
package com.cynelin.pebblecanvas.dynamic;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Settings;

public class GetLocation implements GooglePlayServicesClient.ConnectionCallbacks,
                                     GooglePlayServicesClient.OnConnectionFailedListener
{
   // - consts/vars ---------------------------------------------------------------------------------------------------

   private static final String ANALYTICS_CAT = "getlocation";
   private static final String LOG_TAG = GetLocation.class.getSimpleName();

   /**
    * Returns true on the first matching layer, and returns false for a null screen or a screen
    * without one.
    */
   public static boolean screen_uses_weather(Screen s)
   {
      if (s != null)
      {
         for (Layer l : s.defs)
         {
            if (l instanceof LayerText)
            {
               LayerText lt = (LayerText) l;
               
               // dynamic weather text, or image in mode 1
               if ((lt.content == 3 && lt.dynamic_content == 4) || 
                    (lt.content == 4 && lt.image.mode == 1))
               {
                  return true;
               }
            }
         }
      }

      return false;
   }

   public void get_location_andor_weather_if_required(Screen screen)
   {
      // check if we need to wait for weather update
      if (screen_uses_weather(screen))
      {
         get_location_andor_weather_if_time_elapsed(false);
      }
   }

   /**
    * If last_got_location_secs is 0, this equals the seconds since the epoch, so the first check
    * always passes the threshold.
    */
   public long secs_since_last_update()
   {
      long time_secs = System.currentTimeMillis() / 1000L;
      return time_secs - Settings.last_got_location_secs;
   }

   public void get_location_andor_weather_if_time_elapsed(boolean force)
   {
      long diff = secs_since_last_update();

      // For example, a threshold of 1800 and a diff of 1799 does nothing unless force is set.
      App.log(LOG_TAG, diff + " since last location update (thresh " + Settings.weather_update_freq_secs + ")");

      // if need location
      if (force || diff >= Settings.weather_update_freq_secs)
      {
         if (Settings.weather_mode == Weather.MODE_GPS)
         {
            get_location();
         }
         else if (Settings.weather_mode == Weather.MODE_LAT_LONG)
         {
            // In this mode and the place-name mode no location lookup is needed, so weather is
            // fetched directly and the time stamped at once. GPS mode stamps the time inside
            // get_location.
            Background.get_weather();

            set_got_location_time();
         }
         else if (Settings.weather_mode == Weather.MODE_PLACE_NAME)
         {
            Background.get_weather();
            
            set_got_location_time();
         }
      }
   }

   // client used to get the last known location
   private LocationClient locationClient;

   private void get_location()
   {
      App.log(LOG_TAG, "get_location()");

      // disconnect old client
      stop_disconnect();

      // device has google play services?
      int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.appContext);

      // When Play Services is missing and no stored location exists, the time is not stamped, so
      // the next eligible call tries again.
      if (resultCode != ConnectionResult.SUCCESS)
      {
         App.log(LOG_TAG, "play services unavailable");

         Analytics.event(ANALYTICS_CAT, "play_services_unavailable", null, null);

         // need this to display errors
         Weather weather = (Weather)Data.dynamic_types.get(4);

         if (weather != null)
         {
            weather.set_weather_status(R.string.location_not_available_for_weather);

            // A stored location counts only when both latitude and longitude are non-zero, and the
            // used_old_loc flag is set before the fetch.
            if (weather.current.lon != 0.0 && weather.current.lat != 0.0)
            {
               // fall back to the old location
               weather.current.used_old_loc = true;
               Background.get_weather();

               set_got_location_time();
            }
         }
      }
      else
      {
         // create last update time immediately, to prevent many requests
         set_got_location_time();

         // This object receives both callbacks, and either one releases the client through
         // stop_disconnect.
         locationClient = new LocationClient(App.appContext, this, this);
         locationClient.connect();
      }
   }

   private void set_got_location_time()
   {
      long time_secs = System.currentTimeMillis() / 1000L;

      // The stamp is persisted at once so the throttle also holds across restarts.
      Settings.last_got_location_secs = time_secs;
      Settings.save_settings();
   }

   private void stop_disconnect()
   {
      if (locationClient != null)
      {
         locationClient.disconnect();
         locationClient = null;
      }
   }

   // - connection failed -----------------------------------------------------

   @Override
   public void onConnectionFailed(ConnectionResult connectionResult)
   {
      // Both branches differ only in their analytics label and status text, and both reuse a
      // non-zero stored location. Neither branch stamps the time, because get_location already did
      // so before connecting.
      if (connectionResult.hasResolution())
      {
         Analytics.event(ANALYTICS_CAT, "connection_failed_hasres", null, null);

         // need this to display errors
         Weather weather = (Weather)Data.dynamic_types.get(4);

         if (weather != null)
         {
            weather.set_weather_status(R.string.enable_location_for_weather);

            if (weather.current.lon != 0.0 && weather.current.lat != 0.0)
            {
               // fall back to the old location
               weather.current.used_old_loc = true;
               Background.get_weather();
            }
         }
      }
      else
      {
         Analytics.event(ANALYTICS_CAT, "connection_failed_nores", null, null);

         // need this to display errors
         Weather weather = (Weather)Data.dynamic_types.get(4);

         if (weather != null)
         {
            weather.set_weather_status(R.string.location_not_available_for_weather);

            if (weather.current.lon != 0.0 && weather.current.lat != 0.0)
            {
               // fall back to the old location
               weather.current.used_old_loc = true;
               Background.get_weather();
            }
         }
      }

      stop_disconnect();
   }

   // - location connected ----------------------------------------------------

   private void update_weather(double lat, double lon)
   {
      // was got ok; call weather api in a background task
      Weather weather = (Weather)Data.dynamic_types.get(4);

      if (weather != null)
      {
         // The coordinates are kept on the Weather object so that later failures can fall back to
         // them, and used_old_loc is cleared because they are fresh.
         weather.current.lat = lat;
         weather.current.lon = lon;
         weather.current.used_old_loc = false;

         Background.get_weather();
      }
   }

   @Override
   public void onConnected(Bundle dataBundle)
   {
      // The client is null when it was disconnected before this callback arrived, through
      // stop_disconnect or onDisconnected.
      if (locationClient == null)
      {
         // only report weather error if the data has been inited
         if (App.is_data_inited)
         {
            // no location available to get weather; report error
            Weather weather = (Weather)Data.dynamic_types.get(4);

            if (weather != null)
            {
               weather.set_weather_status(R.string.error_getting_location);
            }
         }

         App.log(LOG_TAG, "onConnected() locationClient null");
      }
      else
      {
         // Only the last known location is read, which can be null when the device has no fix yet.
         Location currentLocation = locationClient.getLastLocation();

         if (currentLocation != null)
         {
            Analytics.event(ANALYTICS_CAT, "onconnected_ok", null, null);

            App.log(LOG_TAG, "onConnected() location lat: " + currentLocation.getLatitude() + " lon: " + currentLocation.getLongitude());

            update_weather(currentLocation.getLatitude(), currentLocation.getLongitude());
         }
         else
         {
            Analytics.event(ANALYTICS_CAT, "onconnected_null", null, null);

            App.log(LOG_TAG, "onConnected() currentLocation null");

            // need this to display errors
            Weather weather = (Weather)Data.dynamic_types.get(4);

            if (weather != null)
            {
               weather.set_weather_status(R.string.no_location_for_weather);

               if (weather.current.lon != 0.0 && weather.current.lat != 0.0)
               {
                  // use old location
                  weather.current.used_old_loc = true;
                  Background.get_weather();
               }
            }
         }

         // One reading is enough, so the client is released right after it.
         stop_disconnect();
      }
   }

   @Override
   public void onDisconnected()
   {
      App.log(LOG_TAG, "onDisconnected()");
      // Clearing the client makes a late onConnected take the null branch instead of using a
      // disconnected client.
      locationClient = null;
   }
}
