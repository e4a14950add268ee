/*
 * Reads the phone's calendars and up to five upcoming event instances through CalendarContract,
 * and expands event masks (title, location, duration, status, calendar name, start and end
 * date/time) in a text layer's format string. The constructor loads the calendar list, whose use
 * flags pick the ids for the event query, and then loads the events. It also registers a content
 * observer whose changes are debounced on App.ui_handler before the events are reloaded and the
 * values are sent on. next_calendar_events is public; getValueString reads it by
 * layer.dynamic_value_index, and Countdown reads it through Data.dynamic_types.
 * check_if_load_required and secs_to_next_reload let callers reload once an event has started.
 */
package com.cynelin.pebblecanvas.dynamic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.util.FormatMask;
import com.cynelin.pebblecanvas.util.Settings;

import java.util.ArrayList;
import java.util.TimeZone;

public class Calendar extends Dynamic
{
   // - consts/vars ---------------------------------------------------------------------------------------------------

   private static final String LOG_TAG = Calendar.class.getSimpleName();
   /**
    * load_calendar_events joins these fragments as A + now in millis + B + comma-separated
    * calendar ids + C. The EXCLUDE variant keeps instances that begin at or after now, and the
    * INCLUDE variant also keeps instances that are still running.
    */
   @SuppressLint("InlinedApi")
   private static final String INSTANCES_SELECTION_A_EXCLUDE_CURRENT = "(begin >= ";
   @SuppressLint("InlinedApi")
   private static final String INSTANCES_SELECTION_A_INCLUDE_CURRENT = "(end >= ";

   @SuppressLint("InlinedApi")
   private static final String          INSTANCES_SELECTION_B        = ") AND (calendar_id IN (";
   private static final String          INSTANCES_SELECTION_C        = ") )";

   /**
    * Sorting by ascending start makes index 0 the nearest event, and it lets the five-event cap
    * keep the soonest ones.
    */
   @SuppressLint("InlinedApi")
   private static final String   INSTANCES_ORDER_BY = "begin ASC";
   /**
    * load_calendar_events reads columns by position, so this order matters: 0 begin, 2 location, 3
    * title, 4 allDay, 5 end, 6 status, 7 calendar name. event_id at 1 is not read.
    */
   @SuppressLint("InlinedApi")
   private static final String[] INSTANCES_PROJECTION         = new String[] { "begin", "event_id",
                                                                    "eventLocation", "title", "allDay", "end",
                                                                    "eventStatus", "calendar_displayName" };
   /**
    * load_calendars reads positions 0 to 2 as id, name and colour.
    */
   @SuppressLint("InlinedApi")
   private static final String[] CALENDARS_PROJECTION         = new String[] { "_id", "name",
                                                                    "calendar_color" };

   @SuppressLint("InlinedApi")
   private static final String   CALENDARS_ORDER_BY  = "name ASC";

   // ms to wait after calendar change received (in case more events are coming)
   private static final int OBSERVER_THRESH_MILLIS = 1000;

   /**
    * get_time_now_millis and the all-day offset step share this object, and each calls setToNow
    * before reading it.
    */
   private Time time_utc = new Time("UTC");

   // calendar events sorted by their start date (closest to now is index 0)
   public ArrayList<CalendarEvent> next_calendar_events = new ArrayList<CalendarEvent>();
   /**
    * load_calendars fills this list. The event query takes its ids from here, so the list must be
    * loaded before any events are.
    */
   public ArrayList<UserCalendar> calendars = new ArrayList<UserCalendar>();

   // - ctor ----------------------------------------------------------------------------------------------------------

