/*
 * Shows a cancelable confirmation dialog; the positive button calls Background.install_watchface
 * with the hosting activity, and any other button value dismisses the dialog.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.util.Background;

public class DialogPublishWatchface extends PebbleDialogFragment implements DialogInterface.OnClickListener
{
	private static final String LOG_TAG = DialogPublishWatchface.class.getSimpleName();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.publish_watchface_title);
		builder.setCancelable(true);

		builder.setMessage(R.string.publish_watchface_message);
		
		builder.setPositiveButton(R.string.publish_watchface, this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only a positive button is set, so this normally sees BUTTON_POSITIVE; any other value
		// just dismisses.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			App.log(LOG_TAG, "+nv");
			Background.install_watchface(getActivity(), false);
		} else dismiss();
	}
}
