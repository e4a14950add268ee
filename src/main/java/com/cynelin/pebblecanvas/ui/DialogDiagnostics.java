/*
 * Collects free-text comments from the user; on the positive button it records them as a
 * Crashlytics string and calls LogBuffer.createDiagnostics.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.util.LogBuffer;

public class DialogDiagnostics extends PebbleDialogFragment implements DialogInterface.OnClickListener {

	private EditText comments;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Inflated with no parent because AlertDialog.Builder.setView attaches it.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_diagnostics, null);

		comments = (EditText) view.findViewById(R.id.comments);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.send_diagnostics);
		builder.setCancelable(true);
		// Only a positive button is offered; since the dialog is cancelable, back closes it
		// without recording anything.
		builder.setPositiveButton(R.string.send_diagnostics, this);

		builder.setView(view);
		builder.setInverseBackgroundForced(true);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The comments are stored under a fixed key before createDiagnostics is called.
			Crashlytics.setString("diagnostics_comments", comments.getText().toString());
			LogBuffer.createDiagnostics();
			dismiss();
		}
	}
}
