package com.cynelin.pebblecanvas.dynamic;

import android.text.format.Time;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.util.FormatMask;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Counts down either to a fixed time or to a cached calendar event. All times are local wall-clock
 * seconds.
 */
public class Countdown implements FormatMask.Interface
{
   // - consts/vars ---------------------------------------------------------------------------------------------------

   private Time time = new Time();

   /**
    * Set by get_countdown_time and read by pre_process. It is null when the last lookup found no
    * event.
    */
   private Calendar.CalendarEvent next_event;

   // - update values ---------------------------------------------------------

   public String pre_process(String format)
   {
      String ret = format;

      if (next_event != null)
      {
         if (ret.contains("%ET"))
         {
            ret = ret.replace("%ET", next_event.name);
         }
      }

      return ret;
   }
   
   // - get values ------------------------------------------------------------

   @Override
   public String getValueString(LayerText layer, String override_mask)
   {
      String mask;

      if (override_mask == null)
      {
         mask = layer.time_format;
      }
      else
      {
         mask = override_mask;
      }

      long countdown = get_countdown_time_diff(layer);

      // countdown to calendar event
      if (layer.countdown_mode == 1)
      {
         // The title is inserted before the number masks are replaced.
         mask = pre_process(mask);
      }

      // A year is a fixed 365 days. Example: 90061 s gives 0 years, 1 day, 1 h, 1 min, 1 s.
      long years = countdown / 31536000;
      long rem_years = countdown % 31536000;
      long days = rem_years / 86400;
      long rem_days = rem_years % 86400;
      long hours = rem_days / 3600;
      long rem_hours = rem_days % 3600;
      long minutes = rem_hours / 60;
      long seconds = rem_hours % 60;

      long total_days = countdown / 86400;
      long total_hours = countdown / 3600;
      long total_minutes = countdown / 60;

      // Upper case masks are the remainder within the next larger unit; lower case masks are
      // totals.
      if (mask.contains("%Y"))
      {
         mask = mask.replace("%Y", String.valueOf(years));
      }

      if (mask.contains("%D"))
      {
         mask = mask.replace("%D", String.valueOf(days));
      }

      if (mask.contains("%H"))
      {
         mask = mask.replace("%H", String.valueOf(hours));
      }

      if (mask.contains("%M"))
      {
         mask = mask.replace("%M", pad(minutes));
      }

      if (mask.contains("%S"))
      {
         mask = mask.replace("%S", pad(seconds));
      }

      if (mask.contains("%d"))
      {
         mask = mask.replace("%d", String.valueOf(total_days));
      }

      if (mask.contains("%h"))
      {
         mask = mask.replace("%h", String.valueOf(total_hours));
      }

      if (mask.contains("%m"))
      {
         mask = mask.replace("%m", String.valueOf(total_minutes));
      }

      if (mask.contains("%s"))
      {
         mask = mask.replace("%s", String.valueOf(countdown));
      }

      return mask;
   }

   private String pad(long value)
   {
      // Two digits for minutes and seconds: 5 gives "05".
      return value < 10 ? "0" + value : String.valueOf(value);
   }

   public long get_countdown_time(LayerText layer)
   {
      long counting_down_to = get_time_now();

      // 0: exact time, 1: calendar event
      if (layer.countdown_mode == 0)
      {
         counting_down_to = layer.countdown_time;
      }
      else if (layer.countdown_mode == 1)
      {
         ArrayList<Calendar.CalendarEvent> ces = ((Calendar)Data.dynamic_types.get(2)).next_calendar_events;

         if (ces.size() > layer.dynamic_value_index)
         {
            next_event = ces.get(layer.dynamic_value_index);

            // compensate for calendar event using UTC
            TimeZone user_tz = TimeZone.getDefault();
            // Reads the offset at the moment `time` was last set by get_time_now.
            long user_tz_offset_secs = user_tz.getOffset(time.toMillis(false)) / 1000;

            counting_down_to = next_event.timestamp_secs + user_tz_offset_secs;
         }
         else
         {
            // There is no event at this index, so the target stays now, and no title is shown.
            next_event = null;
         }
      }

      return counting_down_to;
   }

   // return now in seconds, UTC plus the local time zone offset, so it can be compared to an event time
   private long get_time_now()
   {
      time.setToNow();

      TimeZone tz = TimeZone.getDefault();

      long offset_millis = tz.getOffset(time.toMillis(false));
      long time_now = time.toMillis(false);

      // Local wall-clock seconds, e.g. at UTC+1 this adds 3600.
      return (time_now + offset_millis) / 1000L;
   }

   public long get_countdown_time_diff(LayerText layer)
   {
      long diff = get_countdown_time(layer) - get_time_now();

      // A past target moves forward whole days, and in exact-time mode layer.countdown_time moves
      // with it, so the countdown repeats daily. A diff of 0 is left as is.
      while (diff < 0)
      {
         // repeat countdown daily until it is in the future
         if (layer.countdown_mode == 0)
            layer.countdown_time += 86400L;

         diff += 86400L;
      }

      return diff;
   }

   // - get format descriptions/masks -----------------------------------------

   @Override
   public ArrayList<FormatMask> getFormatMasks(LayerText layer)
   {
      ArrayList<FormatMask> ret = new ArrayList<FormatMask>();

      String[] descs = App.appContext.getResources().getStringArray(R.array.countdown_format_string_descs);
      String[] masks = App.appContext.getResources().getStringArray(R.array.countdown_format_masks);

      // The masks array must be at least as long as descs; the two are read in parallel.
      for (int i = 0; i < descs.length; i++)
      {
         FormatMask fm = new FormatMask();
         fm.mask = masks[i];
         fm.desc = descs[i];
         ret.add(fm);
      }

      return ret;
   }
}
