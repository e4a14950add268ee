/*
 * Shows one store screen, held in the static screen field, with a live simulator preview, its
 * name, author, description and download count. Buttons let the user download, send, report,
 * delete or share it. The caller sets screen before showing. onCreateView dismisses at once if
 * screen, its inner screen or the dialog is missing, and onDismiss clears screen again. download
 * adds the screen to local data, can publish it through Communicate, and saves it in the
 * background. It also increments the backend download counter unless the current user uploaded the
 * screen. Report and delete pass the same screen to their own dialogs through static fields, and
 * every click on the five buttons ends by dismissing this dialog.
 */
package com.cynelin.pebblecanvas.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.parse.ParseScreen;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Settings;

public class DialogStoreDetails extends PebbleDialogFragment implements View.OnClickListener {

    private static final String TAG = DialogStoreDetails.class.getSimpleName();
    private static final String ANALYTICS_CAT = "storedetails";
    
    /**
     * Static hand-off from the caller; all instances share it, and onDismiss resets it to null.
     */
    public static ParseScreen screen;

    private PebbleSim sim;
    private ImageButton download;
    private ImageButton send;
    private ImageButton report;
    private ImageButton share;
    private ImageButton delete;
    
    private TextView name;
    private TextView description;
    private TextView display_name;
    private TextView downloads;
    
    private PebbleSimBridge sim_bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API level 10 and below get the app's light theme set explicitly; newer levels keep the
        // default style.
        if(Build.VERSION.SDK_INT <= 10) {
            setStyle(STYLE_NORMAL, R.style.Theme_PebbleCanvas_Light);
        }

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_store_details, container, false);

        // Each failed check dismisses but still returns the inflated view, with its fields and
        // listeners left unset.
        if(screen == null) {
            App.log(TAG, "null screen loading dialogue");
            dismiss();
        } else if(screen.screen == null) {
            App.log(TAG, "null screen.screen loading dialogue");
            dismiss();
        } else if (getDialog() == null) {
            App.log(TAG, "null getDialog()");
            dismiss();
        } else {
            
            getDialog().setTitle(R.string.screen_preview);

            sim = (PebbleSim) v.findViewById(R.id.sim);

            download = (ImageButton) v.findViewById(R.id.download);
            send = (ImageButton) v.findViewById(R.id.send);
            report = (ImageButton) v.findViewById(R.id.report);
            delete = (ImageButton) v.findViewById(R.id.delete);
            share = (ImageButton) v.findViewById(R.id.share);
            
            name = (TextView) v.findViewById(R.id.name);
            display_name = (TextView) v.findViewById(R.id.display_name);
            description = (TextView) v.findViewById(R.id.description);
            downloads = (TextView) v.findViewById(R.id.downloads);
            
            download.setOnClickListener(this);
            send.setOnClickListener(this);
            report.setOnClickListener(this);
            delete.setOnClickListener(this);
            share.setOnClickListener(this);
            
            // The bridge is created once per fragment instance and reused if the view is
            // recreated; only the screen is set again each time.
            if(sim_bridge == null) {
                sim_bridge = new PebbleSimBridge();
                sim_bridge.set_sim_callbacks(null, sim);
            }
            sim_bridge.set_screen(screen.screen);
    
            name.setText(screen.name);
            display_name.setText(screen.author_name);

            description.setText(screen.screen.description);
            // The suffix is left off only for exactly 1: a count of 1 gets no suffix, while 0 or 3
            // get the plural_s string appended.
            String plural = (screen.downloads == 1)?"":getString(R.string.plural_s);
            downloads.setText("" + screen.downloads + " " + getString(R.string.download) + plural);

            // Delete starts hidden and is shown only when the uploader hash equals the hashCode of
            // Settings.stackmob_email.
            delete.setVisibility(View.GONE);
            if(Settings.stackmob_email != null) {
                if(screen.user_hash == Settings.stackmob_email.hashCode()) {
                    delete.setVisibility(View.VISIBLE);
                }
            }
            
        }
        
        return v;
    }

    /**
     * send_to_pebble decides whether the screen is also published through Communicate after it is
     * added to local data.
     */
    private void download(boolean send_to_pebble) {
        if(screen == null) {
            Status.update_status(R.string.error_loading_store_screen);
            App.log(TAG, "down() screen = null");
        } else {
            Data.add_screen(screen.screen);

            Analytics.event(ANALYTICS_CAT, "download_store", screen.name, null);
            
            if(send_to_pebble) {
                Communicate.publish_screen(screen.screen);
            }
            Background.save_screen_to_db(screen.screen, false);
            
            // The same hash comparison as the delete button decides ownership; a user's own
            // uploads are not counted as downloads.
            if(Settings.stackmob_email != null && screen.user_hash == Settings.stackmob_email.hashCode()) {
                App.log(TAG, "not incrementing counter for my upload");
            } else {
                // Id and name are copied into finals so the callback can still log them after
                // onDismiss nulls the static screen.
                final String parseObjectID = screen.parseObject.getObjectId();
                final String screenName = screen.name;
                // The increment is made on the backend object and saved asynchronously; a failure
                // is only logged, and the local copy has already been saved above.
                screen.parseObject.increment("downloads");
                screen.parseObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            App.log(TAG, "counter id = '" + parseObjectID + "' name = '" + screenName + "' success");
                        } else {
                            App.log(TAG, "counter id = '" + parseObjectID + "' name = '" + screenName + "' failure: " + e + "'");
                        }
                    }
                });
            }
            
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.download) {
            
            download(false);
            
        } else if (id == R.id.send) {
            
            download(true);

        } else if (id == R.id.report) {
            
            DialogStoreReport srd = new DialogStoreReport();
            // Set before show so the report dialog sees the screen; this dialog's onDismiss clears
            // only its own static field.
            DialogStoreReport.screen = screen;
            srd.show(getFragmentManager(), "tag");
            
        } else if (id == R.id.delete) {
            
            DialogConfirmDeleteStore cdsd = new DialogConfirmDeleteStore();
            DialogConfirmDeleteStore.screen = screen;
            cdsd.show(getFragmentManager(), "tag");
            
        } else if (id == R.id.share) {
            
            // The shared link carries the backend object id of the screen.
            final String uri = "http://canvasscreen/" + screen.parseObject.getObjectId();
            App.log(TAG, "sharing uri '" + uri + "'");
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_store_screen_subject) + " " + screen.name);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_store_screen_body_1) + screen.name + getString(R.string.share_store_screen_body_2) + " " + uri + " " + getString(R.string.share_store_screen_body_3));
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
         
        }
        
        // For all buttons
        dismiss();
        
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the static field keeps a later dialog from showing a stale screen.
        screen = null;
    }

}
