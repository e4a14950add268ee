/*
 * Drives the app's plug-in protocol against a fake plug-in app that is installed through
 * Robolectric's package manager and is also registered as a receiver at run time. FakePlugin
 * records every intent it gets in a shared static list and answers only for the now-playing
 * package, with definitions and then values or an image path. The tests read that list through
 * got(), and they move time through the main looper with broadcast(), later() and pick(). @Before
 * fixes the clock and writes the album art before a test starts the home activity. @After empties
 * PluginManager's static maps and resets the fake's state, so that no plug-in carries over into
 * the next test.
 */
package com.cynelin.pebblecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.plugin.Plugin;
import com.cynelin.pebblecanvas.plugin.PluginManager;
import com.cynelin.pebblecanvas.ui.PebbleSimBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Third-party plug-ins: another app installed through Robolectric's package manager, whose receiver
 * answers Canvas's broadcasts as a now-playing plug-in would (text 1: %A artist, %T title; image 2:
 * album art as a file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // plug-in images are decoded and drawn
public class PluginTest extends AppTest {
	/**
	 * Prefix of every action and of the package of the shared constants used in both directions.
	 */
	static final String P = "com.cynelin.pebblecanvas.plugin.";
	static final String NP = "com.cynelin.canvasnowplayingplugin";
	static final String NP_SCREEN = "Now Playing (plugin) v2";

	/** The plug-in app's receiver; one instance serves every installed plug-in package. */
	public static class FakePlugin extends BroadcastReceiver {
		/**
		 * Static, so every receiver instance the framework creates for a delivery adds to the same
		 * list; tests clear it just before the part they check.
		 */
		static List<Intent> got = new ArrayList<Intent>();
		static String artist = "Nina Simone";
		static File art;

		@Override
		public void onReceive(Context c, Intent in) {
			got.add(in);
			// Other installed packages, such as com.example.stocks, are recorded here but never
			// answer.
			if (!in.getComponent().getPackageName().equals(NP))
				return;
			if (in.getAction().equals(P + "REQUEST_DEFINITIONS")) {
				// Two definitions: type 1 is text with two masks and "%A" as its default format,
				// and type 2 is an image with no masks.
				c.sendBroadcast(def(1).putExtra("FORMAT_MASKS", list("%A", "%T"))
						.putExtra("FORMAT_DESCS", list("Artist", "Title")).putExtra("FORMAT_DEFAULT", "%A"));
				c.sendBroadcast(def(2));
			} else if (in.getAction().equals(P + "REQUEST_UPDATE")) {
				// The reply carries the requested ID, so the app can match it to the plug-in it
				// asked.
				Intent up = new Intent(P + "UPDATE").putExtra("PACKAGE", NP).putExtra("ID", in.getIntExtra("ID", 0));
				if (in.getIntExtra("ID", 0) == 1) {
					ArrayList<String> vals = new ArrayList<String>();
					// Each requested mask gets a value: any mask starting with "%A" (also
					// "%A#spotify#") gets the artist, and any other mask gets the title. The masks
					// are echoed so that values pair with them by index.
					for (String m : in.getStringArrayListExtra("FORMAT_MASK"))
						vals.add(m.startsWith("%A") ? artist : "Sinnerman");
					up.putExtra("FORMAT_MASK", in.getStringArrayListExtra("FORMAT_MASK")).putExtra("MASK_VALUES", vals);
				} else if (in.getIntExtra("ID", 0) == 2) {
					// The image goes out as a file path, not as pixels.
					up.putExtra("IMAGE", art.getPath());
				} else {
					return;
				}
				c.sendBroadcast(up);
			}
		}
	}

	/**
	 * The type doubles as the ID, so the plug-ins are known as NP + ",1" (text) and NP + ",2"
	 * (image), which is how the tests look them up.
	 */
	static Intent def(int type) {
		return new Intent(P + "DEFINITION").putExtra("TYPE", type).putExtra("PACKAGE", NP).putExtra("ID", type)
				.putExtra("NAME", type == 1 ? "Now playing" : "Album art");
	}

	static ArrayList<String> list(String... s) {
		return new ArrayList<String>(Arrays.asList(s));
	}

