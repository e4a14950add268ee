/*
 * Confirms, then deletes a published screen from the Parse-backed store. The caller sets the
 * static screen field before showing the dialog. The positive button starts an asynchronous delete
 * of that screen's ParseObject. The callback reports success or failure through Status and, on
 * success, posts an EventRefreshStore naming the deleted screen. onDismiss clears the static
 * field.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.Status;
import com.cynelin.pebblecanvas.events.EventRefreshStore;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.parse.ParseScreen;

public class DialogConfirmDeleteStore extends PebbleDialogFragment implements DialogInterface.OnClickListener {

	private static final String LOG_TAG = DialogConfirmDeleteStore.class.getSimpleName();

	/**
	 * Must be set before the dialog is shown; it is read when the positive button is pressed and
	 * set back to null on dismiss.
	 */
	public static ParseScreen screen;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_screen_from_store_title);
		builder.setCancelable(true);
		builder.setMessage(R.string.delete_screen_from_store_message);
		builder.setPositiveButton(R.string.delete_screen, this);
		builder.setNegativeButton(R.string.cancel, this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (which == DialogInterface.BUTTON_POSITIVE) {
			App.log(LOG_TAG, "call delete screen from store");

			// The callback can run after onDismiss has set the static field to null, so it works
			// from this captured reference.
			final ParseScreen screen_final = screen;
			screen.parseObject.deleteInBackground(new DeleteCallback() {

				@Override
				public void done(ParseException e) {
					// Parse passes a null exception when the delete succeeded.
					if (e == null) {
						App.log(LOG_TAG, "delete id = '" + screen_final.parseObject.getObjectId()
								+ "' name = '" + screen_final.name + "' success: " + screen_final.name
								+ ": ok");

						Status.update_status(R.string.screen_deleted_from_store);
						EventRefreshStore event = new EventRefreshStore();
						// Carries the deleted screen to subscribers of the store refresh event.
						event.screen_to_delete = screen_final;
						PebbleBus.post(event);
					} else {
						App.log(LOG_TAG, "delete id = '" + screen_final.parseObject.getObjectId()
								+ "' name = '" + screen_final.name + "' failure: " + screen_final.name
								+ ": '" + e + "'");
						Status.update_status(R.string.failed_to_delete_screen_from_store);
					}
				}
			});
		} else {
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		screen = null;
	}
}
