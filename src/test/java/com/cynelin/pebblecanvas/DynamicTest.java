package com.cynelin.pebblecanvas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.Calendar;
import com.cynelin.pebblecanvas.service.PebbleService;
import com.cynelin.pebblecanvas.service.Receiver;
import com.cynelin.pebblecanvas.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import phone.PhoneData;

/**
 * The dynamic sources reading the device (Robolectric's shadows) and the phone's providers (the
 * PhoneData stand-in), as the layers show them in the simulator.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicTest extends AppTest {

	/**
	 * When the test starts, to the whole second: the device's clock (Android's Time reads it) is set
	 * to it, and starting the app moves it on by less than a second.
	 */
	static long now;

	private static final TimeZone ZONE = TimeZone.getDefault();

	/** A device in a zone away from UTC, its clock showing the time. */
	@Before
	public void device() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		now = System.currentTimeMillis() / 1000 * 1000;
		SystemClock.setCurrentTimeMillis(now);
	}

	@After
	public void zone() {
		TimeZone.setDefault(ZONE);
	}

	/** The layer's text as the simulator shows it. */
	static String text(LayerText lt) {
		return Data.content_types.get(lt.content).getContentString(lt);
	}

	/** The raw image an image layer in a dynamic image mode shows now. */
	static int image(Screen s, int mode) {
		s.add_text_layer(null);
		LayerText lt = layer(s, s.defs.size() - 2);
		lt.content = 4;
		lt.image.mode = mode;
		lt.image.get_bitmap();
		return C.STATIC_SVG_IMAGES[lt.image.static_image_id];
	}

	static Intent battery(int level, int scale) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale);
	}

	static void ringer(int mode) {
		AudioManager am = (AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(mode);
		App.appContext.sendStickyBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
				.putExtra(AudioManager.EXTRA_RINGER_MODE, am.getRingerMode()));
	}

	/** Starts the background service and lets its first pass run. */
	static void service_pass() {
		Robolectric.buildService(PebbleService.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Puts a row in through the content resolver, off the UI thread as on a phone. */
	static Uri insert(Uri uri, Object... columns_values) throws Exception {
		return change(false, uri, columns_values);
	}

	/** Puts a row in, or (update) changes the rows of the uri. */
	static Uri change(boolean update, Uri uri, Object... columns_values) throws Exception {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns_values.length; i += 2)
			values.put((String) columns_values[i], String.valueOf(columns_values[i + 1]));
		ContentResolver cr = App.appContext.getContentResolver();
		Uri[] row = { uri };
		Thread t = new Thread(() -> {
			if (update)
				cr.update(uri, values, null, null);
			else
				row[0] = cr.insert(uri, values);
		});
		t.start();
		t.join();
		return row[0];
	}

	@Test
	public void phone_state_reaches_the_layers_and_the_image_modes() throws Exception {
		start_home();
		Context c = App.appContext;
		c.sendStickyBroadcast(battery(150, 200));
		ringer(AudioManager.RINGER_MODE_VIBRATE);
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(info);
		reload_data();

		Screen s = screen(0, "%B% %R %W %S", "%NNS %NS %Ns %NP %Np %NT");
		assertEquals("75% Vibrate Connected \"HomeNet\"", text(layer(s, 0)));
		assertEquals(R.raw.ic_lock_silent_mode_vibrate, image(s, 4));
		assertEquals(R.raw.wifi, image(s, 5));

		// a definition send listens to the network while the screen shows it
		Receiver.set_receiver_status();
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(tm).setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_IN_SERVICE)
				.setOperatorName("Vodafone UK", "Vodafone", "23415").build());
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRssi(-70).build())).build());
		assertEquals("Vodafone In service 1 3 Good 4G", text(layer(s, 1)));
		assertEquals(R.raw.signal_3, image(s, 6));

		// changes: the ringer and wifi receivers, the service's battery pass
		ringer(AudioManager.RINGER_MODE_SILENT);
		wm.setWifiEnabled(false);
		c.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		c.sendStickyBroadcast(battery(20, 100));
		service_pass();
		assertEquals("20% Silent Disabled ", text(layer(s, 0)));
		assertEquals(R.raw.ic_lock_silent_mode, image(s, 4));
		assertEquals(R.raw.ic_menu_close_clear_cancel, image(s, 5));
	}

	static void sensor_event(int type, float value) {
		SensorManager sm = (SensorManager) App.appContext.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(type)).setValues(new float[] { value }).build());
	}

	@Test
	public void sensor_readings_reach_the_layer_once_per_gather() throws Exception {
		start_home();
		// no sensors at all: the temperatures and altitudes are not available either
		assertEquals("N/A N/A N/A N/A N/A", text(layer(screen(1, "%F %c %f %A %a"), 0)));
		SensorManager sm = (SensorManager) App.appContext.getSystemService(Context.SENSOR_SERVICE);
		// a device without a light sensor
		for (int type : new int[] { Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_AMBIENT_TEMPERATURE })
			shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
		reload_data();
		Screen s = screen(1, "%P %H %T %L", "%F %c %f %A %a", "");
		layer(s, 2).dynamic_format = Data.dynamic_types.get(1).getDefaultFormatString(layer(s, 2));

		sensor_event(Sensor.TYPE_PRESSURE, 1000f);
		sensor_event(Sensor.TYPE_RELATIVE_HUMIDITY, 45f);
		sensor_event(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.46f);
		assertEquals("1000 45 21.5 N/A", text(layer(s, 0)));
		assertEquals("70.6 21 71 110 363", text(layer(s, 1)));
		// the watch gets the degree sign of the default format
		assertEquals("2,21.5\u00b0", layer(s, 2).getDynamicVal(2));

		// one reading per gather: the next comes with the service's pass
		sensor_event(Sensor.TYPE_AMBIENT_TEMPERATURE, 25f);
		assertEquals("21.5\u00b0", text(layer(s, 2)));
		service_pass();
		sensor_event(Sensor.TYPE_AMBIENT_TEMPERATURE, 25f);
		assertEquals("25\u00b0", text(layer(s, 2)));
	}

	/**
	 * Opens the editor on a screen of "My screens" with a click on its row, clicks the editor's
	 * button and gives the dialog that opens.
	 */
	static DialogFragment dialog(Home home, String screen, int button) {
		ListView list = find_list(home.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Screen) list.getAdapter().getItem(i)).getName().equals(screen))
				list.getAdapter().getView(i, null, list).performClick();
		FragmentManager fm = home.getSupportFragmentManager();
		until(() -> fm.findFragmentById(R.id.frag) instanceof EditFrag);
		fm.findFragmentById(R.id.frag).getView().findViewById(button).performClick();
		until(() -> fm.findFragmentByTag("tag") != null && fm.findFragmentByTag("tag").getView() != null);
		return (DialogFragment) fm.findFragmentByTag("tag");
	}

	static final long HOUR = 3600000L;

	/**
	 * Two calendars and six events: now "Lunch", then "Standup", "Review" (cancelled), "Dentist",
	 * "Gym", and an all-day "Holiday" in 11 days.
	 */
	static void calendar_rows() throws Exception {
		insert(CalendarContract.Calendars.CONTENT_URI, "name", "Work", "calendar_displayName", "Work", "calendar_color", 0xffcc0000);
		insert(CalendarContract.Calendars.CONTENT_URI, "name", "Home", "calendar_displayName", "Home", "calendar_color", 0xff0000cc);
		event(1, "Standup", "Room 4", now + HOUR, now + 3 * HOUR / 2, 0, 1);
		event(2, "Dentist", "High St", now + 3 * HOUR, now + 4 * HOUR, 0, 0);
		event(1, "Review", "Room 1", now + 2 * HOUR, now + 5 * HOUR / 2, 0, 2);
		event(2, "Lunch", "Cafe", now - HOUR / 2, now + HOUR / 2, 0, 1);
		long midnight_utc = (now / (24 * HOUR) + 11) * 24 * HOUR;
		event(2, "Holiday", "", midnight_utc, midnight_utc + 24 * HOUR, 1, 1);
		event(1, "Gym", "", now + 5 * HOUR, now + 6 * HOUR, 0, 1);
	}

	static void event(int calendar, String title, String place, long start, long end, int all_day, int status) throws Exception {
		insert(CalendarContract.Events.CONTENT_URI, "calendar_id", calendar, "title", title, "eventLocation", place,
				"dtstart", start, "dtend", end, "allDay", all_day, "eventStatus", status);
	}

	static String hm(long millis) {
		return new SimpleDateFormat("HH:mm").format(new Date(millis));
	}

	@Test
	public void calendar_events_reach_the_layers_and_the_calendars_dialog_picks_them() throws Exception {
		Home home = start_home();
		PhoneData.register();
		calendar_rows();
		reload_data();
		Screen s = screen(2, "%ET@%EL %ED %ES %EC", "%ET@%EL %ED %ES %EC", "%H:%M-%cH:%cM");
		layer(s, 1).dynamic_value_index = 1;
		assertEquals("Standup@Room 4 0.5 Confirmed Work", text(layer(s, 0)));
		assertEquals("Dentist@High St 1 Tentative Home", text(layer(s, 1)));
		assertEquals(hm(now + HOUR) + "-" + hm(now + 3 * HOUR / 2), text(layer(s, 2)));

		// the dialog: leave out the work calendar, two more days bring the holiday
		DialogFragment d = dialog(home, "Next appointment (New)", R.id.select_calendars);
		ListView list = (ListView) d.getView().findViewById(R.id.list);
		View work = list.getAdapter().getView(1, null, list);
		assertEquals("Work", ((TextView) work.findViewById(R.id.name)).getText().toString());
		work.findViewById(R.id.selected).performClick();
		d.getView().findViewById(R.id.plus).performClick();
		d.getView().findViewById(R.id.plus).performClick();
		assertEquals("12", ((TextView) d.getView().findViewById(R.id.number)).getText().toString());
		d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Dentist@High St 1 Tentative Home", text(layer(s, 0)));
		assertEquals("Holiday@ 24 Confirmed Home", text(layer(s, 1)));
	}

	@Test
	public void a_calendar_change_reaches_the_next_appointment_screen_a_second_later() throws Exception {
		start_home();
		PhoneData.register();
		calendar_rows();
		reload_data();
		LayerText next = (LayerText) screen("Next appointment (New)").defs.get(2);
		assertEquals(hm(now + HOUR) + " Standup", text(next));

		event(1, "Coffee", "", now + HOUR / 4, now + HOUR / 2, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(hm(now + HOUR / 4) + " Coffee", text(next));
		Thread t = new Thread(() -> App.appContext.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
				"title = ?", new String[] { "Coffee" }));
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(hm(now + HOUR) + " Standup", text(next));
	}

	static String events(Screen s) {
		String events = "";
		for (int i = 0; i < 6; i++)
			events += " " + text(layer(s, i));
		return events.trim();
	}

	@Test
	public void calendar_window_current_cancelled_and_all_day_events() throws Exception {
		start_home();
		PhoneData.register();
		calendar_rows();
		reload_data();
		Screen s = screen(2, "%ET", "%ET", "%ET", "%ET", "%ET", "%ET");
		for (int i = 0; i < 6; i++)
			layer(s, i).dynamic_value_index = i;
		Calendar cal = (Calendar) Data.dynamic_types.get(2);
		assertEquals("Standup Dentist Gym", events(s));

		// events under way, cancelled ones; five at most
		Settings.calendar_include_current_events = true;
		Settings.calendar_exclude_rejected_events = false;
		Settings.calendar_days = 12;
		cal.load_calendar_events();
		assertEquals("Lunch Standup Review Dentist Gym", events(s));

		// an all-day event starts at midnight here, on its day
		Settings.calendar_include_current_events = false;
		Settings.calendar_exclude_rejected_events = true;
		cal.load_calendar_events();
		layer(s, 3).dynamic_format = "%ET %d %H:%M";
		long midnight_utc = (now / (24 * HOUR) + 11) * 24 * HOUR;
		assertEquals("Holiday " + new SimpleDateFormat("dd").format(new Date(midnight_utc)) + " 00:00", text(layer(s, 3)));
		Settings.calendar_exclude_all_day_events = true;
		cal.load_calendar_events();
		assertEquals("Standup Dentist Gym", events(s));
	}

	@Test
	public void unread_sms_missed_calls_and_gmail_labels_picked_in_the_dialog() throws Exception {
		Home home = start_home();
		PhoneData.register();
		insert(Telephony.Sms.Inbox.CONTENT_URI, "address", "+441632960001", "body", "Hi", "read", 0);
		insert(Telephony.Sms.Inbox.CONTENT_URI, "address", "+441632960002", "body", "Call me", "read", 0);
		insert(Telephony.Sms.Inbox.CONTENT_URI, "address", "+441632960003", "body", "Old", "read", 1);
		insert(Telephony.Sms.CONTENT_URI, "address", "+441632960004", "body", "Sent", "read", 0, "type", 2);
		for (int[] type_new : new int[][] { { 3, 1 }, { 3, 1 }, { 3, 0 }, { 1, 1 } })
			insert(CallLog.Calls.CONTENT_URI, "number", "+441632960001", "type", type_new[0], "new", type_new[1]);
		shadowOf(AccountManager.get(App.appContext)).addAccount(new Account("me@example.com", "com.google"));
		Uri inbox = insert(PhoneData.labels("me@example.com"), "canonicalName", "^i", "name", "Inbox", "numUnreadConversations", 4);
		insert(PhoneData.labels("me@example.com"), "canonicalName", "Work", "name", "Work", "numUnreadConversations", 1);
		reload_data();
		Screen s = screen(3, "%S %M %G1 %G2");
		assertEquals("2 2 0 0", text(layer(s, 0)));

		DialogFragment d = dialog(home, "Unread/missed (new)", R.id.edit_gmail);
		Spinner label = (Spinner) ((ViewGroup) d.getView()).getChildAt(0).findViewById(R.id.label);
		assertEquals("Inbox (4)", label.getAdapter().getItem(1).toString());
		label.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		d.dismiss();
		assertEquals(inbox, Settings.gmail_label_uris[0]);
		until(() -> text(layer(s, 0)).equals("2 2 4 0"));

		// a new message, a conversation read: the providers tell of the changes
		insert(Telephony.Sms.Inbox.CONTENT_URI, "address", "+441632960005", "body", "New", "read", 0);
		change(true, inbox, "numUnreadConversations", 3);
		assertEquals("3 2 3 0", text(layer(s, 0)));
	}

	@Test
	public void countdowns_to_a_time_and_to_the_nth_calendar_event() throws Exception {
		start_home();
		PhoneData.register();
		calendar_rows();
		reload_data();
		Screen s = screen(0, "", "");
		LayerText to_time = layer(s, 0), to_event = layer(s, 1);
		to_time.content = 2;
		to_time.countdown_format = "%Dd %H:%M:%S %h";
		// the target is the wall-clock time here, kept as UTC seconds
		long here = (now + TimeZone.getDefault().getOffset(now)) / 1000;
		to_time.set_countdown_time(here + 90061);
		assertEquals("1d 1:01:01 25", text(to_time));
		assertEquals("0," + (here + 90061), to_time.getDynamicVal(0));
		// a time passed counts to the same time the next day
		to_time.set_countdown_time(here - 3600);
		assertEquals("0d 23:00:00 23", text(to_time));

		to_event.content = 2;
		to_event.countdown_mode = 1;
		to_event.dynamic_value_index = 1;
		to_event.countdown_format = "%ET in %h:%M";
		assertEquals("Dentist in 3:00", text(to_event));
		assertEquals("1," + (here + 3 * 3600), to_event.getDynamicVal(1));
		// no such event: nothing to count down, no title, and the layer's exact time untouched
		to_event.dynamic_value_index = 9;
		assertEquals("%ET in 0:00", text(to_event));
		assertEquals(0, to_event.countdown_time);
	}

	@Test
	public void conditionals_and_maths_in_values() throws Exception {
		assertEquals("a", LayerText.process_conditionals("{a#5<6#x}"));
		assertEquals("b", LayerText.process_conditionals("{a#6<=5#b#6>=6#c}"));
		assertEquals("c", LayerText.process_conditionals("{a#5>5#b#4=5#c}"));
		assertEquals("on and ", LayerText.process_conditionals("{on#WiFi=wifi#off} and {x#abc<abd}"));
		assertEquals("3 and 3.33", LayerText.process_maths("[1+2] and [10/3@2]"));
		assertEquals("7 5 3.5 5", LayerText.process_maths("[(2*3)+1] [7-2] [(8/2)-0.5@1] [2.5*2@1]"));
		assertEquals("[5] [1..2+3]", LayerText.process_maths("[5] [1..2+3]"));
		assertEquals("[(2+3)] [5*(2+)]", LayerText.process_maths("[(2+3)] [5*(2+)]"));

		// in a layer: masks first, then conditionals, then maths, then what the watch can show
		start_home();
		App.appContext.sendStickyBroadcast(battery(15, 100));
		reload_data();
		Screen s = screen(0, "{LOW#%B<20#%B%}, [%B*2]; \u2013 \u00e9", "%B%".repeat(13) + "\u00e9");
		assertEquals("LOW` 30  \u00e9", text(layer(s, 0)));
		// 40 bytes at most, a character above 127 counting two
		assertEquals("15%".repeat(13), text(layer(s, 1)));
	}
}
