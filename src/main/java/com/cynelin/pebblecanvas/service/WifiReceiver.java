package com.cynelin.pebblecanvas.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.dynamic.PhoneState;
import com.cynelin.pebblecanvas.util.Analytics;

/**
 * Enabled by Receiver.set_receiver_status only while the active screen shows wifi status.
 */
public class WifiReceiver extends BroadcastReceiver {

    private static final String ANALYTICS_CAT = "receiver";
    private static final String TAG = WifiReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!App.is_data_inited) {
            App.log(TAG, "!App.is_data_inited");
            Analytics.event(ANALYTICS_CAT, intent.getAction(), String.valueOf(App.is_data_inited), null);
        }

        // Both supplicant broadcasts are handled the same way: the wifi state is read again and
        // the values are pushed. When data is not inited, the broadcast is only recorded in
        // analytics.
        if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            App.log(TAG, "SUPPLICANT_CONNECTION_CHANGE_ACTION ");
            if (App.is_data_inited) {
                PhoneState ps = (PhoneState) Data.dynamic_types.get(0);
                ps.get_wifi_state();
                Communicate.send_message_vals_only();
            }
        }
        else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            App.log(TAG, "SUPPLICANT_STATE_CHANGED_ACTION ");
            if (App.is_data_inited) {
                PhoneState ps = (PhoneState) Data.dynamic_types.get(0);
                ps.get_wifi_state();
                Communicate.send_message_vals_only();
            }
        } else {
            App.log(TAG, "other: " + intent);
            dump_extras(intent);
        }
    }

    /**
     * Logs every extra of an unhandled intent with its value and class.
     */
    private static void dump_extras(Intent i) {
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
