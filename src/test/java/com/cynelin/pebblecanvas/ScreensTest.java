/*
 * Drives the "My screens" list of a running Home under Robolectric and checks each job against
 * both the list in memory and what a later start reads back. Tests start Home through AppTest's
 * start_home or through start and open here. They act by menu items, row buttons, popup entries
 * and VIEW intents, then wait with until or settle before asserting. restart ends the session,
 * reloads the screens from the database and opens a fresh Home, so saving is checked by comparing
 * names before and after. Counts rest on the ten screens listed at start: one more after an add,
 * copy or import, one fewer after a delete.
 */
package com.cynelin.pebblecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.LayerBackground;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.util.Background;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import pebble.PebbleWatch;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the "My screens" page: new, copy, delete, rotation, share, back up and import. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

	// ---- new, copy, delete, rotation

	@Test
	public void menu_add_lists_a_new_black_screen_with_one_text_layer_and_a_toast() {
		Home home = start_home();
		shadowOf(home).clickMenuItem(R.id.add);
		// The ten screens listed at start become eleven, and the new one is appended, hence index
		// 10.
		until(() -> screens_listed(home).size() == 11);

		Screen s = screens_listed(home).get(10);
		assertEquals("New screen", s.getName());
		assertEquals(2, s.defs.size());
		assertTrue(s.defs.get(0) instanceof LayerBackground);
		// Opaque black in ARGB: alpha FF with zero red, green and blue.
		assertEquals(0xFF000000, s.defs.get(0).background_colour);
		assertEquals("New layer", s.defs.get(1).name);
		assertTrue(s.defs.get(1) instanceof LayerText);
		assertTrue(ShadowToast.showedToast("New screen added"));

		// edited and published twice before the first write has given it an id: still one row
		row(home, 10).performClick();
		until(() -> home.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof EditFrag);
		EditText name = (EditText) home.getSupportFragmentManager().findFragmentById(R.id.frag).getView()
				.findViewById(R.id.viewpager).findViewById(R.id.name);
		name.setText("First");
		shadowOf(home).clickMenuItem(R.id.publish);
		name.setText("Second");
		shadowOf(home).clickMenuItem(R.id.publish);
		// Eleven names after the restart means the two publishes wrote one row, not two, and the
		// later name won.
		List<String> later = names(restart());
		assertEquals(11, later.size());
		assertTrue(later.contains("Second"));
	}

	@Test
	public void popup_copy_lists_a_copy_of_the_screen() {
		Home home = start_home();
		Screen first = screens_listed(home).get(0);
		// Chooses the copy entry from row 0's edit popup, and the copy is appended at the end.
		popup(home, 0, R.id.edit, R.string.copy_screen);
		until(() -> screens_listed(home).size() == 11);

		Screen copy = screens_listed(home).get(10);
		// A separate object with identical JSON, not the same reference listed twice.
		assertTrue(copy != first);
		assertEquals(first.getName(), copy.getName());
		assertEquals(first.to_json(), copy.to_json());
		// The copy's id is -1, not the source's.
		assertEquals(-1L, copy.id);
	}

	@Test
	public void popup_delete_asks_first_then_removes_the_active_screen_for_good_and_clears_the_mark() {
		Home home = start_home();
		Screen first = screens_listed(home).get(0);
		// commit writes synchronously, so the value is in place before restart reads it.
		PreferenceManager.getDefaultSharedPreferences(home).edit()
				.putString("current_screen", String.valueOf(first.id)).commit();
		// The restart makes the app read current_screen, which marks the first screen active.
		home = restart();
		assertEquals(first.id, Data.get_active_screen().id);
		assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.active).getVisibility());

		popup(home, 0, R.id.edit, R.string.delete_screen);
		// The negative button cancels, so all ten stay.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(10, screens_listed(home).size());

		popup(home, 0, R.id.edit, R.string.delete_screen);
		// Confirming removes it: nine remain and no screen is active.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(9, screens_listed(home).size());
		assertNull(Data.get_active_screen());
		assertTrue(ShadowToast.showedToast("Screen deleted"));
		// Every visible row's active mark is hidden, not only the deleted row's.
		for (int i = 0; i < list(home).getChildCount(); i++)
			assertEquals(View.INVISIBLE, list(home).getChildAt(i).findViewById(R.id.active).getVisibility());
		List<String> later = names(restart());
		assertEquals(9, later.size());
		assertFalse(later.contains(first.getName()));
	}

	@Test
	public void row_check_box_leaves_a_screen_out_of_the_rotation_across_starts() {
		Home home = start_home();
		Screen first = screens_listed(home).get(0);
		Screen second = screens_listed(home).get(1);
		// Row 0 is tapped once and row 1 twice. Two taps toggle back, so only row 0 ends up
		// excluded.
		row(home, 0).findViewById(R.id.use).performClick();
		row(home, 1).findViewById(R.id.use).performClick();
		row(home, 1).findViewById(R.id.use).performClick();

		assertFalse(first.use);
		assertTrue(second.use);
		// With one screen excluded, the screens_exclude preference holds just that screen's id.
		assertEquals(String.valueOf(first.id), PreferenceManager.getDefaultSharedPreferences(home)
				.getString("screens_exclude", null));

		// The check box state and the use flag are both read back after a fresh start.
		home = restart();
		assertFalse(((CheckBox) row(home, 0).findViewById(R.id.use)).isChecked());
		assertTrue(((CheckBox) row(home, 1).findViewById(R.id.use)).isChecked());
		assertFalse(screens_listed(home).get(0).use);
		assertTrue(screens_listed(home).get(1).use);
	}

	// ---- share and back up

	@Test
	public void popup_share_hands_a_pcs_file_of_the_screen_to_a_chooser() throws Exception {
		Home home = start_home();
		// A name with a slash, as the built-in "Unread/missed (new)" has
		Screen shared = screens_listed(home).get(7);
		assertEquals("Unread/missed (new)", shared.getName());
		popup(home, 7, R.id.share, R.string.share_with_friends);
		// chooser asserts that the wrapped send has type text/pcs and returns it.
		Intent send = chooser(home, "text/pcs");

		// The stream extra is a Uri, and its path gives the file the app wrote.
		File f = new File(Uri.parse(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()).getPath());
		// In "Unread/missed (new)" the slash and the space become underscores and the parentheses
		// stay, giving id_Unread_missed_(new).pcs in the external files dir.
		assertEquals(new File(home.getExternalFilesDir(null), shared.id + "_Unread_missed_(new).pcs"), f);
		assertEquals(shared.to_json(), read(f));
		assertEquals("Watch screen", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void menu_backup_hands_a_pcsb_file_of_all_screens_to_a_chooser() throws Exception {
		Home home = start_home();
		shadowOf(home).clickMenuItem(R.id.backup);
		Intent send = chooser(home, "text/pcsb");

		File f = new File(Uri.parse(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()).getPath());
		assertEquals(home.getExternalFilesDir(null), f.getParentFile());
		// The name is canvas_backup_ followed by six dash-separated digit groups, of two, two,
		// four, two, two and two digits, then .pcsb.
		assertTrue(f.getName().matches("canvas_backup_\\d\\d-\\d\\d-\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.pcsb"));
		// The backup parses back into the ten screens in list order, each with identical JSON.
		List<Screen> saved = Screen.screens_list_from_json(read(f));
		assertEquals(10, saved.size());
		for (int i = 0; i < 10; i++)
			assertEquals(screens_listed(home).get(i).to_json(), saved.get(i).to_json());
	}

	// ---- import

	@Test
	public void view_intent_imports_a_pcs_file_and_a_pcsb_backup_from_a_content_uri() throws Exception {
		Home home = start_home();
		// A .pcs file in the cache dir, opened by file Uri in a fresh Home.
		File f = write(home, "mine.pcs", json(home, "Imported", 60));
		home = open(Uri.fromFile(f));
		// Copied to an effectively final local so the lambda can use it, since home is reassigned
		// below.
		Home h = home;
		until(() -> screens_listed(h).size() == 11);
		assertTrue(names(home).contains("Imported"));

		Uri backup = Uri.parse("content://com.example.files/backups/all.pcsb");
		// The backup text is the app's own backup of the eleven screens now listed, served by the
		// content resolver under a content Uri.
		shadowOf(home.getContentResolver()).registerInputStream(backup, new ByteArrayInputStream(
				read(Screen.save_backup_to_file(screens_listed(home))).getBytes("UTF-8")));
		home = open(backup);
		Home h2 = home;
		// Eleven imported on top of eleven makes 22, and the restart shows they were saved.
		until(() -> screens_listed(h2).size() == 22);
		List<String> names = names(restart());
		assertEquals(22, names.size());
		// Imported twice: once from the .pcs and once inside the backup.
		assertEquals(2, names.stream().filter(n -> n.equals("Imported")).count());
	}

	/**
	 * The extension picks the parser (.pcs one screen, .pcsb a list, others are ignored), and a screen
	 * newer than the installed version is refused; in a backup the import stops at it.
	 */
	@Test
	public void import_parses_by_extension_and_refuses_screens_newer_than_the_app() throws Exception {
		// One running Home receives every intent through deliver, so the list grows in place
		// without restarts.
		ActivityController<Home> running = start();
		Home home = running.get();
		// In these tests version 60 is accepted and 61 refused.
		String one = json(home, "One", 60);
		Uri content_pcs = Uri.parse("content://com.example.files/one.pcs");
		Uri content_other = Uri.parse("content://com.example.files/one.json");
		shadowOf(home.getContentResolver()).registerInputStream(content_pcs, new ByteArrayInputStream(one.getBytes("UTF-8")));
		shadowOf(home.getContentResolver()).registerInputStream(content_other, new ByteArrayInputStream(one.getBytes("UTF-8")));

		// None of these five is imported: a .txt and a .json extension, a .pcs over http, and a
		// content Uri and a file Uri with no extension. The list stays at ten.
		deliver(running, Uri.fromFile(write(home, "one.txt", one)));
		deliver(running, content_other);
		deliver(running, Uri.parse("http://example.com/one.pcs"));
		deliver(running, Uri.parse("content://com.example.files/document/42"));   // no extension
		deliver(running, Uri.fromFile(write(home, "one", one)));
		assertEquals(10, screens_listed(home).size());
		// A .pcs through a content Uri and one through a file both import, with no toast.
		deliver(running, content_pcs);
		deliver(running, Uri.fromFile(write(home, "two.pcs", json(home, "Two", 60))));
		assertEquals(12, screens_listed(home).size());
		assertEquals(0, ShadowToast.shownToastCount());

		// Version 61 is refused with a toast and nothing is added.
		deliver(running, Uri.fromFile(write(home, "new.pcs", json(home, "Newer", 61))));
		assertEquals(12, screens_listed(home).size());
		assertEquals("This screen needs a newer version of the app", ShadowToast.getTextOfLatestToast());

		// In this list B2 is version 61. B1 is added and B2 refused, and B3, though version 60, is
		// never reached, leaving 13 screens and a second toast.
		deliver(running, Uri.fromFile(write(home, "list.pcsb",
				"[" + json(home, "B1", 60) + "," + json(home, "B2", 61) + "," + json(home, "B3", 60) + "]")));
		assertEquals(2, ShadowToast.shownToastCount());
		List<String> names = names(home);
		assertEquals(13, names.size());
		assertTrue(names.containsAll(Arrays.asList("One", "Two", "B1")));
		assertFalse(names.contains("Newer") || names.contains("B2") || names.contains("B3"));
	}

	@Test
	public void import_reports_a_missing_or_invalid_file() throws Exception {
		ActivityController<Home> running = start();
		Home home = running.get();
		// A .pcs Uri for a file that was never written.
		deliver(running, Uri.fromFile(new File(home.getCacheDir(), "gone.pcs")));
		assertEquals("File not found", ShadowToast.getTextOfLatestToast());
		// a backup's list where one screen is expected, then text that is no JSON
		deliver(running, Uri.fromFile(write(home, "list.pcs", "[" + json(home, "B1", 60) + "]")));
		assertEquals("Invalid screen file", ShadowToast.getTextOfLatestToast());
		// Non-JSON text in a .pcsb fails too. That makes three toasts in all, one for each
		// failure, and the list is still ten.
		deliver(running, Uri.fromFile(write(home, "bad.pcsb", "not a screen")));
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Invalid screen file", ShadowToast.getTextOfLatestToast());
		assertEquals(10, screens_listed(home).size());
	}

	// ---- helpers

	/** Starts the app again, as a later start would: the data load of App.onCreate and a new Home. */
	private Home restart() {
		// settle runs first so that work left from this session finishes before reset_app.
		settle();
		try {
			// Checked exceptions of reset_app become AssertionError, so callers need not declare
			// them.
			reset_app();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Background.load_screens_from_db();
		return start_home();
	}

	/** A screen's JSON: the first listed screen, renamed and with the given format version. */
	private static String json(Home home, String name, int version) {
		// deep_copy leaves the listed screen untouched. Renaming the first layer changes the name
		// that getName reports, as the import tests read it back.
		Screen s = screens_listed(home).get(0).deep_copy();
		s.defs.get(0).name = name;
		s.canvas_version = version;
		return s.to_json();
	}

	/** A phone with the Pebble app and a connected watch, so the start's ping shows no status. */
	@Before
	public void watch() {
		// Runs before each test with C.MY_UUID as the watchapp's id.
		PebbleWatch.install(RuntimeEnvironment.getApplication(), C.MY_UUID);
	}

	private static ActivityController<Home> start() {
		// setup takes the activity through create, start and resume.
		ActivityController<Home> running = Robolectric.buildActivity(Home.class).setup();
		started.add(running);
		// Returns only once the app's data is loaded and the layout holding R.id.sim exists.
		until(() -> App.is_data_inited && running.get().findViewById(R.id.sim) != null);
		return running;
	}

	/** A VIEW intent to the running Home (singleTop): paused, handed the intent, resumed; then waits. */
	private void deliver(ActivityController<Home> running, Uri uri) {
		// Home is singleTop, so a new VIEW intent reaches it through newIntent, wrapped in the
		// pause and resume the system also performs.
		running.pause().newIntent(view(uri)).resume();
		settle();
	}

	private static Intent view(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/** Starts Home with a VIEW intent for the uri, as the system does when a file is opened. */
	private static Home open(Uri uri) {
		// Here the uri is in the launch intent, so the import runs during start rather than
		// through newIntent.
		ActivityController<Home> c = Robolectric.buildActivity(Home.class, view(uri)).setup();
		started.add(c);
		Home home = c.get();
		until(() -> App.is_data_inited && home.findViewById(R.id.sim) != null);
		return home;
	}

	private static List<String> names(Home home) {
		List<String> names = new ArrayList<String>();
		for (Screen s : screens_listed(home))
			names.add(s.getName());
		return names;
	}

	private static ListView list(Home home) {
		return find_list(home.getWindow().getDecorView());
	}

	/** The row view of a position, scrolled into view as a user would. */
	private static View row(Home home, int position) {
		ListView list = list(home);
		// Rows outside the visible range have no child view. Selecting scrolls to the row, and the
		// main looper is idled 100 ms for the layout pass.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Children are indexed from the first visible row: with rows 3 to 8 shown, position 5 is
		// child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row's button, then the popup entry with the given title. */
	private static void popup(Home home, int position, int button, int title) {
		row(home, position).findViewById(button).performClick();
		// The popup is the application's latest PopupWindow, and its entries sit in the popup
		// library's items list.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) window.getContentView()
				.findViewById(com.selraro.android.lib.newpopupmenu.R.id.items);
		ListAdapter adapter = items.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each entry's view is built from the adapter to read its title, so the match does not
			// depend on which rows the popup list has laid out.
			View item = adapter.getView(i, null, items);
			TextView t = (TextView) item.findViewById(com.selraro.android.lib.newpopupmenu.R.id.title);
			if (t.getText().toString().equals(home.getString(title))) {
				items.performItemClick(item, i, i);
				until(() -> true);
				return;
			}
		}
		throw new AssertionError("no popup entry " + home.getString(title));
	}

	/** Waits for the chooser the app starts and returns the ACTION_SEND it wraps. */
	private static Intent chooser(Home home, String type) {
		// A one-slot array lets the lambda store the started intent it polls for.
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
		// The app starts a chooser that wraps the send intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		return send;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static File write(Home home, String name, String text) throws Exception {
		// Files go to the cache dir, and the import tests hand them over as file Uris.
		File f = new File(home.getCacheDir(), name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}
}
