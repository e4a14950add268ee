package com.cynelin.pebblecanvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pebble.PebbleWatch;

/**
 * The app's start under Robolectric (not a test): creates App from the manifest, opens Home,
 * waits until the screens are loaded, saves target/start.png and prints what "My screens" lists.
 * The stand-in Pebble app and watch (stubs/host/pebble/PebbleWatch) are registered first, so the
 * app's watch link talks to them.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PebbleWatch watch = PebbleWatch.install(RuntimeEnvironment.getApplication(), C.MY_UUID);
		Home home = AppTest.start_home();

		View root = home.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
		print_lists(root);
		System.out.println("Watch: connected " + watch.connected + ", watchapp " + watch.version
				+ ", messages received " + watch.received.size() + ", screen hash " + watch.hash);
	}

	private static void print_lists(View v) {
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			System.out.println("List of " + list.getAdapter().getCount() + ":");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				System.out.println("  " + (item instanceof Screen ? ((Screen) item).getName()
						+ (item == Data.get_active_screen() ? "  (active)" : "") : item));
			}
		} else if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				print_lists(g.getChildAt(i));
		}
	}
}