   public Calendar()
   {
      // The time is captured once, so the observed instances URI covers calendar_days counted from
      // construction and is never moved forward.
      long time_millis = get_time_now_millis();

      cal_observer = new CalendarContentObserver();

      // get phone calendars
      load_calendars();

      // load event status string
      status_descs = App.appContext.getResources().getStringArray(R.array.calendar_event_status);

      // register for changes
      try
      {
         // notifyForDescendants is true, so changes below this instances URI also reach the
         // observer. If registration fails it is logged and construction carries on.
         App.appContext.getContentResolver().registerContentObserver(get_instances_uri(time_millis), true, cal_observer);
      }
      catch (Exception e)
      {
         App.log(LOG_TAG, "failed to register calendar content observer");
         App.exception(LOG_TAG, e);
      }
      catch (java.lang.NoClassDefFoundError e)
      {
         App.log(LOG_TAG, "NoClassDefFoundError: failed to register calendar content observer");
      }

      // load events
      load_calendar_events();
   }

   // - methods -----------------------------------------------------------------------------------

   @SuppressLint("NewApi")
   private void load_calendars()
   {
      App.log(LOG_TAG, "load_calendars()");
      
      // The cursor is declared outside the try so it can be closed after either catch, including
      // when the loop stops partway.
      Cursor curCal = null;

      try
      {
         curCal = App.appContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, CALENDARS_PROJECTION, null, null, CALENDARS_ORDER_BY);
         curCal.moveToFirst();

         // The list is cleared only after the query, so a failed query keeps the previous list. A
         // failure inside the loop leaves only the calendars read so far.
         calendars.clear();

         while (!curCal.isAfterLast())
         {
            UserCalendar c = new UserCalendar();

            c.id = curCal.getLong(0);
            c.name = curCal.getString(1);
            c.colour = curCal.getInt(2);

            // The id is narrowed to int to match the entries of Settings.calendars_exclude.
            // Excluded calendars stay in the list with use false rather than being dropped.
            boolean exclude_calendar = Settings.calendars_exclude.contains((int) c.id);

            if (exclude_calendar)
            {
               App.log(LOG_TAG, "exclude " + c.name);
               c.use = false;
            }
            else
            {
               c.use = true;
            }

            calendars.add(c);
            curCal.moveToNext();
         }
      }
      catch (Exception e)
      {
         App.log(LOG_TAG, "exception getting calendars");
         App.exception(LOG_TAG, e);
      }
      catch (java.lang.NoClassDefFoundError e)
      {
         App.log(LOG_TAG, "NoClassDefFoundError getting calendars");
      }

