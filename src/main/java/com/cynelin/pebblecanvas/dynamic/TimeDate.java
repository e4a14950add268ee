package com.cynelin.pebblecanvas.dynamic;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.util.FormatMask;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time and date text (content 0). The watch formats the time itself with strftime-style masks;
 * the phone sends the format and renders the same text for its simulator, for Calendar and for
 * Weather. Names are those of the watch's C locale.
 */
public class TimeDate implements FormatMask.Interface
{
   // - consts/vars ---------------------------------------------------------------------------------------------------

   private static final String LOG_TAG = TimeDate.class.getSimpleName();

   /**
    * Language index of the text-time words the phone has (R.array.text_time_numbers_eng and
    * text_time_teens_eng). The watch reports the index of the words it holds (key 205).
    */
   private static final int TEXT_TIME_LANG_INDEX = 1;

   private static final String LOCAL_TIME_ZONE = "Local";

   private static final DateFormatSymbols SYMBOLS = new DateFormatSymbols(Locale.US);

   /**
    * Text-time words: numbers are "o'clock" then one to twelve; teens are thirteen to nineteen
    * then twenty, thirty, forty, fifty.
    */
   private static String[] text_numbers;
   private static String[] text_teens;

   // - get format descriptions/masks -----------------------------------------

   @Override
   public ArrayList<FormatMask> getFormatMasks(LayerText layer)
   {
      ArrayList<FormatMask> ret = new ArrayList<FormatMask>();

      String[] descs = App.appContext.getResources().getStringArray(R.array.time_format_string_descs);
      String[] masks = App.appContext.getResources().getStringArray(R.array.time_format_masks);

      // The two arrays are read in parallel.
      for (int i = 0; i < descs.length; i++)
      {
         FormatMask fm = new FormatMask();
         fm.mask = masks[i];
         fm.desc = descs[i];
         ret.add(fm);
      }

      return ret;
   }

   // - get values ------------------------------------------------------------

   /**
    * The text the watch shows now: its local time moved by the layer's zone offset.
    */
   @Override
   public String getValueString(LayerText layer, String override_mask)
   {
      String mask = override_mask;

      if (mask == null)
      {
         mask = layer.time_format;
      }

      long millis = System.currentTimeMillis() + (layer.time_zone_offset_mins * 60000L);

      return format(pre_process_tz_masks(layer, mask), millis, TimeZone.getDefault());
   }

   /**
    * Formats epoch seconds in UTC (the countdown target is wall-clock time stored as UTC).
    */
   public String format_time_utc(long epoch_secs, String mask)
   {
      return format(mask, epoch_secs * 1000L, TimeZone.getTimeZone("UTC"));
   }

   /**
    * Formats epoch milliseconds in the phone's time zone.
    */
   public static String format_time_date(String mask, long millis)
   {
      return format(mask, millis, TimeZone.getDefault());
   }

   /**
    * The watch knows only its local time plus the layer's offset, so the zone's name (%Z) and UTC
    * offset (%z) are put in as text here.
    */
   public static String pre_process_tz_masks(LayerText layer, String format)
   {
      String ret = format;

      if (ret.contains("%Z") || ret.contains("%z"))
      {
         TimeZone tz = TimeZone.getDefault();

         if (layer.timezone != null && !layer.timezone.equals(LOCAL_TIME_ZONE))
         {
            tz = TimeZone.getTimeZone(layer.timezone);
         }

         long now = System.currentTimeMillis();

         ret = ret.replace("%Z", format("%Z", now, tz));
         ret = ret.replace("%z", format("%z", now, tz));
      }

      return ret;
   }

   /**
    * Sends the phone's text-time words when the watch holds another language. Returns whether
    * they were sent.
    */
   public static boolean received_lang_index(int lang_index)
   {
      if (lang_index == TEXT_TIME_LANG_INDEX)
      {
         return false;
      }

      App.log(LOG_TAG, "watch text-time language " + lang_index + "; send " + TEXT_TIME_LANG_INDEX);
      load_text_time_words();
      Communicate.send_text_time_lang_def(text_numbers, text_teens, TEXT_TIME_LANG_INDEX);

      return true;
   }

   // - strftime --------------------------------------------------------------

   private static String format(String mask, long millis, TimeZone tz)
   {
      GregorianCalendar cal = new GregorianCalendar(tz, Locale.US);
      cal.setTimeInMillis(millis);

      return expand(mask, cal);
   }

