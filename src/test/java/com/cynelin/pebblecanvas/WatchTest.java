/*
 * Robolectric tests of the link to the watch: publishing screens from the list or editor, button
 * rotation, battery updates, connection and time-zone broadcasts, watchapp install, and the
 * message rules of size limit, ACK pacing, resend and NACK. Each test installs a PebbleWatch for
 * C.MY_UUID, whose fields record every dictionary received and the definitions, values, hash and
 * trailer it holds, and whose flags steer how it answers. Communicate keeps static state, so an
 * @After clears its queue and timeout flag between tests. Time-based steps run by advancing the
 * main looper's clock with idle(), so minutes of delay pass at once.
 */
package com.cynelin.pebblecanvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.service.PebbleService;
import com.cynelin.pebblecanvas.ui.DialogPublishWatchface;
import com.cynelin.pebblecanvas.util.Settings;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import pebble.PebbleWatch;

/**
 * The watch link through the running app and the stand-in Pebble app and watch (PebbleWatch).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends AppTest {

	private PebbleWatch watch;
	private Application app;

	@Before
	public void watch() {
		app = RuntimeEnvironment.getApplication();
		// Done before each test, so started() can wait for the first received dictionary, the
		// start's ping.
		watch = PebbleWatch.install(app, C.MY_UUID);
	}

	/** Communicate is static: a message left in flight would hold up the next test. */
	@After
	public void clear_link() throws Exception {
		// clear_queue is private, so reflection reaches it; a message still awaiting an ACK, or
		// timed_out left true, would stop the next test's sends.
		Method clear = Communicate.class.getDeclaredMethod("clear_queue");
		clear.setAccessible(true);
		clear.invoke(null);
		Communicate.timed_out = false;
	}

	// --- jobs -------------------------------------------------------------------------------------

	@Test
	public void publish_in_my_screens_sends_the_screen_and_later_values_only() {
		Home home = started();
		Screen s = publish_row(home, "Unread/missed (new)");
		// An equal hash means the watch holds this screen's definitions; later waits use the same
		// check.
		until(() -> watch.hash == s.hashCode());

		assertTrue(watch.running); // the watchapp was started
		assertSame(s, Data.get_active_screen());
		assertEquals(s.id, Settings.current_screen_id);
		assertEquals(View.VISIBLE, row(home, s).findViewById(R.id.active).getVisibility());
		assertEquals(defs(s), watch_defs());
		// A full send ends with the screen's hash as text; a values-only send ends with "0".
		assertEquals(String.valueOf(s.hashCode()), watch.trailer);
		assertFalse(watch.values.isEmpty());
		assertFalse(watch.chunks.isEmpty());
		assertEquals(1, watch.lang_index); // the watch held other text-time words: the phone's went first
		assertTrue(watch.text_numbers.startsWith("o'clock,one,two"));
		assertEquals("Screen sent to the Pebble", ShadowToast.getTextOfLatestToast());

		// the watch holds it: publishing again sends values only, the trailer 0
		int before = watch.received.size();
		publish_row(home, "Unread/missed (new)");
		// Waits for at least two new dictionaries and checks none carries key 100, the key the
		// split test counts as a definition message.
		until(() -> watch.received.size() > before + 1);
		for (PebbleDictionary d : watch.received.subList(before, watch.received.size()))
			assertFalse(d.contains(100));
		assertEquals("0", watch.trailer);
	}

	@Test
	public void publish_in_the_editor_saves_and_sends_the_screen() {
		Home home = started();
		// Clicking a row opens the screen in the editor; EditFrag appearing in R.id.frag shows it
		// has opened.
		row(home, screen("World Time")).performClick();
		until(() -> home.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof EditFrag);
		shadowOf(home).clickMenuItem(R.id.publish);
		until(() -> Data.get_active_screen() != null && watch.hash == Data.get_active_screen().hashCode());

		assertEquals("World Time", Data.get_active_screen().getName());
		assertSame(screen("World Time"), Data.get_active_screen());
		// The LA layer's format appears as one comma-separated field of the held definitions.
		assertTrue(watch.defs.contains(",LA %R,"));
	}

	@Test
	public void the_watch_buttons_go_to_the_previous_and_next_screen_in_the_rotation() {
		Home home = started();
		publish_row(home, "Birthday");
		until(() -> watch.hash == screen("Birthday").hashCode());
		// The presses below imply the rotation order 12 hour, Birthday, Hometime, Inversion, with
		// Hometime skipped once unchecked.
		row(home, screen("Hometime")).findViewById(R.id.use).performClick(); // out of the rotation
		assertFalse(screen("Hometime").use);

		// CL_S3 goes forward: from Birthday past Hometime to Inversion.
		watch.press("CL_S3");
		until(() -> watch.hash == screen("Inversion").hashCode());
		assertEquals("Inversion", Data.get_active_screen().getName());
		// CL_S1 goes back twice: Inversion to Birthday, then Birthday to 12 hour, whose id is then
		// saved as the current screen.
		watch.press("CL_S1");
		until(() -> watch.hash == screen("Birthday").hashCode());
		watch.press("CL_S1");
		until(() -> watch.hash == screen("12 hour").hashCode());
		assertEquals(screen("12 hour").id, Settings.current_screen_id);
	}

	@Test
	public void a_screen_saved_in_the_editor_stays_out_of_the_rotation() {
		Home home = started();
		publish_row(home, "12 hour");
		until(() -> watch.hash == screen("12 hour").hashCode());
		row(home, screen("Birthday")).findViewById(R.id.use).performClick();
		save_edited(home, "Birthday");

		// Saving in the editor keeps the unchecked use flag, so from 12 hour the next screen is
		// Hometime, not Birthday.
		assertFalse(((CheckBox) row(home, screen("Birthday")).findViewById(R.id.use)).isChecked());
		watch.press("CL_S3");
		until(() -> watch.hash == screen("Hometime").hashCode());
	}

	@Test
	public void the_active_screen_saved_in_the_editor_stays_active() {
		Home home = started();
		publish_row(home, "Hometime");
		until(() -> watch.hash == screen("Hometime").hashCode());
		save_edited(home, "Hometime");

		// After saving, the active screen is the same object, its row still marked, and the next
		// press goes on from it to Inversion.
		assertSame(screen("Hometime"), Data.get_active_screen());
		assertEquals(View.VISIBLE, row(home, screen("Hometime")).findViewById(R.id.active).getVisibility());
		watch.press("CL_S3");
		until(() -> watch.hash == screen("Inversion").hashCode());
	}

	@Test
	public void the_service_sends_the_changed_battery_level_until_the_watch_stops_answering() {
		// Sent before start, so the sticky level 42 is what the first value shows as "42%".
		battery(42);
		Home home = started();
		service();
		publish_row(home, "Text watch & battery");
		until(() -> "42%".equals(watch.values.get(0)));

		battery(41);
		// Sixty seconds of looper time let the service's pass see the new level and send it.
		idle(Duration.ofSeconds(60));
		assertEquals("41%", watch.values.get(0));

		// The watch still records what arrives but no longer ACKs, so 40% lands yet the message is
		// never acknowledged.
		watch.answering = false;
		battery(40);
		idle(Duration.ofSeconds(60));
		assertEquals("40%", watch.values.get(0));
		// Within 15 more seconds without an ACK the link shows the timeout toast and sets
		// timed_out.
		idle(Duration.ofSeconds(15));
		assertEquals("The Pebble did not answer in time", ShadowToast.getTextOfLatestToast());
		assertTrue(Communicate.timed_out);
		int before = watch.received.size();
		battery(39);
		idle(Duration.ofSeconds(60));
		assertEquals(before, watch.received.size()); // nothing goes out while timed out
	}

	@Test
	public void connect_disconnect_and_time_zone_broadcasts_reach_the_link() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// A known default zone before start; the finally block restores it so later tests keep
			// theirs.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			Home home = started();
			Screen s = publish_row(home, "World Time");
			until(() -> watch.hash == s.hashCode());

			watch.set_connected(false);
			// idle(ZERO) runs the disconnect broadcast's receiver now.
			idle(Duration.ZERO);
			assertFalse(Communicate.is_pebble_connected);
			int before = watch.received.size();
			publish_row(home, "World Time");
			idle(Duration.ZERO);
			assertEquals("The Pebble is not connected", ShadowToast.getTextOfLatestToast());
			// Publishing while disconnected gives a toast and nothing reaches the watch.
			assertEquals(before, watch.received.size());

			watch.values.clear();
			watch.set_connected(true); // a ping, then every value again
			until(() -> !watch.values.isEmpty());
			assertTrue(Communicate.is_pebble_connected);

			// the zone moves: the offset of the LA layer changes, so the definitions go out again
			int held = watch.hash;
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			// The zone change moves the LA layer's offset, which changes s.hashCode(), so the
			// watch ends up holding a hash other than before.
			app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
			until(() -> watch.hash == s.hashCode());
			assertNotEquals(held, watch.hash);
			long now = System.currentTimeMillis();
			// Minutes from Tokyo to LA: in northern summer (-25200000 - 32400000) / 60000 = -960,
			// so the field reads ",LA %R,2,1,-960,".
			int offset = (TimeZone.getTimeZone("America/Los_Angeles").getOffset(now)
					- TimeZone.getTimeZone("Asia/Tokyo").getOffset(now)) / 60000;
			assertTrue(watch.defs.contains(",LA %R,2,1," + offset + ","));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void an_old_watchapp_brings_the_install_dialog_and_install_hands_the_pbw_to_the_pebble_app() throws Exception {
		watch.version = "3.1";
		Home home = started();
		// The version the watch reports at start lands in Settings.
		assertEquals(3.1f, Settings.current_watchapp_version, 0);
		nag_clock_rewound();
		service();
		idle(Duration.ofMillis(100)); // the service's first pass nags
		// Dismissing the nag removes its fragment tagged "tag".
		install_dialog(home).dismiss();
		idle(Duration.ZERO);
		assertNull(home.getSupportFragmentManager().findFragmentByTag("tag"));

		// The menu brings the same dialog on demand; its positive button hands the pbw over.
		shadowOf(home).clickMenuItem(R.id.install_watchface);
		((AlertDialog) install_dialog(home).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pbw", view.getType());
		// The pbw is written to the app's external files dir and opened with ACTION_VIEW and type
		// application/pbw.
		File pbw = new File(app.getExternalFilesDir(null), "pebblecanvas.pbw");
		assertEquals(pbw.getPath(), view.getData().getPath());
		try (InputStream in = app.getAssets().open("pebblecanvas_face.pbw")) {
			// Its bytes equal the bundled asset pebblecanvas_face.pbw.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(pbw.toPath()));
		}

		watch.view(view); // the Pebble app installs it; the new watchapp reports its version
		// The watchapp now reports 3.2 and installed_type_app is false.
		until(() -> Settings.current_watchapp_version == 3.2f);
		assertFalse(Settings.installed_type_app);
		nag_clock_rewound();
		// With the clock rewound, an hour of looper time gives the nag every chance, yet no dialog
		// shows for the new version.
		idle(Duration.ofHours(1));
		assertNull(home.getSupportFragmentManager().findFragmentByTag("tag"));
	}

	// --- protocol rules ---------------------------------------------------------------------------

	@Test
	public void long_definitions_are_split_under_the_size_limit_and_each_message_waits_for_its_ack() {
		Home home = started();
		// No automatic ACKs, so the loop below releases each message with watch.say("ACK").
		watch.answering = false;
		int ping = watch.received.size();
		Screen s = publish_row(home, "Unread/missed (new)");
		// The first message after the ping goes out; "RFH" from the watch lets the second follow.
		until(() -> watch.received.size() == ping + 1);
		watch.say("RFH");
		until(() -> watch.received.size() == ping + 2);
		// One ACK per message until the watch holds the screen; before each ACK, idling must send
		// nothing.
		while (watch.hash != s.hashCode()) {
			int before = watch.received.size();
			idle(Duration.ZERO);
			assertEquals(before, watch.received.size()); // nothing more before the ack
			watch.say("ACK");
			until(() -> watch.received.size() == before + 1);
		}
		// Acknowledges the last message so the queue is empty.
		watch.say("ACK");
		idle(Duration.ZERO);

		List<PebbleDictionary> sent = watch.received.subList(ping + 1, watch.received.size());
		int def_messages = 0;
		for (PebbleDictionary d : sent) {
			// Size is 1 plus, per tuple, 7 plus its length: tuples of 40 and 50 bytes give 1 + 47
			// + 57 = 105, under 124.
			int size = 1;
			for (PebbleTuple t : d)
				size += 7 + t.length;
			assertTrue("message of " + size + " bytes", size <= 124);
			if (d.contains(100))
				def_messages++;
			if (d.contains(51))
				assertEquals(1, d.size()); // an image chunk travels alone
		}
		// More than one definition message proves splitting; the equal ordered lists show splits
		// fall between whole definitions.
		assertTrue(def_messages > 1);
		assertEquals(defs(s), watch_defs()); // split between whole definitions, none lost
	}

	@Test
	public void a_definition_too_large_for_any_message_is_left_out() {
		Home home = started();
		LayerText big = layer("Unread/missed (new)", "Time");   // after a definition already in the message
		// Long strings and many set fields make this layer's definition exceed what one message
		// can carry.
		big.time_format = "x".repeat(25);
		big.dynamic_size_format = "%S/60".repeat(5);
		big.dyn_top = true;
		big.vibrate = 1;
		big.vibrate_pat = "1-2-3-4-5-6-7";
		big.dyn_bottom = big.dyn_left = big.dyn_right = true;
		big.pos_x = big.pos_y = -10;
		big.height = 168;
		big.background_colour = big.text_colour;
		big.animate_duration_ms = 2900;
		big.set_time_zone("Pacific/Marquesas");
		int ping = watch.received.size();
		Screen s = publish_row(home, "Unread/missed (new)");
		until(() -> watch.hash == s.hashCode());
		for (PebbleDictionary d : watch.received.subList(ping, watch.received.size())) {
			int size = 1;
			for (PebbleTuple t : d)
				size += 7 + t.length;
			assertTrue("message of " + size + " bytes", size <= 124);
		}
		List<String> sent = defs(s);
		// remove() is true only if the big definition was expected; the watch must hold all the
		// others.
		assertTrue(sent.remove(big.getDefString(s)));
		assertEquals(sent, watch_defs());
	}

	@Test
	public void rsd_resends_the_message_in_flight() {
		Home home = started();
		watch.busy = 1;
		int ping = watch.received.size();
		Screen s = publish_row(home, "12 hour");
		until(() -> watch.hash == s.hashCode());
		// The message after the ping arrives twice with identical JSON and carries key 102.
		assertEquals(watch.received.get(ping).toJsonString(), watch.received.get(ping + 1).toJsonString());
		assertTrue(watch.received.get(ping).contains(102));
	}

	@Test
	public void nacks_drop_what_is_queued() {
		Home home = started();
		// The watch answers with a NACK, and what was queued behind the ping is dropped.
		watch.reject = true;
		int before = watch.received.size();
		publish_row(home, "12 hour");
		idle(Duration.ZERO);
		assertEquals("The Pebble rejected the message", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, watch.received.size()); // the ping alone
		// The watch never received definitions, so its hash stays 0.
		assertEquals(0, watch.hash);

		// the Pebble app cannot reach the watch: its NACK reaches the NackReceiver
		watch.connected = false;
		publish_row(home, "12 hour");
		idle(Duration.ZERO);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Communicate"))
			logged |= item.msg.equals("receiveNack: -1");
		assertTrue(logged);
	}

	// --- helpers ----------------------------------------------------------------------------------

	/** Home, once the start's ping has been answered. */
	private Home started() {
		Home home = start_home();
		// Waits for the start's ping, then idles so its answer is handled before the test acts.
		until(() -> watch.received.size() > 0);
		idle(Duration.ZERO);
		return home;
	}

	private static void idle(Duration d) {
		// idleFor advances the main looper's clock and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Android creates the service the app started. */
	private void service() {
		// The app only asks Android to start the service; building it here creates it so its
		// passes run on the looper.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PebbleService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(PebbleService.class, started).create();
	}

	private void battery(int level) {
		// Sticky, so a receiver registered later still gets the level; scale 100 makes the level a
		// percentage.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	private static View row(Home home, Screen s) {
		ListView list = find_list(home.getWindow().getDecorView());
		// getView with no view to reuse builds a fresh row for the screen's index in Data.screens,
		// wired to the adapter's listeners.
		return list.getAdapter().getView(Data.screens.indexOf(s), null, list);
	}

	private static Screen publish_row(Home home, String name) {
		Screen s = screen(name);
		row(home, s).findViewById(R.id.publish).performClick();
		return s;
	}

	/** Opens the screen in the editor, changes its description and saves it on leaving. */
	private static void save_edited(Home home, String name) {
		row(home, screen(name)).performClick();
		until(() -> home.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof EditFrag);
		((EditText) home.findViewById(R.id.description)).setText("Changed");
		// Leaving the edited screen brings the save dialog under "tag"; its positive button saves.
		home.onBackPressed();
		idle(Duration.ZERO);
		DialogFragment save = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("tag");
		((AlertDialog) save.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static List<String> defs(Screen s) {
		List<String> defs = new ArrayList<String>();
		// Inactive text layers are skipped, matching what the watch is expected to hold, in s.defs
		// order.
		for (Layer l : s.defs)
			if (!(l instanceof LayerText) || ((LayerText) l).active)
				defs.add(l.getDefString(s));
		return defs;
	}

	private List<String> watch_defs() {
		List<String> defs = new ArrayList<String>();
		// Empty parts, such as after a trailing ";", are dropped.
		for (String d : watch.defs.split(";"))
			if (!d.isEmpty())
				defs.add(d);
		return defs;
	}

	private static DialogFragment install_dialog(Home home) {
		until(() -> home.getSupportFragmentManager().findFragmentByTag("tag") instanceof DialogPublishWatchface);
		return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("tag");
	}

	/** WatchApp nags at most every ten minutes (on Robolectric's clock): as if they had passed. */
	private static void nag_clock_rewound() throws Exception {
		Time now = new Time();
		now.setToNow();
		Field f = WatchApp.class.getDeclaredField("bugged_about_watchapp_secs");
		f.setAccessible(true);
		// Puts the last nag 601 seconds back, one more than the ten minutes of 600 seconds, so the
		// next check may nag.
		f.setLong(Data.watchapp, now.toMillis(true) / 1000 - 601);
	}
}
