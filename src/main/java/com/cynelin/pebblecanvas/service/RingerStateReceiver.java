package com.cynelin.pebblecanvas.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.dynamic.PhoneState;
import com.cynelin.pebblecanvas.util.Analytics;

/**
 * Enabled by Receiver.set_receiver_status only while the active screen shows ringer status.
 */
public class RingerStateReceiver extends BroadcastReceiver {

    private static final String ANALYTICS_CAT = "receiver";
    private static final String TAG = RingerStateReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {

        if (!App.is_data_inited) {
            App.log(TAG, "!App.is_data_inited");
            Analytics.event(ANALYTICS_CAT, intent.getAction(), String.valueOf(App.is_data_inited), null);
        }

        if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
            App.log(TAG, "RINGER_MODE_CHANGED_ACTION");
            // When data is not inited the event is logged to analytics and the change is dropped.
            // Otherwise the new mode is pushed to the watch.
            if (App.is_data_inited) {
                PhoneState ps = (PhoneState) Data.dynamic_types.get(0);
                ps.process_intent(intent);
                Communicate.send_message_vals_only();
            }
        } else {
            App.log(TAG, "other: " + intent);
            Receiver.dump_extras(intent);
        }
    }

}
