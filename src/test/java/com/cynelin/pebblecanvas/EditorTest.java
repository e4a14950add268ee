/*
 * Robolectric tests that drive the screen editor the way a user does. Each test opens the first
 * saved screen from Home's list, which places a working copy in EditFrag.screen_working, then
 * clicks, picks spinner items, types, holds buttons or touches the simulator. Each action is
 * checked in three places: the working copy's layers, the editor's controls, and the PebbleSim's
 * own layer list, which is read through reflection. The sim has no entry for the background, so
 * sim layer i is defs entry i + 1. Most helpers idle the main looper after acting, so posted UI
 * work has run before the asserts.
 */
package com.cynelin.pebblecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cynelin.pebblecanvas.data.Colours;
import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Image;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.service.Communicate;
import com.cynelin.pebblecanvas.ui.DialogCalendars;
import com.cynelin.pebblecanvas.ui.DialogConfirmSave;
import com.cynelin.pebblecanvas.ui.DialogGmailLabels;
import com.cynelin.pebblecanvas.ui.DialogWeather;
import com.cynelin.pebblecanvas.util.Database;
import com.cynelin.pebblecanvas.util.FormatMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * The screen editor as a user drives it: "My screens" → tap the first screen ("12 hour": a
 * background and the text layers Time, Date, AMPM) → EditFrag on a working copy.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppTest {

	/**
	 * The activity under test, kept across open() calls so later opens return to the same list;
	 * replaced only when the save test recreates it.
	 */
	private Home home;
	/**
	 * The editor fragment found by the most recent open().
	 */
	private EditFrag ed;

	// ---- helpers ------------------------------------------------------------------------------

	/** Starts the app and taps the first row of "My screens". */
	private void open() {
		// Only the first call starts the app; later calls reuse the Home that leave() returned to.
		if (home == null)
			home = start_home();
		// Row 0 is the "12 hour" screen that every test edits.
		find_list(home.getWindow().getDecorView()).getChildAt(0).performClick();
		// Both conditions are needed: the fragment swap alone does not prove the working copy has
		// been built.
		until(() -> home.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof EditFrag
				&& EditFrag.screen_working != null);
		ed = (EditFrag) home.getSupportFragmentManager().findFragmentById(R.id.frag);
	}

	/** A control on the Layer or Content tab. */
	private View v(int id) {
		// The search is scoped to the view pager because the layer list's rows also contain
		// R.id.name, and a search from the fragment root could find a row's view instead of the
		// tab's control.
		return ed.getView().findViewById(R.id.viewpager).findViewById(id);
	}

	private static void idle() {
		// Runs everything queued on the main looper, including click handlers' posted work and sim
		// redraws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		v(id).performClick();
		idle();
	}

	private void pick(int id, int position) {
		((Spinner) v(id)).setSelection(position);
		idle();
	}

	/**
	 * No idle here, because setText runs the field's TextWatchers synchronously and the tests
	 * assert right after.
	 */
	private void type(int id, String s) {
		((EditText) v(id)).setText(s);
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	private boolean shown(int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE rows both read as hidden.
		return v(id).getVisibility() == View.VISIBLE;
	}

	private void menu(int id) {
		// Robolectric passes the item to the activity's options-menu handler, as a real tap would.
		shadowOf(home).clickMenuItem(id);
		idle();
	}

	private static LayerText layer(int i) {
		// Indexes defs directly, so 0 is the background and 1 onwards are the layers in list
		// order. The cast fails for the background, which the tests read through defs.get(0)
		// instead.
		return (LayerText) EditFrag.screen_working.defs.get(i);
	}

	/** A row of the layer list, as the list builds it. */
	private View row(int i) {
		ListView list = (ListView) ed.getView().findViewById(R.id.list);
		// Builds a fresh, detached row through the adapter, so it works before the list is laid
		// out. select() therefore relies on the adapter putting click listeners on the row itself,
		// because a detached view never reaches the ListView's item click.
		return list.getAdapter().getView(i, null, list);
	}

	private void select(int i) {
		row(i).performClick();
		idle();
	}

	private PebbleSim sim() {
		return (PebbleSim) ed.getView().findViewById(R.id.sim);
	}

	private Object sim_field(String name) {
		try {
			// The sim's state is private, so it is read through reflection.
			Field f = PebbleSim.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(sim());
		} catch (ReflectiveOperationException e) {
			// Turns a missing or renamed field into a plain test failure, instead of a checked
			// exception every caller would have to declare.
			throw new AssertionError(e);
		}
	}

	/** What the editor's simulator shows. */
	private PebbleSim.PebbleSimScreen shows() {
		return (PebbleSim.PebbleSimScreen) sim_field("screen");
	}

	private PebbleSim.PebbleSimLayer shows(int i) {
		// Sim layers skip the background, so shows(0) is the first non-background layer (defs
		// index 1).
		return shows().layers.get(i);
	}

	private String shows_text(int i) {
		// Throws ClassCastException if that slot holds an image, analogue or inverter layer.
		return ((PebbleSim.PebbleSimTextLayer) shows(i)).text;
	}

	/**
	 * Lays out and draws the activity, so the simulator knows where its layers are. Robolectric's
	 * legacy canvas cannot draw the RGB_565 handle bitmap, so an ARGB_8888 copy stands in for it.
	 */
	private void draw() throws ReflectiveOperationException {
		Field handle = PebbleSim.class.getDeclaredField("handle_bitmap");
		handle.setAccessible(true);
		// The field is static (read with a null target), so the replacement stays in place for
		// everything that draws afterwards.
		Bitmap b = (Bitmap) handle.get(null);
		// The copy keeps the original's size but not its pixels.
		handle.set(null, Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888));
		View root = home.getWindow().getDecorView();
		// Fixed 480 x 800 exact specs give the sim a real size, so translate_x and translate_y map
		// watch pixels to view positions.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// The drawing itself is thrown away; only the layout and positions this pass records are
		// used.
		root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	/** A touch on the simulator at watch coordinates. */
	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and event time are the same because each touch is sent as its own event. Watch
		// coordinates are converted to view coordinates before dispatch.
		sim().dispatchTouchEvent(MotionEvent.obtain(t, t, action, sim().translate_x(x), sim().translate_y(y), 0));
		idle();
	}

	/** The dialog the editor shows (all use the tag "tag"). */
	private DialogFragment dialog() {
		// Idles first so a dialog shown through a fragment transaction has been committed. Returns
		// null when nothing is showing, which the leave tests rely on.
		idle();
		return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("tag");
	}

	private void button(int which) {
		((AlertDialog) dialog().getDialog()).getButton(which).performClick();
		idle();
	}

	private static int colour(String name) {
		return Colours.getInstance().getColour(name).intValue;
	}

	private static int colour_index(String name) {
		// Returns the position of the colour in the Colours list; the tests use it as the spinner
		// position, so it relies on the spinners listing colours in that order. The name match
		// ignores case, and an unknown name fails the test.
		int i = 0;
		for (Colours.Details c : Colours.getInstance().getColours()) {
			if (c.identifier.equalsIgnoreCase(name))
				return i;
			i++;
		}
		throw new AssertionError(name);
	}

	/** Holds a button down (auto-repeat) for the given time. */
	private void hold(int id, long ms) {
		View b = v(id);
		long t = SystemClock.uptimeMillis();
		// The press lands at (1,1), inside the button. idleFor then advances the paused clock so
		// the button's repeat runnables fire as they would during a real hold.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// The up event is stamped at t + ms to match the time that was idled away.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Leaves the editor with the back key. */
	private void leave() {
		home.onBackPressed();
		idle();
	}

	private static Screen in_db(long id) {
		// A linear scan of what the database holds now; returns null if no saved screen has that
		// id.
		for (Screen s : Database.loadItems())
			if (s.id == id)
				return s;
		return null;
	}

	// ---- jobs ---------------------------------------------------------------------------------

	@Test
	public void layer_list_selects_shows_hides_adds_copies_deletes_and_reorders() throws Exception {
		open();
		// Opening selects the background, so the name field shows the screen's name and the
		// description row is visible.
		assertEquals("12 hour", text(R.id.name));          // the background (the screen) first
		assertTrue(shown(R.id.row_description));

		select(2);
		assertEquals("Date", text(R.id.name));
		// The sim counts without the background, so Date (defs index 2) is sim layer 1.
		assertEquals(1, sim_field("selected_layer"));

		draw();                                             // a tap in the sim selects "Time"
		// Three watch pixels in from Time's top-left corner is inside its box, so the tap selects
		// it.
		touch(MotionEvent.ACTION_DOWN, layer(1).pos_x + 3, layer(1).pos_y + 3);
		touch(MotionEvent.ACTION_UP, layer(1).pos_x + 3, layer(1).pos_y + 3);
		assertEquals("Time", text(R.id.name));

		// The row's own visibility toggle: AMPM is defs index 3, so it is sim layer 2.
		row(3).findViewById(R.id.active).performClick();    // hide AMPM
		assertFalse(layer(3).active);
		assertFalse(shows(2).visible);

		menu(R.id.add);
		// Add appends a layer and selects it: the background plus four layers gives 5 defs and 4
		// sim layers, and the new layer defaults to local time.
		assertEquals(5, EditFrag.screen_working.defs.size());
		assertEquals("New layer", text(R.id.name));
		assertEquals("Local (this phone's time zone)", text(R.id.time_zone));
		assertEquals(4, shows().layers.size());

		click(R.id.edit_copy);
		assertEquals(6, EditFrag.screen_working.defs.size());
		assertEquals("New layer", layer(5).name);
		// The copy must be a separate object, so later edits to one do not change the other.
		assertTrue(layer(5) != layer(4));

		click(R.id.edit_delete);
		assertEquals(5, EditFrag.screen_working.defs.size());
		// Deleting the selected layer moves the selection to the background.
		assertEquals("12 hour", text(R.id.name));          // back on the background
		assertEquals(4, shows().layers.size());

		LayerText added = layer(4);
		select(4);
		click(R.id.reorder_up);
		assertSame(added, layer(3));
		// Only the added layer is 120 wide, so that width shows where it sits in the sim after
		// each move.
		assertEquals(120f, shows(2).width, 0);
		click(R.id.reorder_down);
		assertSame(added, layer(4));
		assertEquals(120f, shows(3).width, 0);

		// Set on the model directly, without going through the UI.
		layer(2).content = 6;                               // a content this version does not know
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the sim's redraw
		// If the sim dropped the unknown layer instead of hiding it, every later sim index would
		// shift by one and shows(3) would no longer be the added layer.
		assertFalse(shows(1).visible);                      // its slot kept, hidden: the rest stay in step
		assertEquals(120f, shows(3).width, 0);
	}

	@Test
	public void move_and_resize_by_buttons_held_buttons_and_in_the_sim() throws Exception {
		open();
		menu(R.id.add);                                    // at (5,5), 120 x 33
		click(R.id.right);
		click(R.id.down);
		click(R.id.widthright);
		click(R.id.heightup);
		// One click each moves the layer from (5,5) to (6,6), widens it from 120 to 121, and, for
		// heightup, shortens it from 33 to 32.
		assertEquals("(6,6) Move", text(R.id.label_move));
		assertEquals("(121,32) Resize", text(R.id.label_resize));
		assertEquals(6f, shows(3).pos_x, 0);
		assertEquals(32f, shows(3).height, 0);

		hold(R.id.left, 400 + 60 * 3);                      // one click at once, one at 400 ms, then every 60 ms
		// 580 ms of holding gives presses at 0, 400, 460, 520 and 580 ms, five steps in all: 6 − 5
		// = 1.
		assertEquals(1, layer(4).pos_x);

		draw();                                             // drag the layer 20 px right and 10 down
		touch(MotionEvent.ACTION_DOWN, 40, 20);
		touch(MotionEvent.ACTION_MOVE, 60, 30);
		touch(MotionEvent.ACTION_UP, 60, 30);
		// The layer's box starts at (1,6), so the press at (40,20) lands inside it. The drag of
		// +20, +10 gives 1 + 20 = 21 and 6 + 10 = 16.
		assertEquals(21, layer(4).pos_x);
		assertEquals(16, layer(4).pos_y);
		draw();                                             // drag the bottom-right handle
		LayerText lt = layer(4);
		// The press is on the bottom-right corner, where the resize handle sits.
		touch(MotionEvent.ACTION_DOWN, lt.pos_x + lt.width, lt.pos_y + lt.height);
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
		// Moving the corner to (100,100) gives a width of 100 − 21 = 79 and a height of 100 − 16 =
		// 84.
		assertEquals(79, layer(4).width, 1);                 // the sim truncates to whole watch pixels
		assertEquals(84, layer(4).height, 1);

		draw();                                             // a drag the system cancels, then a new one
		touch(MotionEvent.ACTION_DOWN, 26, 21);
		touch(MotionEvent.ACTION_CANCEL, 26, 21);
		touch(MotionEvent.ACTION_DOWN, 51, 21);
		touch(MotionEvent.ACTION_MOVE, 71, 21);
		touch(MotionEvent.ACTION_UP, 71, 21);
		// The cancelled press must not move the layer or leave a drag active: the new drag of +20
		// from 21 ends at 41.
		assertEquals(41, layer(4).pos_x);
	}

	@Test
	public void names_description_and_static_text() {
		open();
		type(R.id.name, "My face");
		type(R.id.description, "Big hours");
		assertEquals("My face", EditFrag.screen_working.getName());
		// Typing writes straight into the working copy; no save step is involved.
		assertEquals("Big hours", EditFrag.screen_working.description);

		select(1);
		type(R.id.name, "Clock");
		assertEquals("Clock", layer(1).name);
		// The list row, rebuilt by the adapter, picks up the new name.
		assertEquals("Clock", ((TextView) row(1).findViewById(R.id.name)).getText().toString());

		// Content type 1 is static text, which shows the text row.
		pick(R.id.content_type, 1);
		assertTrue(shown(R.id.row_text));
		type(R.id.text, "Hello");
		assertEquals("Hello", layer(1).static_text);
		assertEquals("Hello", shows_text(0));
		assertEquals("12 hour", Data.screens.get(0).getName());   // only the working copy changed
	}

	@Test
	public void colours_and_flip_black_and_white() {
		open();
		// With the background selected, the Layer tab's bg_colour spinner sets the screen's
		// colour.
		pick(R.id.bg_colour, colour_index("White"));
		assertEquals(colour("White"), EditFrag.screen_working.defs.get(0).background_colour);
		assertEquals(colour("White"), shows().background_colour);

		select(1);
		// The same spinner ids now edit the selected layer.
		pick(R.id.fg_colour, colour_index("Red"));
		pick(R.id.bg_colour, colour_index("Blue"));
		assertEquals(colour("Red"), layer(1).text_colour);
		assertEquals(colour("Red"), ((PebbleSim.PebbleSimTextLayer) shows(0)).text_colour);
		assertEquals(colour("Blue"), shows(0).background_colour);

		// Date's colour is read first, because the flip result depends on it: white becomes black,
		// and any other colour is expected to turn white.
		int date_text = layer(2).text_colour;
		menu(R.id.flip_colours);
		assertEquals(colour("Black"), shows().background_colour);
		assertEquals(colour("Red"), layer(1).text_colour);            // only black and white swap
		assertEquals(date_text == colour("White") ? colour("Black") : colour("White"), layer(2).text_colour);
	}

	@Test
	public void time_format_dialog_and_time_zone_dialog() {
		open();
		select(1);
		click(R.id.edit_format);
		EditText edit = (EditText) dialog().getDialog().findViewById(R.id.edit);
		// Cleared so the tapped mask becomes the whole format.
		edit.setText("");
		ListView masks = (ListView) dialog().getDialog().findViewById(R.id.list);
		int h = 0;                                          // tap the "%H" mask into the format
		while (!"%H".equals(((FormatMask) masks.getAdapter().getItem(h)).mask))
			h++;
		// The mask list's item-click handler inserts the mask without needing a real row view.
		masks.performItemClick(null, h, h);
		assertEquals("%H", edit.getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("%H", layer(1).time_format);
		assertEquals("%H", text(R.id.format));

		click(R.id.edit_timezone);
		ListView zones = (ListView) dialog().getDialog().findViewById(R.id.list);
		assertEquals("Local (this phone's time zone)", zones.getAdapter().getItem(0).toString());
		((EditText) dialog().getDialog().findViewById(R.id.filter)).setText("tokyo");
		assertEquals(1, zones.getAdapter().getCount());
		// The hour is read before and after the pick, so the check still passes if Tokyo's hour
		// rolls over in between.
		String before = String.format("%02d", ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).getHour());
		zones.performItemClick(null, 0, 0);
		idle();
		String after = String.format("%02d", ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).getHour());
		assertEquals("Asia/Tokyo", layer(1).timezone);
		assertEquals("Asia/Tokyo", text(R.id.time_zone));
		assertTrue(shows_text(0).equals(before) || shows_text(0).equals(after));   // Tokyo's hour
	}

	@Test
	public void countdown_mode_date_time_and_calendar_event() {
		open();
		select(1);
		// Content type 2 is a countdown.
		pick(R.id.content_type, 2);
		assertTrue(shown(R.id.row_countdown_type));
		assertTrue(shown(R.id.row_countdown_time));
		click(R.id.edit_date);
		((DatePickerDialog) dialog().getDialog()).updateDate(2030, 0, 2);
		button(DialogInterface.BUTTON_POSITIVE);
		click(R.id.edit_time);
		((TimePickerDialog) dialog().getDialog()).updateTime(10, 30);
		button(DialogInterface.BUTTON_POSITIVE);
		// The date and time picked separately combine into one epoch second, taken as UTC.
		assertEquals(Instant.parse("2030-01-02T10:30:00Z").getEpochSecond(), layer(1).countdown_time);
		// %e pads single-digit days with a space, hence the two spaces before 2.
		assertEquals("Wed Jan  2", text(R.id.countdown_date));
		assertEquals("10:30", text(R.id.countdown_time));

		pick(R.id.content_countdown, 1);                    // to the Nth calendar event
		assertEquals(1, layer(1).countdown_mode);
		// A countdown to a calendar event needs no target time, so that row is hidden.
		assertFalse(shown(R.id.row_countdown_time));
		pick(R.id.calendar_event, 2);
		// The chosen event's position is stored in dynamic_value_index.
		assertEquals(2, layer(1).dynamic_value_index);
	}

	@Test
	public void dynamic_sources_their_format_and_their_dialogs() {
		open();
		select(1);
		// Content type 3 takes its text from a dynamic source.
		pick(R.id.content_type, 3);
		assertTrue(shown(R.id.row_dynamic));
		pick(R.id.content_dynamic, 1);
		// Choosing a source replaces the format with that source's default for this layer.
		String sensors = Data.dynamic_types.get(1).getDefaultFormatString(layer(1));
		assertEquals(sensors, layer(1).dynamic_format);
		assertEquals(sensors, text(R.id.format));
		pick(R.id.content_dynamic, 0);                      // phone state: battery "%B%"
		click(R.id.edit_format);
		((EditText) dialog().getDialog().findViewById(R.id.edit)).setText("Batt %B%");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Batt %B%", layer(1).dynamic_format);
		// Only the prefix is checked, because the battery value depends on the test machine.
		assertTrue(shows_text(0).startsWith("Batt "));
		click(R.id.autohide);
		assertTrue(layer(1).autohide);

		pick(R.id.content_dynamic, 2);
		assertTrue(shown(R.id.row_calendar_event));
		click(R.id.select_calendars);
		assertTrue(dialog() instanceof DialogCalendars);
		// Each dialog is dismissed, so the next dialog() call finds the next one under the shared
		// tag.
		dialog().dismiss();
		pick(R.id.content_dynamic, 3);
		assertTrue(shown(R.id.row_gmail));
		click(R.id.edit_gmail);
		assertTrue(dialog() instanceof DialogGmailLabels);
		dialog().dismiss();
		pick(R.id.content_dynamic, 4);
		assertTrue(shown(R.id.row_weather));
		click(R.id.weather_settings);
		assertTrue(dialog() instanceof DialogWeather);
		dialog().dismiss();
		pick(R.id.content_dynamic, 6);
		assertTrue(shown(R.id.row_tasker));
		// Source 6 is stored as the layer's dynamic_content.
		assertEquals(6, layer(1).dynamic_content);
	}

	@Test
	public void image_layers_static_gallery_settings_alignment_and_compositing() throws Exception {
		open();
		select(1);
		// Content type 4 is an image.
		pick(R.id.content_type, 4);
		assertTrue(shown(R.id.select_image));
		click(R.id.select_image);                           // built-in image
		// The picker dialog's content view holds the image list as its first child.
		ListView images = (ListView) ((ViewGroup) dialog().getView()).getChildAt(0);
		assertEquals(C.STATIC_SVG_IMAGES.length, images.getAdapter().getCount());
		View recycled = images.getAdapter().getView(3, null, images);
		// Row 0 ("no image"), built from a recycled view that showed row 3, must clear the old
		// drawable rather than keep it.
		assertNull(((ImageView) images.getAdapter().getView(0, recycled, images)).getDrawable()); // "no image"
		images.performItemClick(null, 3, 3);
		idle();
		assertEquals(3, layer(1).image.static_image_id);
		// An image layer replaces the text entry in the sim.
		assertTrue(shows(0) instanceof PebbleSim.PebbleSimBitmapLayer);

		click(R.id.edit_image_settings);
		View settings = dialog().getView();
		float w = layer(1).image.w, h = layer(1).image.h;
		// Unlocked, each press changes one side only.
		settings.findViewById(R.id.right).performClick();   // wider, ratio not locked
		assertEquals(w + 1, layer(1).image.w, 0);
		assertEquals(h, layer(1).image.h, 0);
		((ToggleButton) settings.findViewById(R.id.lock)).setChecked(true);
		settings.findViewById(R.id.down).performClick();    // taller, the width follows the ratio
		assertEquals(h + 1, layer(1).image.h, 0);
		// Locked, the width follows the ratio: for example, with h 20 and ratio 0.5, one press
		// down gives h 21 and w (int)(21 / 0.5) = 42.
		assertEquals((int) ((h + 1) / layer(1).image.ratio), layer(1).image.w, 0);
		w = layer(1).image.w;
		((SeekBar) settings.findViewById(R.id.threshold)).setProgress(0);
		// Threshold progress 0 maps to the first entry of the threshold table.
		assertEquals(C.IMAGE_MONO_THRESHOLDS[0], layer(1).image.mono_thresh);
		((Spinner) settings.findViewById(R.id.rotate)).setSelection(1);
		((Spinner) settings.findViewById(R.id.dither)).setSelection(0);
		// The spinner callbacks are posted, so the looper must run before the fields are checked.
		idle();
		assertEquals(1, layer(1).image.rotate);
		assertEquals(0, layer(1).image.dither_mode);
		settings.findViewById(R.id.flip_colours).performClick();
		assertTrue(layer(1).image.flip);
		dialog().dismiss();
		idle();
		// The sim picks up the new width once the dialog is closed.
		assertEquals(w, ((PebbleSim.PebbleSimBitmapLayer) shows(0)).image_width, 0);

		pick(R.id.galign, 2);
		pick(R.id.image_comp_mode, 3);
		assertEquals(2, ((PebbleSim.PebbleSimBitmapLayer) shows(0)).galign);
		assertEquals(3, ((PebbleSim.PebbleSimBitmapLayer) shows(0)).comp_mode);

		// Image type 2 picks from the gallery, through Home's chooser.
		pick(R.id.image_type, 2);                           // gallery image through Home's chooser
		click(R.id.select_image);
		// The pick is started for a result, so the image arrives through Home's result handler.
		assertEquals(Intent.ACTION_PICK, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
		File png = File.createTempFile("pick", ".png");
		png.deleteOnExit();
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		// A real 40 x 20 PNG on disk lets the size be read from the file.
		ImageIO.write(img, "png", png);
		MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		row.addRow(new Object[] {png.getPath()});
		// The fake provider answers the "media" authority, so the content URI resolves to the
		// file's path through the DATA column.
		ShadowContentResolver.registerProviderInternal("media", new Gallery(row));
		shadowOf(home).receiveResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		idle();
		// The picked file's pixel size is stored as ext_w and ext_h.
		assertEquals(40f, layer(1).image.ext_w, 0);
		assertEquals(20f, layer(1).image.ext_h, 0);
		click(R.id.edit_image_settings);                    // ratio locked, as narrow as it goes: 1 high
		settings = dialog().getView();
		((ToggleButton) settings.findViewById(R.id.lock)).setChecked(true);
		for (int i = 0; i < 40; i++)
			settings.findViewById(R.id.left).performClick();
		assertEquals(2f, layer(1).image.w, 0);
		// The locked ratio is 20 / 40 = 0.5, so the width cannot go below 2 without the height
		// dropping under 1. The extra presses stop at 2 x 1.
		assertEquals(1f, layer(1).image.h, 0);
		dialog().dismiss();
		idle();

		// Content type 5 is an analogue clock.
		pick(R.id.content_type, 5);                         // analogue
		assertTrue(shown(R.id.row_analogue));
		((SeekBar) v(R.id.hour_hand_width)).setProgress(8);
		assertEquals(8, layer(1).analogue_hour_width);
		assertEquals(8, ((PebbleSim.PebbleSimAnalogueLayer) shows(0)).analogue_hour_width);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the images are drawn and put through the threshold
	public void built_in_images_show_at_the_thresholds_of_the_built_in_screens() {
		// Nothing is opened; this test reads the built-in screens straight from Data.
		home = start_home();
		for (Screen s : Data.screens)
			for (Layer l : s.defs)
				if (l instanceof LayerText && ((LayerText) l).content == 4 && ((LayerText) l).image.mode == 0)
					assertTrue(l.name, drawn(((LayerText) l).image));
		// the weather screen's image, at its threshold of 20, shows each weather image
		LayerText weather = layer("Weather", "Weather img");
		// Index 0 is the empty "no image" entry, so it is skipped.
		for (int i = 1; i < C.STATIC_SVG_IMAGES.length; i++)
			if (home.getResources().getResourceEntryName(C.STATIC_SVG_IMAGES[i]).matches("w\\d+")) {
				weather.image.set_static_image(i, false, false);
				assertTrue("image " + i, drawn(weather.image));
			}
	}

	/** Whether the middle third of its middle row stands out from the corner after the threshold. */
	private static boolean drawn(Image image) {
		// For example, in a 30-pixel-wide bitmap, x runs from 10 to 19 along the middle row. A
		// single pixel matching the corner's colour counts as not drawn.
		Bitmap b = image.get_bitmap();
		for (int x = b.getWidth() / 3; x < b.getWidth() * 2 / 3; x++)
			if (b.getPixel(x, b.getHeight() / 2) == b.getPixel(1, 1))
				return false;
		return true;
	}

	/** The gallery's media provider: answers the path query with one row. */
	private static class Gallery extends ContentProvider {
		/**
		 * The same one-row cursor is returned for every query; the other operations do nothing.
		 */
		private final Cursor row;
		Gallery(Cursor row) { this.row = row; }
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return row; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void font_wrap_align_animation_vibrate_inverter_connection_dynamic_size_and_big_preview() {
		open();
		select(1);
		pick(R.id.font, 3);
		assertEquals(3, layer(1).font);
		// The sim's text size is the font's size times its size factor.
		assertEquals(Data.fonts.get(3).size * Data.fonts.get(3).size_factor,
				((PebbleSim.PebbleSimTextLayer) shows(0)).text_size, 0.001);
		// Assumes wrap is 0 or 1: 1 − wrap picks the other value.
		pick(R.id.wrap, 1 - layer(1).wrap);
		assertEquals(layer(1).wrap, ((PebbleSim.PebbleSimTextLayer) shows(0)).wrap);
		click(R.id.align_right);
		// Right alignment is stored as 2, and the button shows as selected.
		assertEquals(2, layer(1).align);
		assertEquals(2, ((PebbleSim.PebbleSimTextLayer) shows(0)).align);
		assertTrue(v(R.id.align_right).isSelected());

		click(R.id.animate_up);
		// Animate up is stored as 3.
		assertEquals(3, layer(1).animate);
		assertTrue(v(R.id.animate_up).isSelected());
		((SeekBar) v(R.id.anim_duration)).setProgress(7);
		// Each seek bar step is 100 ms, so 7 gives 700 ms.
		assertEquals(700, layer(1).animate_duration_ms);
		assertEquals("700ms", text(R.id.anim_dur_display));

		click(R.id.vibrate);
		assertEquals(1, layer(1).vibrate);
		assertTrue(v(R.id.vibrate_pattern).isEnabled());
		type(R.id.vibrate_pattern, "1-2-3");
		// Text that is not a pattern is ignored, and the last valid pattern stays.
		type(R.id.vibrate_pattern, "1-x");                  // not a pattern: kept from before
		assertEquals("1-2-3", layer(1).vibrate_pat);
		type(R.id.vibrate_pattern, "1-2-3");
		click(R.id.vibrate_test);
		// "1-2-3" plays as 50, 100 and 150 ms (each number times 50 ms), after a starting delay of
		// 0.
		assertEquals(Arrays.toString(new long[] {0, 50, 100, 150}), Arrays.toString(
				shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()));

		// Picks the option that hides the layer in the current connection state, so the sim shows
		// it hidden. The stored layer_type is the option plus 2.
		int hide = Communicate.is_pebble_connected ? 2 : 1;
		pick(R.id.connection, hide);                        // only when (dis)connected: the other state
		assertEquals(hide + 2, layer(1).layer_type);
		assertFalse(shows(0).visible);
		// Reset, so the hidden layer does not affect the later checks.
		pick(R.id.connection, 0);

		click(R.id.dyn_size_top);
		assertTrue(layer(1).dyn_top);
		assertTrue(shown(R.id.dyn_size_format_layout));
		click(R.id.edit_dyn_size_format);
		((EditText) dialog().getDialog().findViewById(R.id.edit)).setText("1/2");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1/2", layer(1).dynamic_size_format);
		assertEquals("1/2", text(R.id.dyn_size_format));
		// The format "1/2" halves the layer's height in the sim, to within a pixel.
		assertEquals(layer(1).height / 2, shows(0).height, 1);

		click(R.id.inverter);
		assertTrue(layer(1).inverter);
		assertFalse(shown(R.id.row_font));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the sim's redraw
		// The inverter takes effect at the sim's next redraw, replacing the text layer; its font
		// row is hidden.
		assertTrue(shows(0) instanceof PebbleSim.PebbleSimInverterLayer);

		click(R.id.big_sim);
		// The big preview sizes the sim from the big-sim dimension.
		assertEquals((int) home.getResources().getDimension(R.dimen.edit_screen_big_sim_width),
				sim().getLayoutParams().width);
	}

	@Test
	public void leaving_asks_to_save_or_discard_and_publish_saves() {
		open();
		type(R.id.name, "Dropped");
		leave();
		assertTrue(dialog() instanceof DialogConfirmSave);
		// Discard drops the working copy and leaves the stored screen as it was.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("12 hour", Data.screens.get(0).getName());

		open();
		assertEquals("12 hour", text(R.id.name));
		type(R.id.name, "Kept");
		leave();
		button(DialogInterface.BUTTON_POSITIVE);
		long id = Data.screens.get(0).id;
		// Saving updates both the database and Home's list; both are awaited.
		until(() -> in_db(id).getName().equals("Kept") && screens_listed(home).get(0).getName().equals("Kept"));

		open();
		type(R.id.name, "Turned");
		leave();
		// The activity is recreated while the save dialog is showing; the dialog must come back
		// and still save.
		home = (Home) started.get(0).recreate().get();      // the device turned while it asks
		button(DialogInterface.BUTTON_POSITIVE);
		until(() -> in_db(id).getName().equals("Turned"));

		open();
		type(R.id.name, "Sent");
		menu(R.id.publish);
		// Publishing copies the working copy into Data.screens and makes it the active screen.
		assertEquals("Sent", Data.screens.get(0).getName());
		assertSame(Data.screens.get(0), Data.get_active_screen());
		leave();
		// After a publish nothing is left unsaved, so leaving asks nothing.
		assertNull(dialog());                               // saved: nothing to ask
		until(() -> in_db(id).getName().equals("Sent"));
	}

	// ---- rules --------------------------------------------------------------------------------

	@Test
	public void held_move_and_resize_buttons_stop_at_the_limits() {
		open();
		menu(R.id.add);                                    // at (5,5), 120 x 33
		hold(R.id.right, 5000);
		assertEquals(34, layer(4).pos_x);                   // right edge 154
		assertFalse(v(R.id.right).isEnabled());
		// At the right edge, widening is blocked as well as moving right.
		assertFalse(v(R.id.widthright).isEnabled());
		hold(R.id.down, 10000);
		// 145 + 33 = 178, the bottom limit.
		assertEquals(145, layer(4).pos_y);                  // bottom edge 178
		hold(R.id.left, 5000);
		hold(R.id.up, 10000);
		assertEquals("(-10,-10) Move", text(R.id.label_move));
		hold(R.id.widthleft, 10000);
		hold(R.id.heightup, 10000);
		// The smallest size is 1 x 1.
		assertEquals("(1,1) Resize", text(R.id.label_resize));
		assertTrue(v(R.id.right).isEnabled());
		hold(R.id.widthright, 15000);
		hold(R.id.heightdown, 15000);
		// Growing from (−10,−10) stops where the edges reach the limits again: −10 + 164 = 154 and
		// −10 + 188 = 178.
		assertEquals("(164,188) Resize", text(R.id.label_resize));
		assertEquals(164f, shows(3).width, 0);
	}

	@Test
	public void reordering_keeps_the_background_first_and_stops_at_the_ends() {
		open();
		select(1);
		// The first layer cannot move up past the background.
		assertFalse(v(R.id.reorder_up).isEnabled());
		assertTrue(v(R.id.reorder_down).isEnabled());
		select(3);
		// The last layer cannot move down.
		assertFalse(v(R.id.reorder_down).isEnabled());
		click(R.id.reorder_up);
		click(R.id.reorder_up);
		// Two moves up take AMPM from index 3 to index 1.
		assertEquals("AMPM", layer(1).name);
		assertEquals("12 hour", EditFrag.screen_working.defs.get(0).name);
		assertFalse(v(R.id.reorder_up).isEnabled());
		select(0);
		// The background has no reorder buttons and cannot be deleted.
		assertFalse(shown(R.id.row_buttons_reorder));
		assertFalse(v(R.id.edit_delete).isEnabled());
	}

	@Test
	public void no_more_than_25_layers_by_add_or_copy() {
		open();
		// 22 adds on top of the 3 existing layers make 25, plus the background gives 26 defs.
		for (int i = 3; i < 25; i++)
			menu(R.id.add);
		assertEquals(26, EditFrag.screen_working.defs.size());
		menu(R.id.add);
		assertEquals("No more layers available", ShadowToast.getTextOfLatestToast());
		// Reset, so the copy's toast is checked on its own.
		ShadowToast.reset();
		click(R.id.edit_copy);
		assertEquals("No more layers available", ShadowToast.getTextOfLatestToast());
		assertEquals(26, EditFrag.screen_working.defs.size());
		// The sim has one entry per layer, without the background.
		assertEquals(25, shows().layers.size());
	}

	@Test
	public void only_real_edits_ask_to_save() {
		open();
		for (int i = 3; i >= 0; i--)                        // looking at every layer changes nothing
			select(i);
		((ViewPager) ed.getView().findViewById(R.id.viewpager)).setCurrentItem(0);
		type(R.id.name, "12 hour");
		leave();
		assertNull(dialog());

		open();
		select(1);
		// A single one-pixel move is enough to count as an edit.
		click(R.id.left);
		leave();
		assertTrue(dialog() instanceof DialogConfirmSave);
	}

	@Test
	public void a_copied_layer_keeps_its_own_countdown_date_and_image() {
		open();
		select(1);
		pick(R.id.content_type, 2);
		click(R.id.edit_date);
		((DatePickerDialog) dialog().getDialog()).updateDate(2030, 0, 2);
		button(DialogInterface.BUTTON_POSITIVE);
		// The copy is appended as layer 4 and selected, so the next date pick goes to it.
		click(R.id.edit_copy);
		click(R.id.edit_date);
		((DatePickerDialog) dialog().getDialog()).updateDate(2031, 4, 6);
		button(DialogInterface.BUTTON_POSITIVE);
		select(1);
		click(R.id.edit_time);
		((TimePickerDialog) dialog().getDialog()).updateTime(11, 0);
		button(DialogInterface.BUTTON_POSITIVE);
		// Changing the original's time leaves its own date as it was, not the copy's.
		assertEquals("Wed Jan  2", text(R.id.countdown_date));
		assertEquals("Tue May  6", Data.timedate.format_time_utc(layer(4).countdown_time, "%a %b %e"));

		// The second copy becomes layer 5 and is then given built-in image 3.
		click(R.id.edit_copy);                              // a second copy, made an image
		pick(R.id.content_type, 4);
		click(R.id.select_image);
		((ListView) ((ViewGroup) dialog().getView()).getChildAt(0)).performItemClick(null, 3, 3);
		idle();
		select(4);
		pick(R.id.content_type, 4);
		// The first copy, switched to an image afterwards, gets the default image and does not
		// share the second copy's.
		assertEquals(12, layer(4).image.static_image_id);   // the built-in default, not the copy's
		assertEquals(3, layer(5).image.static_image_id);
	}
}