	@Before
	public void plugin_app() throws Exception {
		// Robolectric's wall clock starts near 1970, inside the 4 s throttle of the first request
		SystemClock.setCurrentTimeMillis(1400000000000L);
		IntentFilter f = new IntentFilter(P + "REQUEST_DEFINITIONS");
		f.addAction(P + "REQUEST_UPDATE");
		// install() gives the manifest receiver only a REQUEST_DEFINITIONS filter, so update
		// requests reach the fake through this registration.
		App.appContext.registerReceiver(new FakePlugin(), f);
		// album art: left half black, right half white, twice the watch's width
		Bitmap b = Bitmap.createBitmap(288, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		// The boundary at x 144 of 288 becomes x 50 when the art is scaled to 100 wide, so x 20
		// reads black and x 80 reads white.
		new Canvas(b).drawRect(0, 0, 144, 200, black);
		FakePlugin.art = new File(App.appContext.getCacheDir(), "art.png");
		try (FileOutputStream out = new FileOutputStream(FakePlugin.art)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@After
	public void forget_plugins() throws Exception {
		for (String name : new String[] { "plugins", "possible_plugins" }) {
			// These maps are static and outlive a test; without clearing them, the next start
			// would find the plug-ins already known and would not ask for definitions.
			Field f = PluginManager.class.getDeclaredField(name);
			f.setAccessible(true);
			((HashMap<?, ?>) f.get(null)).clear();
		}
		FakePlugin.got.clear();
		FakePlugin.artist = "Nina Simone";
	}

	/** Installs a plug-in app whose receiver takes REQUEST_DEFINITIONS. */
	static void install(String pkg, int uid) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// The uid is what package_added() later names in EXTRA_UID.
		pi.applicationInfo.uid = uid;
		ActivityInfo r = new ActivityInfo();
		r.packageName = pkg;
		r.name = FakePlugin.class.getName();
		r.applicationInfo = pi.applicationInfo;
		shadowOf(App.appContext.getPackageManager()).installPackage(pi);
		shadowOf(App.appContext.getPackageManager()).addOrUpdateReceiver(r);
		// Discovery finds the app through this filter; the class name makes deliveries create a
		// FakePlugin.
		shadowOf(App.appContext.getPackageManager()).addIntentFilterForReceiver(new ComponentName(pkg, r.name),
				new IntentFilter(P + "REQUEST_DEFINITIONS"));
	}

	static void broadcast(Intent in) {
		App.appContext.sendBroadcast(in);
		// Idling runs the queued receivers and posted tasks, so the replies have been handled by
		// the time of the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(int millis) {
		// Unlike idle(), this moves the clock forward, which the delayed, throttled requests need.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** What the plug-in got of an action: the package and, for updates, the ID and masks or image params. */
	static List<String> got(String action) {
		List<String> r = new ArrayList<String>();
		for (Intent in : FakePlugin.got)
			if (in.getAction().equals(P + action))
				r.add(in.getComponent().getPackageName() + (action.equals("REQUEST_UPDATE") ? " " + in.getIntExtra("ID", 0)
						+ (in.hasExtra("FORMAT_MASK") ? " " + new TreeSet<String>(in.getStringArrayListExtra("FORMAT_MASK"))
								: " " + in.getStringExtra("IMAGE_PARAMS")) : ""));
		return r;
	}

	/** The text the layer shows in the on-phone simulator. */
	static String shown(LayerText lt) {
		// The layer's content number selects the content type that renders its text.
		return Data.content_types.get(lt.content).getContentString(lt);
	}

	/** How often values went out towards the watch. */
	static int sends() {
		int n = 0;
		for (ShadowLog.LogItem li : ShadowLog.getLogsForTag("Communicate"))
			if (li.msg.startsWith("send_message: send_defs = false"))
				n++;
		return n;
	}

	static Intent without(Intent in, String extra) {
		// The copy leaves the shared base intent intact for the other variants.
		Intent r = new Intent(in);
		r.removeExtra(extra);
		return r;
	}

	/**
	 * The system's broadcast, without its "package:" data: Robolectric registers manifest receivers
	 * without the data schemes of their filters.
	 */
	static Intent package_added(int uid) {
		return new Intent(Intent.ACTION_PACKAGE_ADDED).putExtra(Intent.EXTRA_UID, uid);
	}

	@Test
	public void a_plugin_installed_before_the_start_fills_the_now_playing_screen_and_its_values_go_to_the_watch() {
		install(NP, 10077);
		start_home();
		LayerText art = layer(NP_SCREEN, "Art");
		// Waits for both replies, the text values and the decoded image.
		until(() -> shown(layer(NP_SCREEN, "Artist")).equals("Nina Simone") && art.image.get_bitmap() != null);

		assertEquals(list(NP), got("REQUEST_DEFINITIONS"));
		// One request per plug-in. The text request carries the masks of both the Artist and Title
		// layers at once.
		assertEquals(list(NP + " 1 [%A, %T]", NP + " 2 null"), got("REQUEST_UPDATE"));
		assertEquals("Sinnerman", shown(layer(NP_SCREEN, "Title")));
		// the art, scaled into the 100x100 layer in black and white
		Bitmap b = art.image.get_bitmap();
		assertEquals(100, b.getWidth());
		// The alpha bits are forced on so that only the colour is compared.
		assertEquals(Color.BLACK, b.getPixel(20, 50) | 0xff000000);
		assertEquals(Color.WHITE, b.getPixel(80, 50) | 0xff000000);
		assertEquals(2, sends());

		// partly off the screen's left edge, the simulator shows the part of the art that is on it
		art.pos_x = -44;
		art.animate = 0;
		PebbleSim sim = new PebbleSim(App.appContext);
		PebbleSimBridge bridge = new PebbleSimBridge();
		bridge.set_sim_callbacks(null, sim);
		bridge.set_screen(screen(NP_SCREEN));
		// The view is twice the watch's 144x168, and translate_x/translate_y map watch coordinates
		// to view pixels.
		sim.layout(0, 0, 288, 336);
		Bitmap shot = Bitmap.createBitmap(288, 336, Bitmap.Config.ARGB_8888);
		sim.draw(new Canvas(shot));
		// Watch x 20 is art x 64, which is white; watch x 2 is art x 46, which is black.
		assertEquals(Color.WHITE, shot.getPixel((int) sim.translate_x(20), (int) sim.translate_y(162)) | 0xff000000);
		assertEquals(Color.BLACK, shot.getPixel((int) sim.translate_x(2), (int) sim.translate_y(162)) | 0xff000000);

		// each later data load (a screen file opened) asks again, without asking for definitions
		later(5000);
		FakePlugin.got.clear();
		App.data_init_callback();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> asked = got("REQUEST_UPDATE");
		// Sorted, since the order of the requests to the two plug-ins is not fixed.
		Collections.sort(asked);
		assertEquals(list(NP + " 1 [%A, %T]", NP + " 2 null"), asked);
		assertTrue(got("REQUEST_DEFINITIONS").isEmpty());
	}

	@Test
	public void a_plugin_installed_while_running_is_asked_for_the_masks_and_image_params_the_screens_use() {
		start_home();
		// Nothing is installed yet, so nothing is asked at start.
		assertTrue(got("REQUEST_DEFINITIONS").isEmpty());
		// The text params end up inside the mask, as "%A#spotify#"; the image params are sent as
		// IMAGE_PARAMS "large".
		layer(NP_SCREEN, "Artist").plugin_params = "spotify";
		LayerText art = layer(NP_SCREEN, "Art");
		art.plugin_params = "large";
		art.image.h = art.image.w = 0;                     // no size set yet: the art's own is taken

		install(NP, 10077);
		broadcast(package_added(10077));
		until(() -> shown(layer(NP_SCREEN, "Artist")).equals("Nina Simone") && art.image.get_bitmap() != null);
		assertEquals(list(NP + " 1 [%A#spotify#, %T]", NP + " 2 large"), got("REQUEST_UPDATE"));
		// The 288x200 art scaled to 144 wide gives 200 × 144 / 288 = 100 high.
		assertEquals(144, art.image.w, 0);                 // the art, scaled to the watch's width
		assertEquals(100, art.image.h, 0);

		// another plug-in app: only it is asked; a known one again only when it is the one replaced
		install("com.example.stocks", 10078);
		broadcast(package_added(10078));
		assertEquals(list(NP, "com.example.stocks"), got("REQUEST_DEFINITIONS"));
		// Adding uid 10077 again names NP, so NP is asked for definitions once more.
		broadcast(package_added(10077));
		assertEquals(list(NP, "com.example.stocks", NP), got("REQUEST_DEFINITIONS"));
	}

	@Test
	public void notify_update_asks_again_for_the_active_screen_only() {
		install(NP, 10077);
		start_home();
		until(() -> shown(layer(NP_SCREEN, "Artist")).equals("Nina Simone"));
		Intent notify = new Intent(P + "NOTIFY_UPDATE").putExtra("PACKAGE", NP).putExtra("ID", 1);

		// No layer of this screen uses the plug-in, so the notify that follows must not cause a
		// request.
		Data.set_active_screen(screen("12 hour"));
		later(5000);
		FakePlugin.got.clear();
		broadcast(notify);
		assertTrue(got("REQUEST_UPDATE").isEmpty());

		Data.set_active_screen(screen(NP_SCREEN));
		FakePlugin.artist = "Miles Davis";
		broadcast(notify);
		assertEquals(list(NP + " 1 [%A, %T]"), got("REQUEST_UPDATE"));
		assertEquals("Miles Davis", shown(layer(NP_SCREEN, "Artist")));
	}

	@Test
	public void show_screen_makes_the_named_screen_active_and_starts_it_on_the_watch() {
		start_home();
		Screen before = Data.get_active_screen();
		// Names that match no screen, including the empty one, leave the active screen as it was.
		for (String name : new String[] { "<NONE>", "", "No such screen" })
			broadcast(new Intent(P + "SHOW_SCREEN").putExtra("SCREEN_NAME", name));
		assertSame(before, Data.get_active_screen());

		broadcast(new Intent(P + "SHOW_SCREEN").putExtra("SCREEN_NAME", NP_SCREEN));
		assertSame(screen(NP_SCREEN), Data.get_active_screen());
		boolean started = false;
		// The start of the watch app is seen as a broadcast with the START action.
		for (Intent in : shadowOf((android.app.Application) App.appContext).getBroadcastIntents())
			started |= "com.getpebble.action.app.START".equals(in.getAction());
		assertTrue(started);
	}

	@Test
	public void a_plugin_chosen_in_the_editor_is_asked_at_once_for_the_layer() {
		install(NP, 10077);
		Home home = start_home();
		until(() -> shown(layer(NP_SCREEN, "Artist")).equals("Nina Simone"));
		// Opens the editor for the first listed screen, then selects the layer in row 1.
		find_list(home.getWindow().getDecorView()).getChildAt(0).performClick();
		until(() -> home.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof EditFrag);
		View ed = home.getSupportFragmentManager().findFragmentById(R.id.frag).getView();
		ListView layers = (ListView) ed.findViewById(R.id.list);
		layers.getAdapter().getView(1, null, layers).performClick();
		LayerText lt = (LayerText) EditFrag.screen_working.defs.get(1);
		// Clears the throttle window so that the choice below is sent at once.
		later(5000);
		FakePlugin.got.clear();
		FakePlugin.artist = "Miles Davis";

		pick(ed, R.id.content_type, 3);
		pick(ed, R.id.content_dynamic, 5);                  // dynamic: plug-in, the first text plug-in
		// Only "%A" is requested, because a new layer takes the plug-in's default format.
		assertEquals(list(NP + " 1 [%A]"), got("REQUEST_UPDATE"));
		assertEquals("Miles Davis", shown(lt));
		// Waits again, so the image request is not merged into a throttled one; got() keeps the
		// earlier entry.
		later(5000);
		pick(ed, R.id.content_type, 4);
		pick(ed, R.id.image_type, 3);                       // image: plug-in, the first image plug-in
		assertEquals(list(NP + " 1 [%A]", NP + " 2 null"), got("REQUEST_UPDATE"));
	}

	static void pick(View editor, int id, int position) {
		((Spinner) editor.findViewById(R.id.viewpager).findViewById(id)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void definitions_lacking_a_required_extra_or_from_an_unknown_package_are_refused() {
		install(NP, 10077);
		start_home();
		// Two plug-ins: NP's text and image definitions.
		until(() -> PluginManager.get_plugins().size() == 2);
		Intent text = def(1).putExtra("ID", 7).putExtra("FORMAT_MASKS", list("%A")).putExtra("FORMAT_DESCS", list("Artist"));
		// Each variant either lacks one extra, has an unknown TYPE 3, or names a package that is
		// not installed; none of them may add a plug-in.
		Intent[] bad = { without(text, "TYPE"), new Intent(text).putExtra("TYPE", 3),
				without(text, "FORMAT_MASKS"), without(text, "FORMAT_DESCS"),
				without(text, "PACKAGE"), without(text, "ID"),
				without(text, "NAME"), new Intent(text).putExtra("PACKAGE", "com.example.unknown") };
		for (Intent in : bad)
			broadcast(in);
		assertEquals(2, PluginManager.get_plugins().size());

		// a good one: its examples show until the plug-in sends values, no default format is ""
		LayerText artist = layer(NP_SCREEN, "Artist");
		// The layer points at ID 7 before it is defined, so the arrival of the definition triggers
		// a request for it.
		artist.plugin_uid = NP + ",7";
		broadcast(text.putExtra("FORMAT_EXAMPLES", list("Example artist")));
		assertEquals(3, PluginManager.get_plugins().size());
		// The first two entries are the start-up requests for IDs 1 and 2; the third is the
		// request for ID 7.
		assertEquals(list(NP + " 7 [%A]"), got("REQUEST_UPDATE").subList(2, 3));
		assertEquals("Example artist", shown(artist));
		assertEquals("", PluginManager.get_plugin(NP + ",7").getDefaultFormatString(artist));
		// fewer descriptions than masks: taken all the same
		broadcast(new Intent(text).putExtra("ID", 8).putExtra("FORMAT_MASKS", list("%A", "%T")));
		assertEquals(4, PluginManager.get_plugins().size());
	}

	@Test
	public void requests_within_4_seconds_are_merged_into_one_sent_4_4_seconds_after_the_first() {
		install(NP, 10077);
		start_home();
		until(() -> shown(layer(NP_SCREEN, "Artist")).equals("Nina Simone"));
		Plugin text = PluginManager.get_plugin(NP + ",1");
		FakePlugin.got.clear();

		// Timeline: the first request is made at 1 s, and the second at 2 s is merged into it. At
		// 4.3 s after the first nothing has gone out, and at 4.4 s one request carries both masks.
		later(1000);
		text.request_update(new ArrayList<LayerText>(Arrays.asList(layer(NP_SCREEN, "Artist"))));
		later(1000);
		text.request_update(new ArrayList<LayerText>(Arrays.asList(layer(NP_SCREEN, "Title"))));
		later(3300);
		assertTrue(got("REQUEST_UPDATE").isEmpty());
		later(100);
		assertEquals(list(NP + " 1 [%A, %T]"), got("REQUEST_UPDATE"));

		// Once more than 4 s have passed since the last send, a request goes out without any
		// delay.
		later(4500);
		text.request_update(new ArrayList<LayerText>(Arrays.asList(layer(NP_SCREEN, "Artist"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list(NP + " 1 [%A, %T]", NP + " 1 [%A]"), got("REQUEST_UPDATE"));
	}

	@Test
	public void plugins_missing_from_the_phone_do_not_stop_the_update_of_the_installed_ones() {
		install(NP, 10077);
		start_home();
		until(() -> PluginManager.get_plugins().size() == 2);
		// layers naming plug-ins that are not installed, met before the installed ones
		LayerText hour = layer(NP_SCREEN, "Hour");
		// Content 3 with dynamic 5 and image mode 3 are the plug-in kinds, as in the editor test.
		hour.content = 3;
		hour.dynamic_content = 5;
		hour.plugin_uid = "com.example.music,1";
		hour.dynamic_format = "%M";
		LayerText minute = layer(NP_SCREEN, "Minute");
		minute.content = 4;
		minute.image.mode = 3;
		minute.plugin_uid = "com.example.pics,2";
		later(5000);
		FakePlugin.got.clear();

		// as the editor asks when it opens the screen
		PluginManager.update_plugin_if_required(null, screen(NP_SCREEN));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list(NP + " 1 [%A, %T]", NP + " 2 null"), got("REQUEST_UPDATE"));
	}

	@Test
	public void the_plugins_dialog_lists_installed_and_used_plugins_and_opens_the_market() {
		install(NP, 10077);
		Home home = start_home();
		until(() -> PluginManager.get_plugins().size() == 2);
		// A layer naming an app that is not installed makes it show in the list as used but not
		// installed.
		layer(NP_SCREEN, "Hour").plugin_uid = "com.example.music,1";

		home.onOptionsItemSelected(new RoboMenuItem(R.id.plugins));
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("tag");
		ListView list = (ListView) ((ViewGroup) dialog.getView()).getChildAt(0);
		assertEquals("Plugins", dialog.getDialog().getWindow().getAttributes().getTitle().toString());
		List<String> rows = new ArrayList<String>();
		int music = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			String pkg = ((TextView) row.findViewById(R.id.pkg)).getText().toString();
			// The descriptions are split and sorted, so the order in which the plug-ins were
			// listed does not matter.
			rows.add(pkg + " | " + new TreeSet<String>(Arrays.asList(((TextView) row.findViewById(R.id.desc)).getText()
					.toString().split(", "))) + " | " + ((TextView) row.findViewById(R.id.installed)).getText());
			if (pkg.equals("com.example.music"))
				music = i;
		}
		assertEquals(new TreeSet<String>(list(NP + " | [Album art, Now playing] | Installed",
				"com.example.music | [] | Not installed")), new TreeSet<String>(rows));

		// Clicking the row of an app that is not installed opens its market page.
		list.performItemClick(list.getAdapter().getView(music, null, list), music, music);
		Intent market = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.music", market.getDataString());
	}
}
