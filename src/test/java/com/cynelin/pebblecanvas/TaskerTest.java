/*
 * Robolectric tests of the Tasker plug-in: EditActivity turns typed fields into a setting bundle
 * and blurb, and a FIRE_SETTING broadcast with such a bundle stores the named item, updates layers
 * showing it, and switches screen or sends values. Helpers open the edit screen, fill it in and
 * read its result, build bundles by hand, and read items both from the Tasker dynamic type in
 * memory and from the database. The database is written after the in-memory change, so tests poll
 * it with until() rather than asserting at once. The fire test needs the home screen started,
 * because it reads layers, the active screen and the send count.
 */
package com.cynelin.pebblecanvas;

import static com.cynelin.pebblecanvas.PluginTest.broadcast;
import static com.cynelin.pebblecanvas.PluginTest.screen;
import static com.cynelin.pebblecanvas.PluginTest.sends;
import static com.cynelin.pebblecanvas.PluginTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.Tasker;
import com.cynelin.pebblecanvas.util.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The Tasker/Locale plug-in: EditActivity makes the setting, TaskerReceiver fires it. */
@RunWith(RobolectricTestRunner.class)
public class TaskerTest extends AppTest {
	/**
	 * Prefix of the three extra keys in a setting bundle; bundle() and the assertions append
	 * STRING_NAME, STRING_VALUE or STRING_SCREEN to it.
	 */
	static final String X = "com.cynelin.pebblecanvas.extra.";
	static final String FIRE = com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING;
	static final String BUNDLE = com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE;

	/** Tasker opens the edit screen (with the bundle of the action when it is edited again). */
	static EditActivity edit(Bundle before) {
		Intent in = new Intent(com.twofortyfouram.locale.api.Intent.ACTION_EDIT_SETTING);
		if (before != null)
			in.putExtra(BUNDLE, before);
		// setup() takes the activity through create, start and resume, so its views exist before
		// ok() fills them.
		return Robolectric.buildActivity(EditActivity.class, in).setup().get();
	}

	/** Fills in the edit screen and taps OK; gives the result Intent, or null when none is set. */
	static Intent ok(EditActivity edit, String name, String value, String screen_name) {
		((EditText) edit.findViewById(R.id.name)).setText(name);
		((EditText) edit.findViewById(R.id.value)).setText(value);
		Spinner screens = (Spinner) edit.findViewById(R.id.screen);
		// Selects the item whose text equals screen_name; with no match the spinner keeps the
		// selection it had.
		for (int i = 0; i < screens.getCount(); i++)
			if (screens.getItemAtPosition(i).equals(screen_name))
				screens.setSelection(i);
		edit.findViewById(R.id.ok).performClick();
		// OK finishes the activity whether or not it sets a result, as with a name of only
		// apostrophes in the last test.
		assertTrue(edit.isFinishing());
		// Only RESULT_OK yields the Intent; a refused edit gives null, so callers can assert on it
		// directly.
		return shadowOf(edit).getResultCode() == Activity.RESULT_OK ? shadowOf(edit).getResultIntent() : null;
	}

	/**
	 * Builds a bundle with the same keys EditActivity returns, so fires can carry names, values or
	 * screens the edit screen would not produce, such as an empty name or an unknown screen.
	 */
	static Bundle bundle(String name, String value, String screen_name) {
		Bundle b = new Bundle();
		b.putString(X + "STRING_NAME", name);
		b.putString(X + "STRING_VALUE", value);
		b.putString(X + "STRING_SCREEN", screen_name);
		return b;
	}

	static Tasker tasker() {
		return (Tasker) Data.dynamic_types.get(6);
	}

	static String item(String name) {
		// Linear scan of the in-memory items by exact name; null when none matches.
		for (Tasker.TaskerItem ti : tasker().get_tasker_items())
			if (ti.name.equals(name))
				return ti.value;
		return null;
	}

	static HashMap<String, Tasker.TaskerItem> saved() {
		// Reads the stored items, so a test can check what survives outside memory.
		return Database.loadTaskerItems();
	}

