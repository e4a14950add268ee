/*
 * Lets the user pick the date of the static layer's countdown, read from and written back to its
 * countdown_cal; the caller must set layer before showing. The picker is seeded from that
 * calendar, and an EventEditMade is posted only when the chosen date differs from it.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.PebbleBus;

import java.util.Calendar;

public class DialogPickDate extends PebbleDialogFragment implements DatePickerDialog.OnDateSetListener
{
	public static LayerText layer;
	private int year, month, day;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so the month
		// passes through unchanged both ways.
		year = layer.countdown_cal.get(Calendar.YEAR);
		month = layer.countdown_cal.get(Calendar.MONTH);
		day = layer.countdown_cal.get(Calendar.DAY_OF_MONTH);

		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int new_year, int new_month, int new_day)
	{
		if (new_year != year || new_month != month || new_day != day)
		{
			layer.set_countdown_time(new_year, new_month, new_day);

			EventEditMade event = new EventEditMade();
			PebbleBus.post(event);			
		}
	}
}