   /**
    * Unknown masks stay as they are (e.g. Calendar's event masks, or %s: the watch's step count).
    */
   private static String expand(String mask, GregorianCalendar cal)
   {
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < mask.length(); i++)
      {
         char ch = mask.charAt(i);

         if (ch == '%' && i + 1 < mask.length())
         {
            i++;
            sb.append(conversion(mask.charAt(i), cal));
         }
         else
         {
            sb.append(ch);
         }
      }

      return sb.toString();
   }

   private static String conversion(char c, GregorianCalendar cal)
   {
      int hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
      int hour12 = (hour % 12 == 0) ? 12 : hour % 12;
      int minute = cal.get(GregorianCalendar.MINUTE);
      int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
      int month = cal.get(GregorianCalendar.MONTH);
      int year = cal.get(GregorianCalendar.YEAR);
      int yday = cal.get(GregorianCalendar.DAY_OF_YEAR);
      // 0 Sunday .. 6 Saturday
      int wday = cal.get(GregorianCalendar.DAY_OF_WEEK) - 1;

      switch (c)
      {
         case 'a': return SYMBOLS.getShortWeekdays()[wday + 1];
         case 'A': return SYMBOLS.getWeekdays()[wday + 1];
         case 'b':
         case 'h': return SYMBOLS.getShortMonths()[month];
         case 'B': return SYMBOLS.getMonths()[month];
         case 'd': return pad(day, 2);
         case 'e': return (day < 10 ? " " : "") + day;
         case 'H': return pad(hour, 2);
         case 'I': return pad(hour12, 2);
         case 'j': return pad(yday, 3);
         case 'm': return pad(month + 1, 2);
         case 'M': return pad(minute, 2);
         case 'p': return hour < 12 ? "AM" : "PM";
         case 'S': return pad(cal.get(GregorianCalendar.SECOND), 2);
         case 'u': return String.valueOf(wday == 0 ? 7 : wday);
         case 'w': return String.valueOf(wday);
         // week of the year, Monday first; days before the first Monday are week 0
         case 'W': return pad((yday - 1 + 7 - ((wday + 6) % 7)) / 7, 2);
         case 'y': return pad(year % 100, 2);
         case 'Y': return String.valueOf(year);
         case 'R': return expand("%H:%M", cal);
         case 'T':
         case 'X': return expand("%H:%M:%S", cal);
         case 'r': return expand("%I:%M:%S %p", cal);
         case 'D':
         case 'x': return expand("%m/%d/%y", cal);
         case 'F': return expand("%Y-%m-%d", cal);
         case 'Z':
         {
            TimeZone tz = cal.getTimeZone();
            return tz.getDisplayName(tz.inDaylightTime(cal.getTime()), TimeZone.SHORT, Locale.US);
         }
         case 'z':
         {
            int offset_mins = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 60000;
            int abs_mins = Math.abs(offset_mins);
            return (offset_mins < 0 ? "-" : "+") + pad(abs_mins / 60, 2) + pad(abs_mins % 60, 2);
         }
         // text time: hour, then the minutes as one or two words
         case 'K':
         case 'L':
         case 'N': return text_time(c, hour12, minute);
         // the watch's own battery charge
         case 'n': return String.valueOf(Data.watch_battery.charge_perc);
         case '%': return "%";
         default: return "%" + c;
      }
   }

   /**
    * 3:00 "three" "o'clock" ""; 3:07 "three" "seven" ""; 3:15 "three" "fifteen" ""; 3:42 "three"
    * "forty" "two".
    */
   private static String text_time(char c, int hour12, int minute)
   {
      load_text_time_words();

      if (c == 'K')
      {
         return text_numbers[hour12];
      }

      if (c == 'L')
      {
         if (minute <= 12)
         {
            return text_numbers[minute];
         }

         if (minute < 20)
         {
            return text_teens[minute - 13];
         }

         return text_teens[7 + (minute / 10) - 2];
      }

      if (minute > 20 && minute % 10 != 0)
      {
         return text_numbers[minute % 10];
      }

      return "";
   }

   private static void load_text_time_words()
   {
      if (text_numbers == null)
      {
         text_numbers = App.appContext.getResources().getStringArray(R.array.text_time_numbers_eng);
         text_teens = App.appContext.getResources().getStringArray(R.array.text_time_teens_eng);
      }
   }

   private static String pad(int value, int digits)
   {
      String s = String.valueOf(value);

      while (s.length() < digits)
      {
         s = "0" + s;
      }

      return s;
   }
}