	@Test
	public void edit_setting_returns_the_bundle_and_blurb_and_stores_the_item() {
		// The edit screen needs the app data loaded before it opens, since its spinner offers
		// screen names such as "Inversion".
		until(() -> App.is_data_inited);
		Intent r = ok(edit(null), "song's", "%SONG", "Inversion");

		Bundle b = r.getBundleExtra(BUNDLE);
		// The apostrophe is stripped from the name, so "song's" comes back as "songs" in the
		// bundle, the blurb and the stored item.
		assertEquals("songs", b.getString(X + "STRING_NAME"));
		assertEquals("%SONG", b.getString(X + "STRING_VALUE"));
		assertEquals("Inversion", b.getString(X + "STRING_SCREEN"));
		// Tasker expands variables only in the keys listed here; listing STRING_VALUE is why
		// "%SONG" can arrive as the song's text when the setting fires.
		assertEquals(X + "STRING_VALUE", b.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
		assertEquals(App.appContext.getString(R.string.app_name) + ": Tasker item 'songs'",
				r.getStringExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB));
		assertEquals("%SONG", item("songs"));
		until(() -> saved().containsKey("songs"));
	}

	@Test
	public void fire_setting_stores_the_item_shows_it_in_its_layers_and_switches_screen_or_sends_the_values() {
		start_home();
		LayerText lt = null;
		// The first text layer of "12 hour" is made to show the Tasker item; the other fields tie
		// it to the name "song".
		for (Layer l : screen("12 hour").defs)
			if (lt == null && l instanceof LayerText)
				lt = (LayerText) l;
		lt.content = 3;
		lt.dynamic_content = 6;
		// %V takes the item's value, so "Sinnerman" shows as "Song: Sinnerman".
		lt.dynamic_format = "Song: %V";
		lt.tasker_name = "song";
		// the setting as Tasker saved it from the edit screen, its variable expanded
		Bundle b = ok(edit(null), "song", "%SONG", "Inversion").getBundleExtra(BUNDLE);
		// Replaces "%SONG" with text, as Tasker would expand it before firing.
		b.putString(X + "STRING_VALUE", "Sinnerman");

		broadcast(new Intent(FIRE).putExtra(BUNDLE, b));
		assertEquals("Sinnerman", item("song"));
		assertEquals("Song: Sinnerman", shown(lt));
		// A named screen becomes the active screen on fire.
		assertSame(screen("Inversion"), Data.get_active_screen());
		until(() -> "Sinnerman".equals(saved().get("song").value));

		// With "<NONE>" as screen the active screen stays "Inversion" and exactly one send carries
		// the new value: the count goes from sent to sent + 1.
		int sent = sends();
		b.putString(X + "STRING_VALUE", "Feeling Good");
		b.putString(X + "STRING_SCREEN", "<NONE>");
		broadcast(new Intent(FIRE).putExtra(BUNDLE, b));
		assertEquals("Song: Feeling Good", shown(lt));
		assertSame(screen("Inversion"), Data.get_active_screen());
		assertEquals(sent + 1, sends());
	}

	@Test
	public void bundle_rules_quotes_a_lone_space_empty_names_and_unknown_screens() {
		start_home();
		Screen active = Data.get_active_screen();
		// Apostrophes are stripped from values too, so "it's 'fine'" is stored as "its fine"; an
		// unknown screen name leaves the active screen as it was.
		broadcast(new Intent(FIRE).putExtra(BUNDLE, bundle("mood", "it's 'fine'", "No such screen")));
		assertEquals("its fine", item("mood"));
		assertSame(active, Data.get_active_screen());
		// A value of one space is stored as empty, and a null screen changes nothing.
		broadcast(new Intent(FIRE).putExtra(BUNDLE, bundle("mood", " ", null)));
		assertEquals("", item("mood"));
		int items = tasker().get_tasker_items().size();
		// An empty name and a fire Intent without any bundle both add no item and leave the active
		// screen.
		broadcast(new Intent(FIRE).putExtra(BUNDLE, bundle("", "x", "Inversion")));
		broadcast(new Intent(FIRE));
		assertEquals(items, tasker().get_tasker_items().size());
		assertSame(active, Data.get_active_screen());

		// editing again shows the saved setting; a name of only apostrophes, or cancel, gives no result
		EditActivity again = edit(bundle("mood", "calm", "Inversion"));
		// A bundle handed to the edit screen fills its name, value and screen spinner.
		assertEquals("mood", ((EditText) again.findViewById(R.id.name)).getText().toString());
		assertEquals("calm", ((EditText) again.findViewById(R.id.value)).getText().toString());
		assertEquals("Inversion", ((Spinner) again.findViewById(R.id.screen)).getSelectedItem());
		// "''" is empty once stripped, so OK finishes without a result.
		assertNull(ok(again, "''", "calm", "<NONE>"));
		EditActivity cancelled = edit(null);
		((EditText) cancelled.findViewById(R.id.name)).setText("other");
		// Cancel finishes with RESULT_CANCELED and neither adds "other" in memory nor stores it.
		cancelled.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertEquals(items, tasker().get_tasker_items().size());
		assertFalse(saved().containsKey("other"));
	}
}
