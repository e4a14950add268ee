/*
 * Robolectric tests of the Weather dynamic type, fed by WeatherServer at the URL set in a system
 * property before each test and cleared after. Each test starts Home, loads data, opens the
 * weather dialog of the "Weather" screen's editor with a provider and location mode, types fields
 * and refreshes, then reads layer texts. refresh() clears the status and waits for a new one with
 * the background queue empty, so each assertion sees one finished fetch. Screens built with
 * screen(4, masks) check unit conversions, and the last test drives service passes against the
 * chosen update interval.
 */
package com.cynelin.pebblecanvas;

import static com.cynelin.pebblecanvas.DynamicTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.Weather;
import com.cynelin.pebblecanvas.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Queue;

import weather.WeatherServer;

/**
 * Weather from the WeatherServer stand-in, for the device's location, a typed place or typed
 * coordinates, with either provider, as the built-in "Weather" screen and its editor show it.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest extends AppTest {

	@Before
	public void weather_server() throws Exception {
		// Weather requests go to WeatherServer.url() while this property is set.
		System.setProperty("pebblecanvas.weather_server", WeatherServer.url());
	}

	@After
	public void real_hosts() {
		System.clearProperty("pebblecanvas.weather_server");
	}

	static Weather weather() {
		return (Weather) Data.dynamic_types.get(4);
	}

	/** A layer of the built-in "Weather" screen, made active. */
	static LayerText weather_layer(String name) {
		// Makes "Weather" the active screen, then returns its named layer.
		Data.set_active_screen(screen("Weather"));
		return layer("Weather", name);
	}

	/** The weather dialog of the "Weather" screen's editor, set to a provider and a kind of location. */
	static View dialog(Home home, int provider, int location) {
		DialogFragment d = DynamicTest.dialog(home, "Weather", R.id.weather_settings);
		((Spinner) d.getView().findViewById(R.id.provider)).setSelection(provider);
		((Spinner) d.getView().findViewById(R.id.location)).setSelection(location);
		// Idling runs the spinners' selection listeners before any field is typed.
		shadowOf(Looper.getMainLooper()).idle();
		return d.getView();
	}

	static void type(View dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	/** Refreshes the weather and waits until the fetch has set a new status and its task is done. */
	static void refresh(View dialog) throws Exception {
		// Nulled first, so the wait sees the new fetch's status even if it repeats the old one.
		weather().current.status = null;
		dialog.findViewById(R.id.refresh_weather).performClick();
		fetched();
	}

	static void fetched() throws Exception {
		Queue<?> tasks = background_tasks();
		// Waits for the status and for the background queue to drain, so the fetch's values are
		// all in place.
		until(() -> weather().current.status != null && tasks.isEmpty());
	}

	@Test
	public void weather_for_the_device_location_from_openweathermap() throws Exception {
		Home home = start_home();
		LocationManager lm = (LocationManager) App.appContext.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.51);
		here.setLongitude(-0.13);
		here.setTime(System.currentTimeMillis());
		// A fresh GPS fix at London's coordinates, before the data reload.
		shadowOf(lm).simulateLocation(here);
		reload_data();
		LayerText temp = weather_layer("Temp");
		// nothing fetched yet: the masks stay
		assertEquals("%N: %C\u00b0C (%S)", text(temp));

		View d = dialog(home, Weather.WEATHER_OPENWEATHER, Weather.MODE_GPS);
		type(d, R.id.openweather_key, WeatherServer.KEY);
		refresh(d);
		assertEquals("London: 12.3\u00b0C (Rain)", text(temp));
		assertEquals("0 mins since update (Success)", ((TextView) d.findViewById(R.id.last_result)).getText().toString());
		LayerText icon = weather_layer("Weather img");
		icon.image.get_bitmap();
		assertEquals(R.raw.w11, C.STATIC_SVG_IMAGES[icon.image.static_image_id]);

		// the service's Kelvin, m/s and hPa in the masks' units
		Screen s = screen(4, "%C %F %c %f|%tHC %tLC", "%W %w %G %B %D %d", "%H %A %P %h %tdS %tdL");
		// 12.3 C is 12.3 × 9 / 5 + 32 = 54.14, shown as 54.1, and rounded as 12 and 54.
		assertEquals("12.3 54.1 12 54|14 9", text(layer(s, 0)));
		assertEquals("10 17 0 3 240 SW", text(layer(s, 1)));
		// 1012 hPa × 0.02953 = 29.88 inHg, shown as 29.9.
		assertEquals("82 75 1012 29.9 Rain light rain", text(layer(s, 2)));
	}

	@Test
	public void openweathermap_refuses_no_key_and_finds_a_typed_two_word_place() throws Exception {
		Home home = start_home();
		reload_data();
		LayerText temp = weather_layer("Temp");
		View d = dialog(home, Weather.WEATHER_OPENWEATHER, Weather.MODE_PLACE_NAME);
		type(d, R.id.place, "New York");
		refresh(d);
		// Without a key the fetch fails with this status and the masks stay.
		assertEquals("Connection problem getting the weather", weather().current.status);
		assertEquals("%N: %C\u00b0C (%S)", text(temp));

		type(d, R.id.openweather_key, WeatherServer.KEY);
		refresh(d);
		assertEquals("New York: 21.3\u00b0C (Clear)", text(temp));
	}

	@Test
	public void yahoo_weather_for_typed_coordinates_through_nominatim() throws Exception {
		Home home = start_home();
		reload_data();
		LayerText temp = weather_layer("Temp");
		View d = dialog(home, Weather.WEATHER_YAHOO, Weather.MODE_LAT_LONG);
		type(d, R.id.lat, "40.75");
		type(d, R.id.lon, "-73.99");
		refresh(d);
		// The coordinates resolve to "New York" and Yahoo's reading fills the masks.
		assertEquals("New York: 21.1\u00b0C (Sunny)", text(temp));

		// the service's F, mph and inHg in the masks' units
		Screen s = screen(4, "%F %xc %tHF %tLF %tHC %R %s", "%H %P %h %r %V %W %w", "%p: %i");
		// 70 F is (70 - 32) × 5 / 9 = 21.1, shown as 21; the high of 75 F is 23.9, shown as 24.
		assertEquals("70 21 75 63 24 06:30 19:20", text(layer(s, 0)));
		assertEquals("60 1017 30.1 Rising 9.94 7 11", text(layer(s, 1)));
		assertEquals("Yahoo Weather: Success", text(layer(s, 2)));

		// no place near: no weather
		type(d, R.id.lat, "0");
		type(d, R.id.lon, "-30");
		// No place near 0, -30, so the fetch fails with the connection status.
		refresh(d);
		assertEquals("Connection problem getting the weather", weather().current.status);
	}

	@Test
	public void the_service_refreshes_the_weather_when_the_interval_set_in_the_dialog_has_passed() throws Exception {
		Home home = start_home();
		reload_data();
		LayerText temp = weather_layer("Temp");
		View d = dialog(home, Weather.WEATHER_YAHOO, Weather.MODE_PLACE_NAME);
		type(d, R.id.place, "Sydney");
		((Spinner) d.findViewById(R.id.update_interval)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Spinner position 1 sets a 30-minute interval, 1800 seconds.
		assertEquals(30 * 60, Settings.weather_update_freq_secs);

		// A location 20 minutes old is under the 30-minute interval, so the pass fetches nothing
		// and the status stays null.
		Settings.last_got_location_secs = System.currentTimeMillis() / 1000 - 20 * 60;
		// (the editor asked for the weather when it opened, by the device's location: there was none)
		weather().current.status = null;
		DynamicTest.service_pass();
		assertNull(weather().current.status);
		// Now 30 minutes old, the interval has passed and the next pass fetches Sydney's weather.
		Settings.last_got_location_secs -= 10 * 60;
		DynamicTest.service_pass();
		fetched();
		assertEquals("Sydney: 3.9\u00b0C (Showers)", text(temp));
		assertEquals("-1", text(layer(screen(4, "%xc"), 0)));
	}
}
