/*
 * Asks the user to accept the store disclaimer. On OK it records that the disclaimer was shown and
 * continues whichever store action set the static fields. A non-null callback takes priority, and
 * its store fragment proceeds through now_visible_get_sort_index(false). Otherwise a non-null
 * screen_id is loaded and displayed through Backend. onDismiss clears both fields, so they must be
 * set again before each show.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.StoreFrag;
import com.cynelin.pebblecanvas.parse.Backend;
import com.cynelin.pebblecanvas.util.Settings;

public class DialogStoreDisclaimer extends PebbleDialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = DialogStoreDisclaimer.class.getSimpleName();

    public static StoreFrag callback;
    public static String screen_id;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.store_disclaimer_title);
        builder.setCancelable(true);
        builder.setMessage(R.string.store_disclaimer);
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            App.log(TAG, "+nv");
            // The flag is set and saved before either continuation runs.
            Settings.shown_store_disclaimer = true;
            Settings.save_settings();
            if(callback != null) {
                callback.now_visible_get_sort_index(false);
            } else if(screen_id != null) {
                this.dismiss();
                Backend.load_screen_from_id_and_display(screen_id);
            } else {
                App.log(TAG, "callback null");
            }
            
        } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            App.log(TAG, "neg");
        }
        else {
            // Any other button value just dismisses; the positive and negative branches leave
            // closing to the AlertDialog.
            this.dismiss();
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // With both hand-off fields cleared, a later show that sets neither only logs on OK.
        callback = null;
        screen_id = null;
        super.onDismiss(dialog);
    }
    
}
