package com.cynelin.pebblecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynelin.pebblecanvas.ui.DialogDiagnostics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** About (menu about) and the diagnostics report (about's button). */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTest {

	static AlertDialog about(Home home) {
		home.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("tag")).getDialog();
	}

	static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	@Test
	public void about_lists_its_items_and_a_tap_opens_the_link_of_the_row() {
		Home home = start_home();
		ListView list = list(about(home).getWindow().getDecorView());
		String[] items = home.getResources().getStringArray(R.array.about_items);
		String[] urls = home.getResources().getStringArray(R.array.about_urls);
		assertEquals(items.length, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(items[2], ((TextView) row.findViewById(R.id.main)).getText().toString());
		assertEquals(urls[2], ((TextView) row.findViewById(R.id.url)).getText().toString());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // no link
		assertNull(shadowOf(home).getNextStartedActivity());
		list.performItemClick(row, 2, 2);
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(urls[2], link.getDataString());
	}

	@Test
	public void diagnostics_sends_the_comment_and_a_report_with_the_status_message() {
		Home home = start_home();
		about(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogDiagnostics diags = null;
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments())
			if (f instanceof DialogDiagnostics)
				diags = (DialogDiagnostics) f;
		AlertDialog dialog = (AlertDialog) diags.getDialog();
		((EditText) dialog.findViewById(R.id.comments)).setText("The watch shows nothing");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		boolean comment = false, report = false;
		for (ShadowLog.LogItem li : ShadowLog.getLogsForTag("Crashlytics")) {
			comment |= li.msg.equals("key diagnostics_comments = The watch shows nothing");
			report |= li.throwable != null && li.throwable.getMessage().startsWith("Diagnostics: ");
		}
		assertTrue(comment && report);
		assertEquals("Sending diagnostics", ShadowToast.getTextOfLatestToast());
	}
}
