package com.cynelin.pebblecanvas.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.Tasker;

/**
 * Receives Tasker/Locale plugin settings: a named string value and an optional screen to switch
 * to.
 */
public class TaskerReceiver extends BroadcastReceiver {

    private static final String TAG = TaskerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // ensure Intent action is as expected
        if (!com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING.equals(intent.getAction())) {
            App.log(TAG, "Received unexpected Intent action " + intent.getAction());
            return;
        }

        final Bundle bundle =
                intent.getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);

        if (null == bundle) {
            return;
        }

        String str_name = bundle.getString("com.cynelin.pebblecanvas.extra.STRING_NAME");
        String str_value = bundle.getString("com.cynelin.pebblecanvas.extra.STRING_VALUE");
        String screen_name = bundle.getString("com.cynelin.pebblecanvas.extra.STRING_SCREEN");

        // Single quotes are stripped from the value. A value of exactly one space becomes the
        // empty string, so an empty value can still be sent.
        str_value = str_value.replace("\'", "");

        if (str_value.equals(" ")) {
            str_value = "";
        }

        App.log(TAG, "received tasker name = '" + str_name + "' value = '" + str_value + "' screen = '" + screen_name + "'");

        // An empty or missing name is ignored. The item is matched on its name and either updates
        // an existing entry or inserts a new one.
        if ((str_name != null) && (str_name.length() > 0)) {
            // add this as either update or insert (matched on name)
            Tasker.TaskerItem ti = new Tasker.TaskerItem();
            ti.name = str_name;
            ti.value = str_value;

            // The update is dropped if data is not inited yet.
            if (App.is_data_inited) {
                Tasker t = (Tasker) Data.dynamic_types.get(6);
                t.insert_update(ti);

                // also (if set) set which screen to display
                boolean changed_screen = false;
                // "<NONE>" or an empty name means no screen change. The first screen whose name
                // matches exactly becomes active.
                if ((screen_name != null) && (!screen_name.equals("<NONE>")) && (screen_name.length() > 0)) {
                    // set screen
                    for (Screen s : Data.screens) {
                        if (s.getName().equals(screen_name)) {
                            // found it - make it active
                            App.log(TAG, "tasker: setting active screen: '" + s.getName() + "'");

                            // sets active and sends it
                            Communicate.publish_screen(s);
                            changed_screen = true;
                            break;
                        }
                    }
                }

                // no screen change - so need to do the standard
                if (!changed_screen) {
                    Communicate.send_message_vals_only();
                }
            }
        }
    }

}
