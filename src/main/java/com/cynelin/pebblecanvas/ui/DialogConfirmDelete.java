/*
 * Asks for confirmation before deleting a locally stored screen, identified by its index in
 * Data.screens. newInstance puts the index into the fragment arguments so that it survives
 * recreation of the fragment. The positive button looks up the screen and passes it to
 * Background.delete_screen_from_db.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.util.Background;

public class DialogConfirmDelete extends PebbleDialogFragment implements DialogInterface.OnClickListener {

	private static final String LOG_TAG = DialogConfirmDelete.class.getSimpleName();
	private static final String ARG_SCREEN = "screen";

	public static DialogConfirmDelete newInstance(int _screen_index) {

		App.log(LOG_TAG, "newInstance");

		DialogConfirmDelete f = new DialogConfirmDelete();

		Bundle args = new Bundle();
		args.putInt(ARG_SCREEN, _screen_index);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_screen_title);
		builder.setCancelable(true);
		builder.setMessage(R.string.delete_screen_message);
		builder.setPositiveButton(R.string.delete_screen, this);
		builder.setNegativeButton(R.string.cancel, this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {

			// Falls back to index 0 if the argument is missing.
			int screen_index = getArguments().getInt(ARG_SCREEN, 0);

			try {
				Screen screen = Data.screens.get(screen_index);
				Background.delete_screen_from_db(screen);
			} catch (IndexOutOfBoundsException e) {
				App.exception(LOG_TAG, e);
			}

		} else {
			dismiss();
		}
	}
}
