package com.cynelin.pebblecanvas.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.C;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.dynamic.PhoneState;
import com.cynelin.pebblecanvas.util.Analytics;

import java.util.UUID;

import org.json.JSONException;

/**
 * Handles boot, watch connect and disconnect, watchapp messages and time zone changes. It also
 * switches the optional wifi and ringer receivers on or off.
 */
public class Receiver extends BroadcastReceiver {

    private static final String ANALYTICS_CAT = "receiver";
    private static final String TAG = Receiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        App.assert_thread(TAG, true, "onReceive");

        // record broadcasts arriving before data init, and NACKs
        if (!App.is_data_inited || intent.getAction().equals(com.cynelin.pebblecanvas.Constants.INTENT_APP_NACK)) {
            Analytics.event(ANALYTICS_CAT, intent.getAction(), String.valueOf(App.is_data_inited), null);
        }


        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            App.log(TAG, "ACTION_BOOT_COMPLETED; send ping");
            if (App.is_data_inited) {
                Communicate.send_ping();
            } else {
                App.log(TAG, "ACTION_BOOT_COMPLETED Data not inited yet");
            }
        } else if (intent.getAction().equals(com.cynelin.pebblecanvas.Constants.INTENT_PEBBLE_CONNECTED)) {
            App.log(TAG, "INTENT_PEBBLE_CONNECTED; send ping");

            // Connection state is recorded even before data init. Only the firmware query and ping
            // wait for init.
            Communicate.is_pebble_connected = true;
            Crashlytics.setBool("is_pebble_connected", Communicate.is_pebble_connected);
            if (App.is_data_inited) {
                Communicate.get_current_fw();
                // Set before the ping so the ping is handled as the first one after connecting.
                Communicate.just_connected = true;
                Communicate.send_ping();
            } else {
                App.log(TAG, "ACTION_BOOT_COMPLETED Data not inited yet");
            }
        } else if (intent.getAction().equals(com.cynelin.pebblecanvas.Constants.INTENT_PEBBLE_DISCONNECTED)) {
            App.log(TAG, "INTENT_PEBBLE_DISCONNECTED");

            Communicate.is_pebble_connected = false;
            Crashlytics.setBool("is_pebble_connected", Communicate.is_pebble_connected);
        } else if (intent.getAction().equals(com.cynelin.pebblecanvas.Constants.INTENT_APP_RECEIVE)) {
            final UUID receivedUuid = (UUID) intent.getSerializableExtra("uuid");

            // only handle messages for our watchapp
            if (!C.MY_UUID.equals(receivedUuid)) {
                App.log(TAG, "INTENT_APP_RECEIVE not my UUID (" + C.MY_UUID + " / " + receivedUuid + ")");
                return;
            }

            // Pull out the transaction id
            final int transactionId = intent.getIntExtra("transaction_id", -1);

            // Tell the watch we have received
            try {
                App.log(TAG, "sending ACK to watch: " + transactionId);
                PebbleKit.sendAckToPebble(context, transactionId);
            } catch (IllegalArgumentException ina) {
                App.exception(TAG, ina);
            }


            String jsonData = intent.getStringExtra("msg_data");
            if ((jsonData != null) && (!jsonData.isEmpty())) {
                try {
                    PebbleDictionary data = PebbleDictionary.fromJson(jsonData);
                    Communicate.receive_data(data);
                } catch (JSONException e) {
                    App.log(TAG, "failed reived -> dict" + e);
                }
            } else {
                App.log(TAG, "jsonData null");
            }


        } else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            // fix time offsets (DST etc)
            App.log(TAG, "ACTION_TIMEZONE_CHANGED; update offsets and resend");

            // Offsets are recomputed for the active screen and a ping is sent so the watch picks
            // them up.
            if (App.is_data_inited && (Data.get_active_screen() != null)) {
                Data.get_active_screen().set_time_zone_offsets();
                Communicate.send_ping();
            }
        } else {
            App.log(TAG, "other: " + intent);
            dump_extras(intent);
        }
    }

    /**
     * Enables each optional receiver only while the active screen uses its data. Nothing happens
     * before data init.
     */
    public static void set_receiver_status() {
        if (App.is_data_inited) {
            PackageManager pm = App.appContext.getPackageManager();

            // check if to set wifi receiver status
            ComponentName wifiReceiver = new ComponentName(App.appContext, WifiReceiver.class);

            // Only an explicit DISABLED state counts as off. The default state counts as enabled.
            boolean wifi_was = (pm.getComponentEnabledSetting(wifiReceiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            boolean wifi_new = PhoneState.screen_uses_wifi_status(Data.get_active_screen());
            // The setting is written only on a change. DONT_KILL_APP keeps the running process
            // alive.
            if (wifi_was != wifi_new) {
                pm.setComponentEnabledSetting(wifiReceiver, wifi_new ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);

                if (wifi_new) {
                    // now enabling; get current status
                    PhoneState ps = (PhoneState) Data.dynamic_types.get(0);
                    // No broadcast arrives for the state that already holds, so it is read once
                    // when the receiver is enabled.
                    ps.get_wifi_state();
                }
            }

            // check if to set ringer status receiver as enabled
            ComponentName ringerReceiver = new ComponentName(App.appContext, RingerStateReceiver.class);

            boolean ringer_was = (pm.getComponentEnabledSetting(ringerReceiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            boolean ringer_new = PhoneState.screen_uses_ringer_status(Data.get_active_screen());
            if (ringer_was != ringer_new) {
                pm.setComponentEnabledSetting(ringerReceiver, ringer_new ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);

                if (ringer_new) {
                    // need to do an initial update
                    Intent ringer_intent = App.appContext.registerReceiver(null, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
                    PhoneState ps = (PhoneState) Data.dynamic_types.get(0);
                    ps.process_intent(ringer_intent);

                }
            }


            // check if to start/stop listening for network state changes
            boolean new_network_listening = PhoneState.screen_uses_network_state(Data.get_active_screen());
            PhoneState ps = (PhoneState) Data.dynamic_types.get(0);
            // Called on every pass with the wanted state, not only on a change.
            ps.register_service_state_listener(new_network_listening);


            App.log(TAG, "set_receiver_status() wifi = " + wifi_new + ", ringer = " + ringer_new + ", network state = " + new_network_listening);
        }
    }

    /**
     * Logs every extra of an unhandled intent with its value and class.
     */
    public static void dump_extras(Intent i) {
        Bundle extras = i.getExtras();

        if (extras != null) {
            for (String key : extras.keySet()) {
                Object o = extras.get(key);
                String type = o == null ? null : o.getClass().getName();
                App.log(TAG, ".. extra: '" + key + "': '" + o + "' (" + type + ")");
            }
        }
    }

}