      if (curCal != null)
      {
         curCal.close();
      }
   }
   
   // - get format descriptions/masks -----------------------------------------

   @Override
   public String getDefaultFormatString(LayerText layer)
   {
      return "%R %ET";
   }

   @Override
   public ArrayList<FormatMask> getFormatMasks(LayerText layer)
   {
      // The result holds the five event masks first, then all time/date masks, then an end variant
      // of each time/date mask.
      ArrayList<FormatMask> ret = new ArrayList<FormatMask>();

      FormatMask fm = new FormatMask();
      fm.mask = "%ET";
      fm.desc = App.appContext.getString(R.string.event_title);
      ret.add(fm);

      FormatMask fm1 = new FormatMask();
      fm1.mask = "%EL";
      fm1.desc = App.appContext.getString(R.string.event_location);
      ret.add(fm1);

      FormatMask fm2 = new FormatMask();
      fm2.mask = "%ED";
      fm2.desc = App.appContext.getString(R.string.event_duration_hours);
      ret.add(fm2);

      FormatMask fm3 = new FormatMask();
      fm3.mask = "%ES";
      fm3.desc = App.appContext.getString(R.string.event_status);
      ret.add(fm3);

      FormatMask fm4 = new FormatMask();
      fm4.mask = "%EC";
      fm4.desc = App.appContext.getString(R.string.calendar_name);
      ret.add(fm4);

      // everything a date format string supports
      ArrayList<FormatMask> masks = Data.timedate.getFormatMasks(layer);
      ret.addAll(masks);

      // event end masks
      String desc_end_prefix = App.appContext.getString(R.string.end);

      for (FormatMask mask : masks)
      {
         FormatMask fm5 = new FormatMask();
         // For example, "%H" becomes "%cH", and its description is the end string followed by the
         // time/date description.
         fm5.mask = mask_to_end_date(mask.mask);
         fm5.desc = desc_end_prefix + " " + mask.desc;
         ret.add(fm5);
      }

      return ret;
   }

   /**
    * A null content leaves the mask text in place, so an event with no location keeps "%EL"
    * literally.
    */
   private String replace(String input, String mask, String content)
   {
      // only do replace if needed
      if (input.contains(mask) && content != null)
      {
         return input.replace(mask, content);
      }

      return input;
   }

   // - expand format string masks --------------------------------------------

   @Override
   public String getValueString(LayerText layer, String override_mask)
   {
      String mask;

      if (override_mask == null)
      {
         mask = layer.dynamic_format;
      }
      else
      {
         mask = override_mask;
      }

      // An index at or past the number of loaded events yields an empty string, for example index
      // 3 when only two events were found.
      try
      {
         // check if current event index is valid
         if (layer.dynamic_value_index < next_calendar_events.size())
         {
            // to preprocess timedate hardcoded masks in content
            mask = mask.replace("%c", "^>");

            // get current event info
            CalendarEvent ce = next_calendar_events.get(layer.dynamic_value_index);

            // use start time
            long millis = ce.timestamp_secs * 1000L;

            // replace event masks
            mask = replace(mask, "%ET", ce.name);
            mask = replace(mask, "%EL", ce.location);

            // For example, 5400 seconds gives 1.5 hours, which Sensors.round keeps to one decimal.
            float duration_hours = (ce.duration_secs / 60f) / 60f;
            String duration_hours_str = Sensors.round(duration_hours, 1);
            mask = replace(mask, "%ED", duration_hours_str);
            // ce.status is used directly as an index into status_descs. A value outside the
            // resource array ends up in the IndexOutOfBoundsException catch and yields "".
            mask = replace(mask, "%ES", status_descs[ce.status]);
            mask = replace(mask, "%EC", ce.calendar_name);

            // process all date strings, preprocessing timezones and removing ^>
            mask = replace_end_masks(TimeDate.format_time_date(TimeDate.pre_process_tz_masks(layer, mask), millis), layer);

            // repeat for end time
            millis = ce.timestamp_end_secs * 1000L;
            // Worked example: "%R-%cR" becomes "%R-^>R" before the first pass. The first pass
            // fills %R with the start time, replace_end_masks turns "^>R" back into "%R", and this
            // pass fills it with the end time.
            mask = TimeDate.format_time_date(TimeDate.pre_process_tz_masks(layer, mask), millis);
         }
         else
         {
            mask = "";
         }
      }
      catch (IndexOutOfBoundsException e)
      {
         // This catches both list and array index errors, and the layer then shows an empty
         // string.
         App.exception(LOG_TAG, e);
         mask = "";
      }

      return mask;
   }

   private static String mask_to_end_date(String _mask)
   {
      // Only the first character is dropped, so every mask is assumed to start with a single '%'.
      return "%c" + _mask.substring(1);
   }

   private static String replace_end_masks(String _mask, LayerText layer)
   {
      // Undoes the hiding that getValueString applies to each time/date end mask, for example
      // turning "^>R" back into "%R" so the next format_time_date call expands it.
      ArrayList<FormatMask> masks = Data.timedate.getFormatMasks(layer);
      String mask = _mask;

      for (FormatMask fm : masks)
      {
         String end_mask = mask_to_end_date(fm.mask).replace("%c", "^>");

         if (mask.contains(end_mask))
         {
            mask = mask.replace(end_mask, fm.mask);
         }
      }

      return mask;
   }

   // - calendar events -------------------------------------------------------

   public static class CalendarEvent
   {
      /**
       * Only load_calendar_events fills these fields, and all times are in whole seconds since the
       * epoch.
       */
      String  name;
      String  location;
      long    timestamp_secs;
      long    timestamp_end_secs;
      /**
       * Computed from the unshifted timestamps. The all-day shift moves start and end by the same
       * amount, so the difference still holds.
       */
      long    duration_secs;
      boolean all_day;
      int     status;                 // TENTATIVE, CONFIRMED or CANCELED 
      String  calendar_name;
   }
   
   public class UserCalendar
   {
      public long    id;
      public String  name;
      public int     colour;
      /**
       * False when the id appears in Settings.calendars_exclude. Only calendars with use set to
       * true enter the IN list of the event query.
       */
      public boolean use;
   }

   // - get calendar events ---------------------------------------------------

   private String[] status_descs;

   // return uri for calendar instances
   @TargetApi(14)
   private static Uri get_instances_uri(long time_millis)
   {
      // get end time calendar_days in the future
      long cal_days = Settings.calendar_days;
      // For example, calendar_days of 7 puts the end 604800000 ms after time_millis. The two
      // appended ids become the begin and end path segments of the instances query.
      long time_end = time_millis + (86400000L * cal_days);

      // construct a URI for the desired date range
      Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
      ContentUris.appendId(eventsUriBuilder, time_millis);
      ContentUris.appendId(eventsUriBuilder, time_end);

      return eventsUriBuilder.build();
   }

   private long get_time_now_millis()
   {
      time_utc.setToNow();
      // Returns the current instant in epoch milliseconds. A UTC Time has no zone offset to apply.
      return time_utc.toMillis(false);
   }

   private CalendarContentObserver cal_observer;

   public class CalendarContentObserver extends ContentObserver
   {
      public CalendarContentObserver()
      {
         // With a null Handler, onChange is not tied to any particular Looper, so the reload is
         // handed over to App.ui_handler below.
         super(null);
      }

      @Override
      public void onChange(boolean selfChange)
      {
         App.log(LOG_TAG, "CalendarContentObserver onChange()");
         App.assert_thread(LOG_TAG, false, "CalendarContentObserver onChange()");

         // Removing and then reposting debounces the changes: a burst of changes less than
         // OBSERVER_THRESH_MILLIS apart leads to one reload, 1000 ms after the last change.
         App.ui_handler.removeCallbacks(handlerRunnable);
         App.ui_handler.postDelayed(handlerRunnable, OBSERVER_THRESH_MILLIS);

         super.onChange(selfChange);
      }
   }

   private Runnable handlerRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         App.log(LOG_TAG, "handlerRunnable");
         App.assert_thread(LOG_TAG, true, "handlerRunnable");
         
         // Events are reloaded first and then sent, so the message is built from the new event
         // list.
         load_calendar_events();

         Communicate.send_message_vals_only();
      }
   };

   /**
    * Reloads and returns true as soon as any loaded event's start is earlier than now in whole
    * seconds. When current events are included, an event that is already running stays in the list
    * and keeps this true on each call.
    */
   public boolean check_if_load_required()
   {
      boolean reload_required = false;

      // get time nearest second now
      long time_now_secs = get_time_now_millis() / 1000L;

      for (CalendarEvent ce : next_calendar_events)
      {
         // check if an event has started since last load
         if (ce.timestamp_secs < time_now_secs)
         {
            reload_required = true;
            App.log(LOG_TAG, "calendar event '" + ce.name + "' has started; reload events (start: " + ce.timestamp_secs + " now: " + time_now_secs);
            break;
         }
      }

      if (reload_required)
      {
         load_calendar_events();
      }

      return reload_required;
   }

   public long secs_to_next_reload()
   {
      // Stays 999999999 when no events are loaded. The result is negative once a loaded event's
      // start has passed.
      long ret_secs = 999999999;

      // get time nearest second now
      long time_now_secs = get_time_now_millis() / 1000L;

      for (CalendarEvent ce : next_calendar_events)
      {
         long to_event_start = ce.timestamp_secs - time_now_secs;

         if (to_event_start < ret_secs)
         {
            ret_secs = to_event_start;
         }
      }

      return ret_secs;
   }

   // get up to 5 next calendar events
   @SuppressLint("NewApi")
   public void load_calendar_events()
   {
      App.log(LOG_TAG, "load_calendar_events()");
      

      Cursor curInst = null;

      try
      {
         long time_millis = get_time_now_millis();

         // for counting down until finished, otherwise don't include current ones
         StringBuilder selection = new StringBuilder();

         // Example: with current events excluded, now at 1000 ms and calendars 3 and 7 in use, the
         // selection reads "(begin >= 1000) AND (calendar_id IN (3,7) )".
         if (Settings.calendar_include_current_events)
         {
            selection.append(INSTANCES_SELECTION_A_INCLUDE_CURRENT);
         }
         else
         {
            selection.append(INSTANCES_SELECTION_A_EXCLUDE_CURRENT);            
         }
         
         selection.append(time_millis);
         selection.append(INSTANCES_SELECTION_B);

         // The flag puts a comma only between ids, never before the first one.
         boolean comma = false;
         
         for (UserCalendar uc : calendars)
         {
            if (uc.use)
            {
               if (comma)
               {
                  selection.append(",");
               }
         
               comma = true;
            
               selection.append(uc.id);
            }
         }
         
         selection.append(INSTANCES_SELECTION_C);

         String selection_str = selection.toString();
         Uri uri = get_instances_uri(time_millis);

         App.log(LOG_TAG, "sql: '" + selection_str + "' uri: '" + uri);

         // Submit the query
         curInst = App.appContext.getContentResolver().query(uri, INSTANCES_PROJECTION, selection_str, null, INSTANCES_ORDER_BY);

         // set cursor to start
         curInst.moveToFirst();

         // limit to 5 events
         int i = 0;

         // delete the old events
         next_calendar_events.clear();
         
         // i counts only the events that are added, so filtered rows do not use up the five slots.
         // For example, two excluded all-day rows followed by five others still yield five events.
         while (!curInst.isAfterLast() && i < 5)
         {
            CalendarEvent ce = new CalendarEvent();

            // The provider gives times in milliseconds, and they are stored as seconds.
            ce.timestamp_secs = curInst.getLong(0) / 1000L;
            ce.location = curInst.getString(2);
            ce.name = curInst.getString(3);
            ce.all_day = curInst.getInt(4) == 1;
            ce.timestamp_end_secs = curInst.getLong(5) / 1000L;
            ce.duration_secs = ce.timestamp_end_secs - ce.timestamp_secs;
            ce.status = curInst.getInt(6);
            ce.calendar_name = curInst.getString(7);

            // all day events are stored at UTC midnight;
            // shift them by the user's current timezone offset
            if (ce.all_day)
            {
               TimeZone user_tz = TimeZone.getDefault();
               time_utc.setToNow();
               // diff is the negated zone offset for the current moment, not for the event's own
               // date. For example, an offset of +3600000 ms gives -3600 s, which moves both start
               // and end one hour earlier.
               long diff = -user_tz.getOffset(time_utc.toMillis(false)) / 1000;

               App.log(LOG_TAG, "all-day frig: " + diff);

               ce.timestamp_secs += diff;
               ce.timestamp_end_secs += diff;
            }

            boolean add_event = true;

            if (Settings.calendar_exclude_all_day_events && ce.all_day)
            {
               add_event = false;
            }

            // Canceled instances are dropped only when the setting is on, and like all-day
            // exclusions they do not count toward the cap.
            if (Settings.calendar_exclude_rejected_events && ce.status == CalendarContract.Events.STATUS_CANCELED)
            {
               add_event = false;
            }

            if (add_event)
            {
               next_calendar_events.add(ce);

               i++;
            }

            curInst.moveToNext();
         }
      }
      catch (Exception e)
      {
         App.log(LOG_TAG, "exception getting calendar events");
         App.exception(LOG_TAG, e);
      }
      catch (java.lang.NoClassDefFoundError e)
      {
         App.log(LOG_TAG, "NoClassDefFoundError getting calendar events");
      }

      // Closed after either catch. A cursor that was never assigned stays null and is skipped.
      if (curInst != null)
      {
         curInst.close();
      }
   }
}
