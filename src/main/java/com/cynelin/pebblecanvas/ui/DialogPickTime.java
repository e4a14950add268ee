/*
 * Lets the user pick the hour and minute of the static layer's countdown from its countdown_cal,
 * posting an EventEditMade only when the time actually changes; layer must be set before showing.
 */
package com.cynelin.pebblecanvas.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.PebbleBus;

import java.util.Calendar;

public class DialogPickTime extends PebbleDialogFragment implements TimePickerDialog.OnTimeSetListener
{
	public static LayerText layer;
	private int hour, minute;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// HOUR_OF_DAY runs 0..23, which is what TimePickerDialog takes and returns; the 24-hour
		// flag only changes how the picker displays it.
		hour = layer.countdown_cal.get(Calendar.HOUR_OF_DAY);
		minute = layer.countdown_cal.get(Calendar.MINUTE);

		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int new_hour, int new_minute)
	{
		if (new_hour != hour || new_minute != minute)
		{
			layer.set_countdown_time(new_hour, new_minute);
			
			EventEditMade event = new EventEditMade();
			PebbleBus.post(event);			
		}
	}
}
