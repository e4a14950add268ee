package com.cynelin.pebblecanvas.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.dynamic.Calendar;
import com.cynelin.pebblecanvas.dynamic.GetLocation;
import com.cynelin.pebblecanvas.dynamic.PhoneState;
import com.cynelin.pebblecanvas.dynamic.Sensors;
import com.cynelin.pebblecanvas.dynamic.Unread;
import com.cynelin.pebblecanvas.util.Settings;

/**
 * Background service that polls data sources and pushes values to the watch. It reschedules itself
 * on a static handler, so each run sets the next one.
 */
public class PebbleService extends Service {

    private static final String TAG = PebbleService.class.getSimpleName();
    public static PebbleService pebble_service = null;

    private static Handler handler = new Handler();

    // service does its work, then works out when it is next needed and reruns after x seconds
    private static final int DEFAULT_CALLBACK_SECS = 3600; // 1 hour
    private static final int MIN_CALLBACK_SECS = 60; // 1 minute
    private static final int SENSOR_CALLBACK_SECS = 60; // sensors updated every minute
    private static final int UNREAD_SMS_CALLBACK_SECS = 60; // 1 minute
    private static final int BATTERY_CALLBACK_SECS = 60; // 1 minute

    private long last_service_execution_secs = 0;

    @Override
    public void onCreate() {
        App.log(TAG, "service onCreate()");

        // Clear any pending run first, so a repeated onCreate never leaves two timer chains
        // queued.
        handler.removeCallbacks(runServiceStuff);

        // execute now
        handler.postDelayed(runServiceStuff, 100);

        pebble_service = this;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * One polling pass. It refreshes each source the active screen needs, sends changed values,
     * then always schedules the next pass, even when data is not inited yet.
     */
    private void do_service_stuff() {
        App.assert_thread(TAG, true, "do_service_stuff");

        // Drop a delayed send left from the previous pass, so this pass never sends twice.
        handler.removeCallbacks(publishCurrentDef);
        boolean waiting_for_sensors = false;
        boolean send = false;

        App.log(TAG, "do_service_stuff");

        if (App.is_data_inited) {
            // first poll sensors
            Sensors s = (Sensors) Data.dynamic_types.get(1);
            if (s != null) {
                // A true result means sensor readings are still coming in. The send is then
                // delayed by 2 seconds instead of going out at once.
                waiting_for_sensors = s.gather_data_if_required();
                if (waiting_for_sensors) {
                    send = true;
                }
            }

            App.log(TAG, "calling getloc: service");
            Data.get_location.get_location_andor_weather_if_required(Data.get_active_screen());

            Calendar c = (Calendar) Data.dynamic_types.get(2);
            if (c != null) {
                boolean reloaded = c.check_if_load_required();
                if (reloaded) {
                    send = true;
                }
            }

            Unread ur = (Unread) Data.dynamic_types.get(3);
            // Unread SMS is polled only while the last known count is above zero.
            if ((ur != null) && (ur.prev_unread_sms_count() > 0)) {
                ur.get_unread_sms_count_if_required(false);
                send = true;
            }

            // check battery if the active screen uses it
            if (PhoneState.screen_uses_battery_status(Data.get_active_screen())) {
                PhoneState ps = (PhoneState) Data.dynamic_types.get(0);
                if (ps != null) {
                    // check battery status
                    Intent battery_intent = App.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    ps.process_intent(battery_intent);
                    send = true;
                }
            }

            // Nothing is sent while communication is marked as timed out.
            if (send && !Communicate.timed_out) {
                if (waiting_for_sensors) {
                    handler.postDelayed(publishCurrentDef, 2000);
                } else {
                    Communicate.send_message_vals_only();
                }
            }

            // check periodically whether the watchface is out of date
            if (App.is_data_inited) {
                Data.watchapp.check_watchface_version();
            }

            // Only set after a pass with inited data. post_next_service_callback uses it to detect
            // missed runs.
            last_service_execution_secs = System.currentTimeMillis() / 1000;
        }

        post_next_service_callback();
    }

    /**
     * Returns the smaller of existing and the clamped candidate delay. Example: existing 3600 and
     * candidate 30 gives 60, because of the 60-second floor.
     */
    private static int check_delay(int existing, int _to_check, String desc) {
        int to_check = _to_check;

        // enforce the minimum delay
        if (to_check < MIN_CALLBACK_SECS) {
            to_check = MIN_CALLBACK_SECS;
        }

        // keep the shorter delay
        if (to_check < existing) {
            App.log(TAG, "pnsc " + desc + ": " + to_check);
            return to_check;
        } else {
            return existing;
        }
    }

    /**
     * Picks the shortest delay any source needs, from 60 to 3600 seconds, and posts the next pass.
     */
    public void post_next_service_callback() {
        handler.removeCallbacks(runServiceStuff);
        int delay_secs = DEFAULT_CALLBACK_SECS;

        // data should really be inited at this point...
        if (App.is_data_inited) {
            if (Sensors.screen_uses_sensors(Data.get_active_screen())) {
                delay_secs = check_delay(delay_secs, SENSOR_CALLBACK_SECS, "sensors");
            }

            if (GetLocation.screen_uses_weather(Data.get_active_screen())) {
                long secs_since_update = Data.get_location.secs_since_last_update();
                // This is negative when the weather update is overdue. check_delay raises that to
                // 60. Example: frequency 1800 and 2000 seconds since the last update gives -200,
                // so the delay becomes 60.
                long secs_to_next_update = Settings.weather_update_freq_secs - secs_since_update;
                delay_secs = check_delay(delay_secs, (int) secs_to_next_update, "weather");
            }

            Calendar c = (Calendar) Data.dynamic_types.get(2);
            if (c != null) {
                delay_secs = check_delay(delay_secs, (int) c.secs_to_next_reload(), "calendar");
            }

            Unread ur = (Unread) Data.dynamic_types.get(3);
            if ((ur != null) && (ur.prev_unread_sms_count() > 0)) {
                delay_secs = check_delay(delay_secs, UNREAD_SMS_CALLBACK_SECS, "sms_unread");
            }

            if (PhoneState.screen_uses_battery_status(Data.get_active_screen())) {
                delay_secs = check_delay(delay_secs, BATTERY_CALLBACK_SECS, "battery");
            }

            // Catch-up run: if more than twice the delay has passed since the last pass, run now.
            // Example: delay 60 and last pass 150 seconds ago gives 150 > 120. do_service_stuff
            // updates the timestamp before it calls back here, so the nested call does not run
            // again.
            long since_last_service_exec_secs = (System.currentTimeMillis() / 1000) - last_service_execution_secs;
            if ((since_last_service_exec_secs > (delay_secs * 2)) && App.is_data_inited) {
                App.log(TAG, "pnac: extra service run because of last_service_execution_secs");
                do_service_stuff();
            }
        } else {
            App.log(TAG, "pnsc data not inited");
        }

        App.log(TAG, "post_next_service_callback " + delay_secs + " secs");
        // Seconds to milliseconds. The largest delay, 3600, becomes 3,600,000, which fits an int.
        handler.postDelayed(runServiceStuff, delay_secs * 1000);

        Crashlytics.setInt("service_delay",delay_secs);
    }


    @Override
    public void onDestroy() {
        App.log(TAG, "onDestroy");

        handler.removeCallbacks(runServiceStuff);

        // Static callers see null once the service is gone.
        pebble_service = null;
    }

    private Runnable runServiceStuff = new Runnable() {
        public void run() {
            do_service_stuff();
        }
    };

    private Runnable publishCurrentDef = new Runnable() {
        public void run() {
            if (!Communicate.timed_out) {
                Communicate.send_message_vals_only();
            }
        }
    };
}
