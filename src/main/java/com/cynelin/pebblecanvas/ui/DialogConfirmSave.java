/*
 * Asks whether to save the screen being edited. The caller sets the static edit_frag first. Either
 * button clears EditFrag.screen_working, and the positive button first calls save_screen on
 * edit_frag.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynelin.pebblecanvas.EditFrag;
import com.cynelin.pebblecanvas.R;

public class DialogConfirmSave extends PebbleDialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Must be set before the dialog is shown; it is cleared when the dialog is dismissed while
	 * resumed, or when a button handler throws.
	 */
	public static EditFrag edit_frag;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.save_screen_title);
		builder.setCancelable(true);
		builder.setMessage(R.string.save_screen_message);
		builder.setPositiveButton(R.string.save_screen, this);
		builder.setNegativeButton(R.string.dont_save, this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				edit_frag.save_screen();
				EditFrag.screen_working = null;
			} else {
				dismiss();
				EditFrag.screen_working = null;
			}
		} catch (Exception e) {
			edit_frag = null;
			EditFrag.screen_working = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A dialog torn down by a configuration change is shown again and still needs both.
		if (isResumed()) {
			edit_frag = null;
			EditFrag.screen_working = null;
		}
		super.onDismiss(dialog);
	}
}
