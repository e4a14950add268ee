/*
 * Opens the app once under Robolectric with native graphics and reports what it shows, with the
 * watch and the phone's data put in place first. The order matters: the watch and the providers
 * are filled before Home opens, and the data is loaded again afterwards so the screens pick them
 * up. The window is then rendered at a fixed size into a PNG. print_lists walks the view tree for
 * list views, and print_dynamic_values walks Data.screens.
 */
package com.cynelin.pebblecanvas;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pebble.PebbleWatch;
import phone.PhoneData;
import weather.WeatherServer;

/**
 * The app's start under Robolectric (not a test): creates App from the manifest, opens Home,
 * waits until the screens are loaded, saves target/start.png and prints what "My screens" lists.
 * The stand-ins in stubs/host (the Pebble app and watch, the phone's providers, the weather
 * services) are registered first, so the app talks to them.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PebbleWatch watch = PebbleWatch.install(RuntimeEnvironment.getApplication(), C.MY_UUID);
		stand_ins();
		Home home = AppTest.start_home();
		// the data is loaded again, as the app was created before the stand-ins were there
		AppTest.reload_data();

		View root = home.getWindow().getDecorView();
		// Measured and laid out by hand at exactly 480 by 800, the size of the bitmap, so that
		// draw fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			// PNG is lossless, so the quality of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
		print_lists(root);
		// Prints the watch's connected flag, its watchapp version, the count of messages received
		// so far and its screen hash.
		System.out.println("Watch: connected " + watch.connected + ", watchapp " + watch.version
				+ ", messages received " + watch.received.size() + ", screen hash " + watch.hash);
		print_dynamic_values();
	}

	/**
	 * The phone's providers (PhoneData: a calendar event, an unread message, a missed call, a
	 * Gmail label), the weather services (WeatherServer) and the device's battery, place and clock.
	 */
	static void stand_ins() throws Exception {
		long now = System.currentTimeMillis();
		// The Robolectric clock is set to wall time so that the times the app reads agree with the
		// event times below.
		SystemClock.setCurrentTimeMillis(now);
		// A sticky broadcast stays in place, so a later registration for battery changes gets
		// level 80 of scale 100, that is 80%.
		App.appContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		PhoneData.register();
		ContentResolver cr = App.appContext.getContentResolver();
		cr.insert(CalendarContract.Calendars.CONTENT_URI, values("name", "Home", "calendar_displayName", "Home", "calendar_color", 0xff3366cc));
		// The event starts two hours from now (7,200,000 ms) and ends an hour later (10,800,000
		// ms).
		cr.insert(CalendarContract.Events.CONTENT_URI, values("calendar_id", 1, "title", "Dentist", "eventLocation", "High St",
				"dtstart", now + 7200000, "dtend", now + 10800000));
		// read 0 leaves the message unread.
		cr.insert(Telephony.Sms.Inbox.CONTENT_URI, values("address", "+441632960001", "body", "Hello", "read", 0));
		cr.insert(CallLog.Calls.CONTENT_URI, values("number", "+441632960001", "type", CallLog.Calls.MISSED_TYPE, "new", 1));
		shadowOf(AccountManager.get(App.appContext)).addAccount(new Account("me@example.com", "com.google"));
		// Label rows are keyed by account, hence the account added just before.
		cr.insert(PhoneData.labels("me@example.com"), values("canonicalName", "^i", "name", "Inbox", "numUnreadConversations", 3));
		// The weather server's url is handed to the app through this system property.
		System.setProperty("pebblecanvas.weather_server", WeatherServer.url());
		LocationManager lm = (LocationManager) App.appContext.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the fix is simulated, and the fix is timed now so that it is
		// current.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.51);
		here.setLongitude(-0.13);
		here.setTime(now);
		shadowOf(lm).simulateLocation(here);
	}

	/**
	 * Arguments alternate between column name and value, and each value is stored in its String
	 * form, so values("read", 0) puts "read" = "0". An odd count throws
	 * ArrayIndexOutOfBoundsException at the last name.
	 */
	private static ContentValues values(Object... columns_values) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns_values.length; i += 2)
			values.put((String) columns_values[i], String.valueOf(columns_values[i + 1]));
		return values;
	}

	private static void print_dynamic_values() {
		System.out.println("Dynamic values:");
		// Only text layers whose content is 3 are printed, each through getContentString of
		// content type 3.
		for (Screen s : Data.screens)
			for (Layer l : s.defs)
				if (l instanceof LayerText && ((LayerText) l).content == 3)
					System.out.println("  " + s.getName() + " / " + l.name + ": "
							+ Data.content_types.get(3).getContentString((LayerText) l));
	}

	private static void print_lists(View v) {
		// A ListView is printed and not walked into. Screen items show their name, with (active)
		// for the active screen, and other items show their toString.
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			System.out.println("List of " + list.getAdapter().getCount() + ":");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				System.out.println("  " + (item instanceof Screen ? ((Screen) item).getName()
						+ (item == Data.get_active_screen() ? "  (active)" : "") : item));
			}
		} else if (v instanceof android.view.ViewGroup) {
			// Walks the children depth first, so lists print in layout order.
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				print_lists(g.getChildAt(i));
		}
	}
}
