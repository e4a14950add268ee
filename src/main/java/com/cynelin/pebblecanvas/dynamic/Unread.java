package com.cynelin.pebblecanvas.dynamic;

import android.annotation.SuppressLint;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.util.FormatMask;
import com.cynelin.pebblecanvas.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Counts of unread SMS, missed calls and unread conversations of up to five Gmail labels (the
 * slots in Settings). Counts are read off the UI thread: at start, when a provider reports a
 * change, and when PebbleService polls the SMS count. Changed counts are sent to the watch.
 */
public class Unread extends Dynamic
{
   // - consts/vars ---------------------------------------------------------------------------------------------------

   private static final String LOG_TAG = Unread.class.getSimpleName();

   /**
    * Pairs by index with R.array.unread_format_string_descs: SMS, missed calls, Gmail slots 1-5.
    */
   private static final String[] FORMAT_MASKS = new String[] { "%S", "%M", "%G1", "%G2", "%G3", "%G4", "%G5" };

   private static final String MASK_SMS = "%S";
   private static final String MASK_MISSED_CALLS = "%M";
   private static final String MASK_GMAIL = "%G";

   private static final int GMAIL_LABELS = 5;

   // column of a Gmail label row (the label's own uri gives one row)
   private static final String GMAIL_NUM_UNREAD_CONVERSATIONS = "numUnreadConversations";

   @SuppressLint("InlinedApi")
   private static final String SMS_SELECTION = Telephony.Sms.Inbox.READ + " = ?";
   private static final String CALLS_SELECTION = CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?";

   // ms to wait after a change before sending (in case more changes are coming)
   private static final int SEND_THRESH_MILLIS = 1000;

   private volatile int unread_sms;
   private volatile int missed_calls;
   private int[] gmail_unread = new int[GMAIL_LABELS];

   // the label uris the Gmail counts and gmail_observer belong to
   private Uri[] label_uris = new Uri[GMAIL_LABELS];

   private volatile boolean loading;

   private UnreadContentObserver observer = new UnreadContentObserver();
   private UnreadContentObserver gmail_observer = new UnreadContentObserver();

   // - ctor ----------------------------------------------------------------------------------------------------------

   @SuppressLint("NewApi")
   public Unread()
   {
      try
      {
         App.appContext.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
         App.appContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer);
      }
      catch (Exception e)
      {
         App.log(LOG_TAG, "failed to register unread content observer");
         App.exception(LOG_TAG, e);
      }
      catch (java.lang.NoClassDefFoundError e)
      {
         // Telephony only exists from API 19.
         App.log(LOG_TAG, "NoClassDefFoundError: failed to register unread content observer");
      }

