/*
 * Lets the user choose which calendars feed calendar events, how many days ahead to load, and
 * which kinds of event to exclude or include. onCreateView takes the calendar list from the
 * Calendar entry in Data.dynamic_types and binds it to a list whose rows toggle each calendar's
 * use flag in place. The plus and minus buttons and the three check boxes write straight to
 * Settings and save immediately. All of these paths set changed. On dismiss the calendar events
 * are reloaded, and an EventEditMade is posted on PebbleBus if changed is set.
 */
package com.cynelin.pebblecanvas.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.pebblecanvas.App;
import com.cynelin.pebblecanvas.R;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.dynamic.Calendar;
import com.cynelin.pebblecanvas.events.EventEditMade;
import com.cynelin.pebblecanvas.events.PebbleBus;
import com.cynelin.pebblecanvas.util.Settings;

import java.util.ArrayList;

public class DialogCalendars extends PebbleDialogFragment implements View.OnClickListener {

	private static final String LOG_TAG = DialogCalendars.class.getSimpleName();

	private ArrayList<Calendar.UserCalendar> data;
	private CalendarAdapter adapter;

	private TextView number;
	private CheckBox all_day;
	private CheckBox rejected;
	private CheckBox current;

	private boolean changed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// At API level 10 and below the light theme is set as the dialog style.
		if (Build.VERSION.SDK_INT <= 10) {
			this.setStyle(STYLE_NORMAL, R.style.Theme_PebbleCanvas_Light);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		App.log(LOG_TAG, "onCreateView");

		View v = inflater.inflate(R.layout.dialog_calendars, container, false);

		Calendar cal = (Calendar) Data.dynamic_types.get(2);
		// data is the same list object the calendar holds, so toggling uc.use here changes the
		// calendar's own entries with no copy-back step.
		data = cal.calendars;

		adapter = new CalendarAdapter(getActivity(), data);
		ListView list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(adapter);

		Button plus = (Button) v.findViewById(R.id.plus);
		Button minus = (Button) v.findViewById(R.id.minus);
		number = (TextView) v.findViewById(R.id.number);

		plus.setOnClickListener(this);
		minus.setOnClickListener(this);

		// Shows the stored day count; this call also sets changed and saves settings.
		refresh_num_days();

		all_day = (CheckBox) v.findViewById(R.id.all_day);
		all_day.setChecked(Settings.calendar_exclude_all_day_events);
		all_day.setOnClickListener(this);

		rejected = (CheckBox) v.findViewById(R.id.rejected);
		rejected.setChecked(Settings.calendar_exclude_rejected_events);
		rejected.setOnClickListener(this);

		current = (CheckBox) v.findViewById(R.id.current);
		current.setChecked(Settings.calendar_include_current_events);
		current.setOnClickListener(this);

		getDialog().setTitle(R.string.select_calendars);

		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// reload calendar events
		Calendar cal = (Calendar) Data.dynamic_types.get(2);
		Settings.save_setting_cal_excl();
		cal.load_calendar_events();

		// Listeners are told to refresh only when something in the dialog has set changed.
		if (changed) {
			// something was changed, tell listeners to refresh
			EventEditMade event = new EventEditMade();
			PebbleBus.post(event);
		}

		super.onDismiss(dialog);
	}

	private void refresh_num_days() {
		number.setText(String.valueOf(Settings.calendar_days));

		changed = true;
		Settings.save_settings();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.plus) {
			Settings.calendar_days++;
			refresh_num_days();

		} else if (v.getId() == R.id.minus) {
			// The day count never drops below 1; pressing minus at 1 leaves it at 1 but still
			// saves and sets changed.
			Settings.calendar_days--;
			if (Settings.calendar_days < 1) {
				Settings.calendar_days = 1;
			}
			refresh_num_days();

		} else if (v.getId() == R.id.all_day) {
			Settings.calendar_exclude_all_day_events = all_day.isChecked();

			changed = true;
			Settings.save_settings();

		} else if (v.getId() == R.id.rejected) {
			Settings.calendar_exclude_rejected_events = rejected.isChecked();

			changed = true;
			Settings.save_settings();

		} else if (v.getId() == R.id.current) {
			Settings.calendar_include_current_events = current.isChecked();
			changed = true;
			Settings.save_settings();

		} else {
			// Any other click comes from a row's name, check box or colour view. The code relies
			// on each of these being a direct child of the row whose tag holds the ItemHolder, so
			// the parent's tag leads to the clicked calendar.
			ItemHolder holder = (ItemHolder) ((View) v.getParent()).getTag();

			App.log(LOG_TAG, "onClick: " + holder.uc.name);

			// For a check box click the box has already toggled itself, and render then sets it
			// from uc.use, which keeps the two in step.
			holder.uc.use = !holder.uc.use;
			changed = true;
			holder.render();
		}
	}

	/**
	 * Binds one row's views to the calendar it shows; uc is rebound each time the row is reused.
	 */
	private class ItemHolder {
		Calendar.UserCalendar uc;

		TextView name;
		CheckBox selected;
		TextView colour;

		private void render() {
			name.setText(uc.name);
			selected.setChecked(uc.use);
			colour.setBackgroundColor(uc.colour);
		}
	}

	private class CalendarAdapter extends ArrayAdapter<Calendar.UserCalendar> {

		public CalendarAdapter(Context _context, ArrayList<Calendar.UserCalendar> _data) {
			super(_context, 0, _data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ItemHolder holder;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.dialog_calendars_item,
						parent, false);

				holder = new ItemHolder();
				holder.name = (TextView) row.findViewById(R.id.name);
				holder.selected = (CheckBox) row.findViewById(R.id.selected);
				holder.colour = (TextView) row.findViewById(R.id.colour);

				row.setTag(holder);

				// Listeners are attached once, when the row is inflated. Because the calendar is
				// found through the row tag at click time, a recycled row still acts on the entry
				// it now shows.
				holder.name.setOnClickListener(DialogCalendars.this);
				holder.selected.setOnClickListener(DialogCalendars.this);
				holder.colour.setOnClickListener(DialogCalendars.this);

			} else {
				holder = (ItemHolder) row.getTag();
			}

			holder.uc = data.get(position);

			holder.render();

			return row;
		}
	}
}
