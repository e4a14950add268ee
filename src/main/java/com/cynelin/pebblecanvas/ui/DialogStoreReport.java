/*
 * Confirms a report of the store screen held in the static screen field. On confirmation it opens
 * a chooser to send a prefilled plain-text email that names the screen's backend id and name. The
 * caller sets screen before showing, and onDismiss clears it. Either button ends with dismiss.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.parse.ParseScreen;

public class DialogStoreReport extends PebbleDialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = DialogStoreReport.class.getSimpleName();
    
    public static ParseScreen screen;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.report_screen);
        builder.setCancelable(true);
        builder.setMessage(R.string.report_screen_message);
        builder.setPositiveButton(R.string.report_screen, this);
        builder.setNegativeButton(R.string.cancel, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            
            // screen may already have been cleared, so it is checked before building the message
            // that reads its id and name.
            if(screen == null) {
                App.log(TAG, "screen null");
                dismiss();
                return;
            }
            
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            // setType clears the data URI set on the line above, so the intent carries only the
            // text/plain type.
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "reports@screenstore.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Canvas screen store report");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "I'd like to report this screen as having in-appropriate content: \n\n\n\n\nid = '" + screen.parseObject.getObjectId() + "'\nname = '" + screen.name + "'\n");

            // Any exception from starting the chooser is logged instead of propagating, and the
            // dialog still closes below.
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (Exception e) {
                App.exception(TAG, e);
            }

        }
        // Runs for both buttons, including after the report has been launched.
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        screen = null;
    }
    
}