      load_counts();
   }

   // - service ---------------------------------------------------------------

   public int prev_unread_sms_count()
   {
      return unread_sms;
   }

   /**
    * Re-reads the counts in the background when forced or when the active screen shows the SMS
    * count; a changed count is sent.
    */
   public void get_unread_sms_count_if_required(boolean force)
   {
      if (force || Screen.screen_uses_generic_dynamic_value(Data.get_active_screen(), 3, MASK_SMS))
      {
         load_in_background();
      }
   }

   // - get format descriptions/masks -----------------------------------------

   @Override
   public String getDefaultFormatString(LayerText layer)
   {
      return MASK_SMS;
   }

   @Override
   public ArrayList<FormatMask> getFormatMasks(LayerText layer)
   {
      ArrayList<FormatMask> ret = new ArrayList<FormatMask>();
      String[] descs = App.appContext.getResources().getStringArray(R.array.unread_format_string_descs);

      for (int i = 0; i < FORMAT_MASKS.length; i++)
      {
         FormatMask fm = new FormatMask();
         fm.mask = FORMAT_MASKS[i];
         fm.desc = descs[i];
         ret.add(fm);
      }

      return ret;
   }

   // - expand format string masks --------------------------------------------

   @Override
   public String getValueString(LayerText layer, String override_mask)
   {
      String mask = override_mask;

      if (mask == null)
      {
         mask = layer.dynamic_format;
      }

      if (mask.contains(MASK_SMS))
      {
         mask = mask.replace(MASK_SMS, String.valueOf(unread_sms));
      }

      if (mask.contains(MASK_MISSED_CALLS))
      {
         mask = mask.replace(MASK_MISSED_CALLS, String.valueOf(missed_calls));
      }

      if (mask.contains(MASK_GMAIL))
      {
         // labels picked since the last read are read (and watched) now
         if (!loading && !Arrays.equals(label_uris, Settings.gmail_label_uris))
         {
            load_in_background();
         }

         for (int i = 0; i < GMAIL_LABELS; i++)
         {
            mask = mask.replace(MASK_GMAIL + (i + 1), String.valueOf(gmail_unread[i]));
         }
      }

      return mask;
   }

   // - read counts -----------------------------------------------------------

   private void load_in_background()
   {
      loading = true;
      new Thread(load_runnable).start();
   }

   private Runnable load_runnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (load_counts())
         {
            post_send();
         }

         loading = false;
      }
   };

   /**
    * Reads every count; returns whether any changed.
    */
   @SuppressLint("NewApi")
   private synchronized boolean load_counts()
   {
      App.assert_thread(LOG_TAG, false, "load_counts");

      boolean changed = false;
      int sms = 0;

      try
      {
         sms = count_rows(Telephony.Sms.Inbox.CONTENT_URI, SMS_SELECTION, new String[] { "0" });
      }
      catch (java.lang.NoClassDefFoundError e)
      {
         App.log(LOG_TAG, "NoClassDefFoundError getting unread sms");
      }

      int calls = count_rows(CallLog.Calls.CONTENT_URI, CALLS_SELECTION, new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });

      if (sms != unread_sms || calls != missed_calls)
      {
         changed = true;
      }

      unread_sms = sms;
      missed_calls = calls;

      Uri[] uris = Settings.gmail_label_uris.clone();

      if (!Arrays.equals(uris, label_uris))
      {
         watch_gmail_labels(uris);
      }

      for (int i = 0; i < GMAIL_LABELS; i++)
      {
         int unread = 0;

         if (uris[i] != null)
         {
            unread = read_gmail_unread(uris[i]);
         }

         if (unread != gmail_unread[i])
         {
            changed = true;
         }

         gmail_unread[i] = unread;
      }

      App.log(LOG_TAG, "sms: " + unread_sms + " missed calls: " + missed_calls + " gmail: " + Arrays.toString(gmail_unread));

      return changed;
   }

   /**
    * Number of rows matching the selection; 0 when the provider can't be read.
    */
   private int count_rows(Uri uri, String selection, String[] selection_args)
   {
      int ret = 0;
      Cursor cur = null;

      try
      {
         cur = App.appContext.getContentResolver().query(uri, new String[] { "_id" }, selection, selection_args, null);

         if (cur != null)
         {
            ret = cur.getCount();
         }
      }
      catch (Exception e)
      {
         App.log(LOG_TAG, "exception counting " + uri);
         App.exception(LOG_TAG, e);
      }

      if (cur != null)
      {
         cur.close();
      }

      return ret;
   }

   private int read_gmail_unread(Uri label_uri)
   {
      int ret = 0;
      Cursor cur = null;

      try
      {
         cur = App.appContext.getContentResolver().query(label_uri, new String[] { GMAIL_NUM_UNREAD_CONVERSATIONS }, null, null, null);

         if (cur != null && cur.moveToFirst())
         {
            ret = cur.getInt(0);
         }
      }
      catch (Exception e)
      {
         App.log(LOG_TAG, "exception getting gmail label " + label_uri);
         App.exception(LOG_TAG, e);
      }

      if (cur != null)
      {
         cur.close();
      }

      return ret;
   }

   private void watch_gmail_labels(Uri[] uris)
   {
      App.appContext.getContentResolver().unregisterContentObserver(gmail_observer);

      for (Uri uri : uris)
      {
         if (uri != null)
         {
            try
            {
               App.appContext.getContentResolver().registerContentObserver(uri, true, gmail_observer);
            }
            catch (Exception e)
            {
               App.log(LOG_TAG, "failed to register gmail content observer");
               App.exception(LOG_TAG, e);
            }
         }
      }

      label_uris = uris;
   }

   // - changes ---------------------------------------------------------------

   private void post_send()
   {
      // A burst of changes gives one send, one second after the last.
      App.ui_handler.removeCallbacks(send_runnable);
      App.ui_handler.postDelayed(send_runnable, SEND_THRESH_MILLIS);
   }

   private Runnable send_runnable = new Runnable()
   {
      @Override
      public void run()
      {
         App.assert_thread(LOG_TAG, true, "send_runnable");

         Communicate.send_message_vals_only();
      }
   };

   private class UnreadContentObserver extends ContentObserver
   {
      public UnreadContentObserver()
      {
         // No handler, so onChange is not delivered on the UI thread and the counts are read
         // there.
         super(null);
      }

      @Override
      public void onChange(boolean selfChange)
      {
         App.log(LOG_TAG, "UnreadContentObserver onChange()");

         if (load_counts())
         {
            post_send();
         }

         super.onChange(selfChange);
      }
   }
}
