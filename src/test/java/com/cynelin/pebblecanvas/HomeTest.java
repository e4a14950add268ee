/*
 * Starts the home activity under Robolectric and checks it. It checks the two pager titles, that
 * the titles view exists, and that the first listing holds ten screens, two of them found by name.
 */
package com.cynelin.pebblecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.cynelin.pebblecanvas.data.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	@Test
	public void opens_on_my_screens_with_the_ten_built_in_screens() {
		Home home = start_home();

		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals("My screens", pager.getAdapter().getPageTitle(0).toString());
		assertEquals("Screen store", pager.getAdapter().getPageTitle(1).toString());
		assertNotNull(home.findViewById(R.id.titles));

		// Names are gathered into a list and checked by count and membership, so the test does not
		// depend on the order in which the screens are listed.
		List<String> names = new ArrayList<String>();
		for (Screen s : screens_listed(home))
			names.add(s.getName());
		assertEquals(10, names.size());
		assertTrue(names.contains("12 hour"));
		assertTrue(names.contains("Inversion"));
	}
}
