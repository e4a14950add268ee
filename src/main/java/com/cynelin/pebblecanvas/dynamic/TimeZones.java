package com.cynelin.pebblecanvas.dynamic;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * A time zone a time layer can show: "Local" (the phone's own zone) or a zone id the device knows.
 * Layers keep indexes into time_zones.
 */
public class TimeZones
{
   // - consts/vars ---------------------------------------------------------------------------------------------------

   private static final String LOCAL_TIME_ZONE = "Local";

   public static ArrayList<TimeZones> time_zones = new ArrayList<TimeZones>();

   public String id;
   public boolean recently_used;

   @Override
   public String toString()
   {
      if (id.equals(LOCAL_TIME_ZONE))
      {
         return App.appContext.getString(R.string.local_time_zone_desc);
      }

      return id;
   }

   // - load ------------------------------------------------------------------

   /**
    * Builds the list in the order DialogTimeZone sorts it in place (case-insensitively by id), so
    * the layers' indexes stay valid after that sort.
    */
   public static void load_time_zones()
   {
      ArrayList<TimeZones> list = new ArrayList<TimeZones>();

      TimeZones local = new TimeZones();
      local.id = LOCAL_TIME_ZONE;
      list.add(local);

      for (String id : TimeZone.getAvailableIDs())
      {
         TimeZones tz = new TimeZones();
         tz.id = id;
         list.add(tz);
      }

      Collections.sort(list, new Comparator<TimeZones>()
      {
         @Override
         public int compare(TimeZones tz1, TimeZones tz2)
         {
            return tz1.id.compareToIgnoreCase(tz2.id);
         }
      });

      time_zones = list;
   }

   /**
    * Minutes the watch adds to its local time to show the zone now: the zone's offset minus the
    * phone's. 0 for "Local" or no zone.
    */
   public static int get_timezone_offset_mins(String id)
   {
      if (id == null || id.equals(LOCAL_TIME_ZONE))
      {
         return 0;
      }

      long now = System.currentTimeMillis();

      return (TimeZone.getTimeZone(id).getOffset(now) - TimeZone.getDefault().getOffset(now)) / 60000;
   }
}
