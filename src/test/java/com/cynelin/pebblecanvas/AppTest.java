package com.cynelin.pebblecanvas;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Layer;
import com.cynelin.pebblecanvas.data.LayerText;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.dynamic.TimeZones;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Database;
import com.parse.ParseReset;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app as Android would and runs the main looper and the background tasks.
 * Static state survives from one test to the next in one JVM, so the data load is reset after each.
 */
public abstract class AppTest {

	/** Activities the test started; destroyed after it, so their fragments leave the event bus. */
	protected static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@After
	public void reset_app() throws Exception {
		settle();
		for (ActivityController<?> c : started)
			c.destroy();
		started.clear();
		App.is_data_inited = false;
		Field db = Database.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(null, null);
		ParseReset.destroy();
	}

	/** Waits until the background tasks are done: their queue is static, so a task left would stop the next test's. */
	public static void settle() {
		until(() -> background_tasks().isEmpty());
	}

	static Queue<?> background_tasks() {
		try {
			Field queue = Background.class.getDeclaredField("procQueue");
			queue.setAccessible(true);
			return (Queue<?>) queue.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper and lets the background tasks work until the condition holds. */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Launches Home and waits until "My screens" lists the loaded screens. */
	public static Home start_home() {
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		started.add(c);
		Home home = c.get();
		until(() -> App.is_data_inited && home.findViewById(R.id.sim) != null);
		return home;
	}

	/**
	 * Loads the data again as the app's start does, with the dynamic sources built anew, so that
	 * they read the device and the stand-ins the test has set up after the app was created.
	 */
	public static void reload_data() throws Exception {
		for (Field f : Data.class.getFields())
			if (f.getType() == ArrayList.class && !f.getName().equals("screens"))
				((ArrayList<?>) f.get(null)).clear();
		TimeZones.time_zones.clear();
		Field loaded = Data.class.getDeclaredField("loaded_static_data");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
		App.is_data_inited = false;
		Background.load_screens_from_db();
		until(() -> App.is_data_inited);
	}

	/** A loaded screen by name. */
	public static Screen screen(String name) {
		for (Screen s : Data.screens)
			if (s.getName().equals(name))
				return s;
		throw new AssertionError(name);
	}

	/** A text layer of a loaded screen, by the screen's and the layer's names. */
	public static LayerText layer(String screen, String name) {
		for (Layer l : screen(screen).defs)
			if (l instanceof LayerText && ((LayerText) l).name.equals(name))
				return (LayerText) l;
		return null;
	}

	/** A new screen, made active, with a text layer per format showing the dynamic source. */
	static Screen screen(int dynamic, String... formats) {
		Screen s = Data.new_screen();
		for (int i = 1; i < formats.length; i++)
			s.add_text_layer(null);
		for (int i = 0; i < formats.length; i++) {
			layer(s, i).content = 3;
			layer(s, i).dynamic_content = dynamic;
			layer(s, i).dynamic_format = formats[i];
		}
		Data.set_active_screen(s);
		return s;
	}

	static LayerText layer(Screen s, int i) {
		return (LayerText) s.defs.get(i + 1);
	}

	/** The screens that the "My screens" list shows. */
	public static List<Screen> screens_listed(Home home) {
		List<Screen> screens = new ArrayList<Screen>();
		ListView list = find_list(home.getWindow().getDecorView());
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			screens.add((Screen) list.getAdapter().getItem(i));
		return screens;
	}

	static ListView find_list(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null
				&& ((ListView) v).getAdapter().getCount() > 0
				&& ((ListView) v).getAdapter().getItem(0) instanceof Screen)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = find_list(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}
}
